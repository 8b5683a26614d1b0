package com.talredex.Mirivex.yubico;

import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

/** The in-app browser for links of apps behind the YubiKey gate. */
public class YKWebviewActivity extends URLWebViewAPI {
}
