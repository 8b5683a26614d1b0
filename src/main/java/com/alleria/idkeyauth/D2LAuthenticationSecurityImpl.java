package com.alleria.idkeyauth;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * @name D2LAuthenticationSecurityImpl
 * @brief Provides functionality for setting up authentication to a service.
 * 
 */
class D2LAuthenticationSecurityImpl implements D2LAuthenticationSecurity {
	/** Scheme to use when building the login URI	 */
	private static String SCHEME = "https";
	/** URI parameter name for the app ID.	 */
	private static String APP_ID_NAME = "x_a";
	/** URI parameter name for the app signature.	 */
	private static String APP_SIG_NAME = "x_b";
	/** Callback URI parameter name.	 */
	private static String CALLBACK_NAME = "x_target";
	/** URI parameter name for the mobile identifier.	 */
	private static String TYPE_NAME = "type";
	/** Value for the mobile indicator.	 */
	private static String TYPE_VAL = "mobile";
	/** Path the the authentication endpoint.	 */
	private static String PATH_TO_AUTH = "/d2l/auth/api/token";
	/** Callback User ID parameter.	 */
	private static String CALLBACK_USER_ID_NAME = "x_a";
	/** Callback User secret key parameter.	 */
	private static String CALLBACK_USER_KEY_NAME = "x_b";
	
	/** The application ID that goes with the application key	 */
	private String mAppID;
	/** The application key used to get produce authentication signatures	 */
	private String mAppKey;

	/**
	 *  Hide the default constructor.	 */
	private D2LAuthenticationSecurityImpl() {
	}
	/**
	 * 	Create and instance of the authentication context for a specific app.
	 * @param appID  Indicates the application to use
	 * @param appKey  The symmetric key supplied to the application owner.
	 */
	D2LAuthenticationSecurityImpl(String appID, String appKey) {
		mAppID = appID;
		mAppKey = appKey;
	}
	
	@Override
	public Uri createWebURLForAuthentication(String host, Uri resultURI) {
		
		String resultURLString = resultURI.toString();
		// The signature covers the exact callback string that is also sent as x_target, so both
		// must come from the same resultURLString or the server cannot match them.
		String signature = D2LSigner.base64URLSig(mAppKey, resultURLString);
		
		BasicNameValuePair appID = new BasicNameValuePair(APP_ID_NAME, mAppID);
		BasicNameValuePair appSig = new BasicNameValuePair(APP_SIG_NAME, signature);
		BasicNameValuePair callbackURL = new BasicNameValuePair(CALLBACK_NAME, resultURLString);
		BasicNameValuePair typeParm = new BasicNameValuePair(TYPE_NAME, TYPE_VAL);
		
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(appID);
		parms.add(appSig);
		parms.add(callbackURL);
		parms.add(typeParm);
		
		// The query is encoded here, so encodedQuery below keeps the builder from encoding it a
		// second time.
		String query = URLEncodedUtils.format(parms, "UTF-8");	
		
		Uri.Builder b = new Uri.Builder();
		b.scheme(SCHEME);
		b.authority(host);
		b.opaquePart(host);
		b.path(PATH_TO_AUTH);
		b.encodedQuery(query);
		
		return b.build();
		
	}
	@Override
	public D2LOperationSecurity createOperationContextFromResult(Uri resultURI, String hostName, boolean encryptOperations) {
			
		// The callback reuses the names x_a and x_b, but here they carry the user ID and user key
		// instead of the app values.
		String userIDString = resultURI.getQueryParameter(CALLBACK_USER_ID_NAME);
		String userKeyString = resultURI.getQueryParameter(CALLBACK_USER_KEY_NAME);
		
		// The query carries the user ID and key, so it is left out of the log
		Log.d("D2LAuthenticationService", resultURI.buildUpon().clearQuery().build().toString());
		// Returns null unless both the user ID and the user key are present in the callback.
		return userIDString != null && userKeyString != null ?
			new D2LOperationSecurityImpl(userIDString, userKeyString, mAppID, mAppKey, hostName, encryptOperations) : null;
	}
	@Override
	public D2LOperationSecurity createOperationContextFromUserValues(String userID, String userKey, String hostName, boolean encryptOperations) {
		// Unlike the callback path, this passes the caller's values through without any null
		// check.
		return new D2LOperationSecurityImpl(userID, userKey, mAppID, mAppKey, hostName, encryptOperations);
	}

}
