package com.alleria.idkeyauth;

import android.net.Uri;

/** Signs API calls for one user of one application, and reads what a call's answer means. */
public interface D2LOperationSecurity {

	/** A timestamp out of range: the clock skew was corrected, the call may be made again. */
	int RESULT_RETRY = 0;
	/** The call succeeded. */
	int RESULT_OKAY = 1;
	/** The user's id or key is no longer valid: sign in again. */
	int RESULT_INVALID_KEYS = 2;
	/** Any other failure. */
	int RESULT_ERROR = 3;
	/** The user may not do this. */
	int RESULT_NO_PERMISSION = 4;

	/**
	 * The URI of path on the host, signed for httpMethod with the app and user keys
	 * (query x_a app id, x_b user id, x_c app signature, x_d user signature, x_t time).
	 */
	Uri createAuthenticatedUri(String path, String httpMethod);

	/**
	 * One of the RESULT_ values for an answer with statusCode. responseBody (may be null) tells
	 * apart the 403 answers "Invalid token" and "Timestamp out of range"; error is the exception
	 * of a request that got no answer.
	 */
	int handleResult(int statusCode, String responseBody, Exception error);
}
