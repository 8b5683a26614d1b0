/*
 * Computes the HMAC-SHA256 signature that both ID-key query parameters carry, each made with a
 * different key over the same text.
 */
package com.alleria.idkeyauth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The ID-key signature: HMAC-SHA256 of the UTF-8 data, URL-safe base64 without padding. */
class D2LSigner {

	static String base64URLSig(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] sig = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(sig, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Turns the checked exception for a missing algorithm or a bad key into an unchecked
			// one, so callers declare nothing.
			throw new IllegalStateException(e);
		}
	}
}
