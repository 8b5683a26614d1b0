package com.alleria.idkeyauth;

import android.net.Uri;

/**
 * The application side of the ID-key login: builds the login page URI and turns the callback
 * (or saved user values) into a context that signs API calls.
 */
public interface D2LAuthenticationSecurity {

	/** The login page of host; after sign-in it redirects to resultURI with the user's id and key. */
	Uri createWebURLForAuthentication(String host, Uri resultURI);

	/** A signing context from the login callback, or null when it lacks the user id or key. */
	D2LOperationSecurity createOperationContextFromResult(Uri resultURI, String hostName, boolean encryptOperations);

	/** A signing context from a user id and key kept from an earlier login. */
	D2LOperationSecurity createOperationContextFromUserValues(String userID, String userKey, String hostName, boolean encryptOperations);
}
