package com.fendabex.pkard.sdk;

/** What PKardSDK.getInstance sets up, in list order. */
public enum PKardSDKFeatures {
    PKARD_HTTPS,
    PKARD_FIPS,
    PKARD_SCARD,
    PKARD_SCREENLOCK,
    PKARD_ENTRUST_IDENTITYGUARD
}
