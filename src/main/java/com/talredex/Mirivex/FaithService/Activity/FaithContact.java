package com.talredex.Mirivex.FaithService.Activity;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** The page of extra "Url" with how to reach campus ministry, under the title of extra "Title". */
public class FaithContact extends URLWebView {
}
