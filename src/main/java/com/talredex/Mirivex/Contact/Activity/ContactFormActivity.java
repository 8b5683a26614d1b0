package com.talredex.Mirivex.Contact.Activity;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** The contact form page of extra "Url", under the title of extra "Title". */
public class ContactFormActivity extends URLWebView {
}
