package com.talredex.Mirivex.FaithService.Activity;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** The page of extra "Url" with the saint of the day, under the title of extra "Title". */
public class FaithSaintLanding extends URLWebView {
}
