package com.talredex.Mirivex.FaithService.Activity;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** The page of extra "Url" with the day's readings, under the title of extra "Title". */
public class DailyReadings extends URLWebView {
}
