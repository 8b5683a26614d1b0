/*
 * Builds signed request URIs for one user and reads the status of their answers. The two methods
 * share mSkewSeconds: handleResult sets it from a timestamp complaint, and createAuthenticatedUri
 * adds it to every later timestamp. So after RESULT_RETRY the caller must build a fresh URI rather
 * than resend the old one.
 */
package com.alleria.idkeyauth;

import android.net.Uri;

import java.util.Locale;

/**
 * Signs each call over "METHOD&amp;lower-case decoded path&amp;time" with both the app key and the
 * user key. The time is the device's, corrected by the skew a "Timestamp out of range" answer gives.
 */
class D2LOperationSecurityImpl implements D2LOperationSecurity {
	private final String mUserID;
	private final String mUserKey;
	private final String mAppID;
	private final String mAppKey;
	private final String mHostName;
	private final boolean mEncryptOperations;
	/**
	 * Seconds added to the device clock. It is zero until a "Timestamp out of range" answer
	 * arrives, and each such answer replaces it rather than adding to it.
	 */
	private long mSkewSeconds;

	D2LOperationSecurityImpl(String userID, String userKey, String appID, String appKey, String hostName, boolean encryptOperations) {
		mUserID = userID;
		mUserKey = userKey;
		mAppID = appID;
		mAppKey = appKey;
		mHostName = hostName;
		mEncryptOperations = encryptOperations;
	}

	@Override
	public Uri createAuthenticatedUri(String path, String httpMethod) {
		String time = Long.toString(System.currentTimeMillis() / 1000 + mSkewSeconds);
		// The signed text uses the decoded, lower-cased path, while the URI keeps path as given:
		// GET on "/d2l/api/A%20B" signs "GET&/d2l/api/a b&" followed by the time.
		String base = httpMethod.toUpperCase(Locale.US) + "&" + Uri.decode(path).toLowerCase(Locale.US) + "&" + time;
		return new Uri.Builder().scheme(mEncryptOperations ? "https" : "http").encodedAuthority(mHostName)
				.encodedPath(path)
				.appendQueryParameter("x_a", mAppID)
				.appendQueryParameter("x_b", mUserID)
				.appendQueryParameter("x_c", D2LSigner.base64URLSig(mAppKey, base))
				.appendQueryParameter("x_d", D2LSigner.base64URLSig(mUserKey, base))
				.appendQueryParameter("x_t", time)
				.build();
	}

	@Override
	public int handleResult(int statusCode, String responseBody, Exception error) {
		if (error == null && statusCode >= 200 && statusCode < 300) {
			return RESULT_OKAY;
		}
		if (error == null && statusCode == 401) {
			return RESULT_INVALID_KEYS;
		}
		if (error == null && statusCode == 403) {
			if (responseBody != null && responseBody.startsWith("Timestamp out of range")) {
				String[] lines = responseBody.trim().split("\\s+");
				// The last word of the body is read as the server's time in seconds: a server time
				// of 1060 against a device time of 1000 sets a skew of 60.
				mSkewSeconds = Long.parseLong(lines[lines.length - 1]) - System.currentTimeMillis() / 1000;
				return RESULT_RETRY;
			}
			return responseBody != null && responseBody.startsWith("Invalid token") ? RESULT_INVALID_KEYS : RESULT_NO_PERMISSION;
		}
		return RESULT_ERROR;
	}
}
