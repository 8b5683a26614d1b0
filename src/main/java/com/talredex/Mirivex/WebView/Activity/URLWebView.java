package com.talredex.Mirivex.WebView.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.Common.PdfFileDownloader;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

/**
 * Shows the page of extra "Link" under the title of extra "Title". With extra "useBrowser" the
 * link opens in the system browser instead; mailto: and tel: links always go to the system. With
 * no link, the loaded config's module of extra "ModuleID" gives the page and, if missing, the title.
 * Downloads (a PDF, which the web view cannot show) go to PdfFileDownloader, as in URLWebViewAPI.
 */
public class URLWebView extends BaseActivity {

    private PdfFileDownloader fileDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = getIntent().getStringExtra("Link");
        if (link == null) link = getIntent().getStringExtra("Url");
        String title = getIntent().getStringExtra("Title");
        if (link == null) {
            // Opened by module id alone (the info icon asks for module 28): the loaded config's module names it.
            configFeedParser = new ConfigFeedParser();
            configFeedParser.setModelData(Utils.readFromCache(ApplicationController.cacheDir,
                    configFeedParser.getCacheFileName(), ConfigFeedParser.class));
            for (Module module : configFeedParser.getParsedData() == null ? new ArrayList<Module>()
                    : configFeedParser.getParsedData().getModules()) {
                if (module.getId() == getIntent().getIntExtra("ModuleID", 0)) {
                    link = module.getFeedURL();
                    if (title == null) title = module.getDisplayName();
                }
            }
        }
        if (link != null && getIntent().getBooleanExtra("useBrowser", false)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            finish();
            return;
        }
        setContentView(R.layout.url_webview);
        ((TextView) findViewById(R.id.url_webview_title)).setText(title);
        WebView webView = findViewById(R.id.url_webview_web);
        webView.getSettings().setJavaScriptEnabled(true);
        fileDownloader = new PdfFileDownloader(this);
        webView.setDownloadListener(fileDownloader);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if ("mailto".equals(scheme) || "tel".equals(scheme)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }
                return false;
            }
        });
        if (link != null) {
            webView.loadUrl(link);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fileDownloader != null) {
            fileDownloader.start();
        }
    }
}
