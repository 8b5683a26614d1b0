// Stand-in for the first-commit URLWebViewAPI while the web views issue keeps it out of the build; it sits outside its
// package folder so that the pom's exclude of that file does not drop it too. Delete this file when the real one builds.
package com.talredex.Mirivex.WebView.Activity;

import android.os.Bundle;

/** Shows the page of extra "Url" as URLWebView shows "Link". */
public class URLWebViewAPI extends URLWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Link", getIntent().getStringExtra("Url"));
        super.onCreate(savedInstanceState);
    }
}
