package com.talredex.Mirivex.ApplicationController;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/** A cookie store (usable as the HTTP CookieHandler) read by domain. */
public class SessionCookieManager extends CookieManager {

    /** "name=value" of each kept cookie of domain, or null when there is none. */
    public List<String> getCookies(String url, String domain) {
        List<String> cookies = new ArrayList<>();
        for (HttpCookie cookie : getCookieStore().getCookies()) {
            if (domain != null && cookie.getDomain() != null
                    && (domain.equals(cookie.getDomain()) || HttpCookie.domainMatches(cookie.getDomain(), domain))) {
                cookies.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        return cookies.isEmpty() ? null : cookies;
    }
}
