package com.talredex.Mirivex.FaithService.Activity;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** The page of extra "Url" with the prayers, under the title of extra "Title". */
public class FaithPrayer extends URLWebView {
}
