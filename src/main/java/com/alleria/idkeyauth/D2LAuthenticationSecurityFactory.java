package com.alleria.idkeyauth;

/** Creates the authentication context of an application from its id and key. */
public class D2LAuthenticationSecurityFactory {

	public static D2LAuthenticationSecurity createSecurityContext(String appID, String appKey) {
		return new D2LAuthenticationSecurityImpl(appID, appKey);
	}
}
