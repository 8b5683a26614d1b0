package com.talredex.Mirivex.FaithService.Activity;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** The page of extra "Url" with the mass schedule, under the title of extra "Title". */
public class FaithSchedule extends URLWebView {
}
