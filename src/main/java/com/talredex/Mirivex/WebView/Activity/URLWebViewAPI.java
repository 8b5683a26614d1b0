/*
 * Displays a web link passed in the launch intent, either in an embedded WebView or by handing it
 * to an external app, and acts as the share-data source for a share dialog. onCreate reads the
 * link from the extras, sends browser, video-site and tel: links elsewhere, and otherwise
 * configures the WebView and starts WebViewTask. WebViewTask copies the application's stored
 * cookies for the link into the WebView's cookie store and then loads the page. A static callback
 * URL and handler, set through setCallBackUrl before launch, let the page client catch a matching
 * redirect, send it to the caller and close the screen. Back navigation walks the WebView history
 * before the activity finishes.
 */
package com.talredex.Mirivex.WebView.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.CommonBaseFrameActivity;
import com.talredex.Mirivex.Common.PdfFileDownloader;
import com.talredex.Mirivex.GlobalShare.Model.ShareData;
import com.talredex.Mirivex.GlobalShare.ShareDataProvider;
import com.talredex.Mirivex.GlobalShare.ShareDialog;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import timber.log.Timber;

public class URLWebViewAPI extends CommonBaseFrameActivity implements ShareDataProvider {

    private static final String TAG = "URLWebViewAPI";

    /**
     * Limit passed to getShortenedName when the share data builds the tweet text.
     */
    private static final int MAX_NAME_LENGTH = 40;

    /**
     * Static, so it must be set with setCallBackUrl before this activity starts. onDestroy clears
     * it, so it applies to one activity instance only.
     */
    private static String callbackUrl;

    /**
     * Receives the message with what = 1 and the captured redirect URL. Cleared with callbackUrl
     * in onDestroy.
     */
    private static Handler callbackHandler;

    private PdfFileDownloader fileDownloader;

    protected String strTitle, strLink = null;
    protected String strGUID;
    protected final String mimeType = "text/html", encoding = "utf-8";

    protected WebView webview;
    protected int width;
    /**
     * When false, goBack ignores the WebView history and closes the screen. onCreate reads it from
     * the "useBrowserback" extra, which defaults to false.
     */
    protected boolean useBrowserBack = true;
    /**
     * Set only by shouldOverrideUrlLoading when a URL starts with callbackUrl. onPageFinished then
     * delivers it to the handler.
     */
    private String authorizedUrl;
    /**
     * Vertical offset applied after every page load. It comes from the "scrollY" extra and
     * defaults to 0, which means the top of the page.
     */
    private int scrollY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentPane(R.layout.webview_common_main);
        // Expects the launching intent to carry extras. Every later lookup reads from this bundle.
        Bundle extras = getIntent().getExtras();
        strTitle = extras.getString("Title", "Details");
        setActivityTitle(String.valueOf(Html.fromHtml(strTitle)));
        useBrowserBack = extras.getBoolean("useBrowserback", false);
        scrollY = getIntent().getIntExtra("scrollY", 0);

        webview = findViewById(R.id.webview_main_webview);


        // The external browser is used when the useInternalViewer string resource is exactly
        // "false" or when the "useBrowser" extra is true. This branch checks only the "Link" and
        // "Url" keys, not the lowercase "url" key.
        if (getApplication().getResources().getString(R.string.useInternalViewer).equals("false") || extras.getBoolean("useBrowser")) {
            // The android build was requested to launch the browser in a seperate window.
            strLink = extras.getString("Link");
            if (strLink == null)
                strLink = extras.getString("Url");
            // finish() follows at once, so this activity never shows its own layout in this case.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(strLink));
            startActivity(i);
            finish();
        } else {
            // Use the in app browser.
            strLink = extras.getString("Link");
            // Keys are tried in order: "Link", then "Url", then "url" if the value is still empty.
            if (strLink == null)
                strLink = extras.getString("Url");
            if (TextUtils.isEmpty(strLink))
                strLink = extras.getString("url");

            // Links containing this host are always opened in an external app and never in the
            // WebView.
            if(strLink!=null && strLink.contains("www.youtube.com")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLink));
                startActivity(browserIntent);
                finish();
                return;
            } else if (!TextUtils.isEmpty(strLink)) {
                // Any link that contains "tel:" is treated as a phone number, even when it appears
                // partway through the string.
                if (strLink.contains("tel:")) {
                    // Example: "page?x=tel:123" becomes "tel:123", which is then handed to the
                    // dialer.
                    String tel = strLink.substring(strLink.indexOf("tel:"));
                    if(!TextUtils.isEmpty(tel)) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        if (!tel.contains("tel:"))
                            tel = "tel:" + tel;
                        intent.setData(Uri.parse(tel));
                        startActivity(intent);
                        finish();
                        return;
                    }
                    finish();
                    return;
                }
            }
            // The guid is stored from the extras but is not read anywhere else in the code shown
            // here.
            strGUID = getIntent().getStringExtra("guid");
            setFocusFlowToBB(webview, R.id.webview_main_webview);
            View view = findViewById(R.id.common_topbar_leftarrow);
            view.setNextFocusRightId(R.id.webview_main_webview);
            webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // When the chosen UI uses ui_bottombar, the WebView gets a 6 dp bottom margin inside a
            // full-size RelativeLayout.
            if (ApplicationController.getBottomBarLayout(Utils.getUIChoice(this)) == R.layout.ui_bottombar) {
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.bottomMargin = Utils.dipConverter(this, 6);
                webview.setLayoutParams(params);
            }
            progressBar.setVisibility(View.VISIBLE);
            webview.setInitialScale(50);
            webview.setVerticalScrollbarOverlay(true);
            webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // Passing true also removes disk-cached files, so each visit starts without cached
            // resources.
            webview.clearCache(true);
            // Handles downloads started by the page. onRequestPermissionsResult calls start() on
            // it later.
            fileDownloader = new PdfFileDownloader(context);
            webview.setDownloadListener(fileDownloader);

            webview.setWebChromeClient(new GeoWebChromeClient());

            WebSettings webSettings = webview.getSettings();
            // HTTPS pages will not load HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSettings.setGeolocationEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            // The same string becomes the WebView user agent and the process-wide http.agent
            // property, so other java.net HTTP connections in this process send it too.
            String userAgent = "Mozilla/5.0 (Linux; Android 8.0.0;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.93 Mobile Safari/537.36";
            webSettings.setUserAgentString(userAgent);
            System.setProperty("http.agent", userAgent);
            // Lets third-party frames on the page set and read their cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);

            // The share button appears only when the useWebShare flag is set. The dialog reads its
            // content from getData() and the is*Enabled methods below.
            if (this.getResources().getBoolean(R.bool.useWebShare)) {
                shareButton.setVisibility(View.VISIBLE);
                final ShareDialog shareDialog = new ShareDialog(this, this);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(v -> {
                    shareDialog.showDialog(context);
                });
            }

            // The client must be attached before WebViewTask loads the URL, so that redirects and
            // callbacks are intercepted from the first page.
            webview.setWebViewClient(webViewClient);
            new WebViewTask().execute();
        }
    }
    /**
     * Starts the pending download after any permission result, without checking grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fileDownloader != null) {
            fileDownloader.start();
        }
    }

    /**
     * Runs onPreExecute and onPostExecute on the UI thread. Only the one-second wait runs in the
     * background.
     */
    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
        CookieManager cookieManager;
        List<String> sessionCookie;
        String domain;

        @Override
        protected void onPreExecute() {
            // Initialises the legacy sync manager, which onPostExecute needs when it calls
            // CookieSyncManager.getInstance().sync().
            CookieSyncManager.createInstance(URLWebViewAPI.this);
            cookieManager = CookieManager.getInstance();
            domain = ((ApplicationController) getApplication()).getAuthenicationDomain();
            // Reads the cookies the application stored for this link and the authentication
            // domain. A null result leaves the existing WebView cookies untouched.
            sessionCookie = ApplicationController.cookieManager.getCookies(strLink, ((ApplicationController) getApplication()).getAuthenicationDomain());
            // Session cookies are cleared only when stored cookies are available to replace them.
            if (sessionCookie != null) {
                cookieManager.removeSessionCookie();
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only delays onPostExecute by about one second. The returned value is ignored.
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Each stored cookie is written for the domain with a leading dot, so subdomains
            // receive it. Example: domain "a.com" gives ".a.com".
            if (sessionCookie != null && sessionCookie.size() > 0) {
                try {
                    for (String cookie : sessionCookie) {
                        // If one cookie fails, the exception stops the loop and the remaining
                        // cookies are skipped, but the page still loads.
                        cookieManager.setCookie("." + domain, cookie);
                    }
                    CookieSyncManager.getInstance().sync();
                } catch (Exception e) {
                    Log.e(TAG, "@PostExecute", e);
                }
            }
            // The activity may already be destroyed within the one-second delay, in which case
            // nothing is loaded.
            if (webview != null) {
                webview.loadUrl(strLink);
            }
            Log.d(TAG, "loading: " + strLink);
        }
    }

    @Override
    protected void onResume() {
        if (webview != null)
            webview.onResume();
        super.onResume();
    }

    /**
     * Shared by the hardware back key and the top-bar back arrow.
     */
    protected void goBack() {
        if (webview.canGoBack() && useBrowserBack) {
            WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
            URL url = null;
            try {
                // Index 0 is the oldest entry in the history, not the current page.
                url = new URL(mWebBackForwardList.getItemAtIndex(0).getUrl());

                // When history starts at the login path, one step back is taken. If more history
                // still remains, the screen closes instead of revisiting pages beyond the login.
                if (url != null && url.getPath().equals("/d2l/m/login")) {
                    webview.goBack();
                    if (webview.canGoBack()) {
                        webview.destroy();
                        finish();
                    }
                } else {
                    webview.goBack();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                webview.goBack();
            }
        } else {
            // Without usable history, the WebView is destroyed and the activity finishes.
            synchronized (this) {
                webview.destroy();
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (webview != null) {
            webview.onPause();
            webview.stopLoading();
        }
        super.onPause();
    }

    /**
     * Removing the view from its parent before destroy() detaches it from the layout. Nulling the
     * field stops the null-checked callbacks from touching it afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            if (webview != null) {
                ((ViewGroup) webview.getParent()).removeView(webview);
                webview.clearHistory();
                webview.removeAllViews();
                webview.destroy();
                webview = null;
            }
        }
        // Resets the static callback so that a later instance opened without setCallBackUrl
        // behaves normally.
        callbackUrl = null;
        callbackHandler = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webview != null) {
            webview.destroy();
        }
    }

    /*
     * The back key navigates through the web history via goBack().
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key on key-down, so the default finish-on-back does not run.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onBackButtonPressed(View v) {
        goBack();
    }

    protected WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);

            // All three values must be set, which means a callback URL was configured and a
            // matching redirect was caught. The handler gets what = 1 with that URL, and the
            // screen then closes.
            if (callbackUrl != null && callbackHandler != null && authorizedUrl != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = authorizedUrl;
                callbackHandler.sendMessage(msg);
                synchronized (this) {
                    webview.destroy();
                }
                finish();
            }
            // Runs after every page load, including redirects, and repeatedly applies the offset
            // from the intent.
            view.scrollTo(0, scrollY);

            // Pages whose URL contains these fragments override that offset with fixed positions,
            // 0 and 400 pixels respectively.
            if(url.toLowerCase().contains("www.customer-site.example/groups.cfm")){
                view.scrollTo(0,0);
            }


            if(url.toLowerCase().contains("www.customer-site.example/page.cfm?p=5099")){
                view.scrollTo(0,400);
            }
        }

        // Returning true cancels the WebView's own load. Returning false lets it load the URL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An intent: URL is never loaded directly. Its browser_fallback_url is loaded if
            // present; otherwise the navigation is just dropped.
            if (url.startsWith("intent")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        webview.loadUrl(fallbackUrl);
                        return true;
                    }
                } catch (URISyntaxException e) {
                    Log.d("URL Error", String.valueOf(e));
                }
                return true;
            }
            // With a callback configured, the only URLs handled here are those starting with it.
            // The mail, phone and app schemes below are handled only when no callback is set.
            if (callbackUrl != null && callbackUrl.length() > 0) {
                if (url.startsWith(callbackUrl)) {
                    authorizedUrl = url;
                    return true;
                }
            } else {
                // If no app can take the URL, a toast is shown and execution falls through to
                // return false.
                if (url.startsWith("mailto:") || url.startsWith("sms:") || url.startsWith("tel:")) {
                    try {
                        Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(mailIntent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(context, "No call Feature in this device!", Toast.LENGTH_SHORT).show();
                    }
                }
                // The WebView load is stopped, the installed app is launched by package name, or
                // its store page opens instead. Afterwards the method still returns false.
                if (url.startsWith("whatsapp:")) {
                    webview.stopLoading();
                    if (Utils.isAppInstalled(context, "com.whatsapp")) {
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                        startActivity(LaunchIntent);
                    } else {
                        // Not installed: open the store page
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                        }
                    }
                }
                if (url.startsWith("zoomus:")) {
                    webview.stopLoading();
                    if (Utils.isAppInstalled(context, "us.zoom.videomeetings")) {
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("us.zoom.videomeetings");
                        startActivity(LaunchIntent);
                    } else {
                        // Not installed: open the store page
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=us.zoom.videomeetings")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=us.zoom.videomeetings")));
                        }
                    }
                }
            }
            return false;
        }

        // Only logs the primary error code. Codes not listed are not logged.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    Timber.d("SslError : The certificate has expired.");
                    break;
                case SslError.SSL_UNTRUSTED:
                    Timber.d("SslError : The certificate authority is not trusted.");
                    break;
                case SslError.SSL_NOTYETVALID:
                    Timber.d("The certificate is not yet valid.");
                    break;
                case SslError.SSL_IDMISMATCH:
                    Timber.d("The certificate Hostname mismatch.");
                    break;

                case SslError.SSL_DATE_INVALID:
                    Timber.d("The date of the certificate is invalid.");
                    break;
                case SslError.SSL_INVALID:
                    Timber.d("A generic error occurred.");
            }
            // Cancels the load for every certificate error, so a page with a certificate problem
            // is never shown.
            handler.cancel();

        }
    };

    /**
     * A null url is ignored, which leaves any earlier callback and handler in place.
     */
    public static void setCallBackUrl(String url, Handler uiHandler) {
        if (url != null) {
            callbackUrl = url;
            callbackHandler = uiHandler;
        }
    }

    /**
     * Also supplies the video placeholder image.
     */
    public class GeoWebChromeClient extends WebChromeClient {
        /**
         * Uses the app icon as the poster. If decoding throws, the WebView's default poster is
         * used instead.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon);
            }
            catch (Exception ex) {
                return super.getDefaultVideoPoster();
            }
            return bitmap;
        }

        /**
         * The dialog cannot be dismissed without choosing an option. Passing retain = false means
         * the answer is not remembered, so the origin is asked again next time.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(URLWebViewAPI.this).setMessage(origin + " would like to use your location").setCancelable(false)
                    .setPositiveButton("Allow", (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton("Don't Allow", (dialog, which) -> callback.invoke(origin, false, false)).show();
        }
    }

    /**
     * Called by ShareDialog. It builds the text from the current title and the link given at
     * launch, not from the page now shown.
     */
    @Override
    public ShareData getData() {
        ShareData data = new ShareData();

        String description = "This link has been shared from " + getResources().getString(R.string.app_label) + ":\n\n" + strLink + "\n\n Thanks";

        data.setName(strTitle);
        data.setMessage("");
        data.setDescription(description.replace("m.facebook.com", "www.facebook.com"));
        if (strLink != null && !strLink.equalsIgnoreCase(""))
            data.setUrlResource(strLink.replace("m.facebook.com", "www.facebook.com"));
        data.setEmailSubject(String.valueOf(Html.fromHtml(data.getName())));
        // getMessage() is always "" here, so the result is a space, the name shortened to
        // MAX_NAME_LENGTH, and a trailing space.
        data.setTwitterMessage(data.getMessage() + " " + data.getShortenedName(MAX_NAME_LENGTH) + " ");
        data.setEmailBody(data.getName() + "\n\n" + data.getDescription().replace("m.facebook.com", "www.facebook.com") + "\n\n" + data.getCaption());

        return data;
    }

    /**
     * Each share flag is true only when its string resource is exactly "true". Any other value
     * disables that channel.
     */
    @Override
    public boolean isEmailEnabled() {
        return getResources().getString(R.string.shareEmailEnabled).equals("true");
    }

    @Override
    public boolean isFacebookEnabled() {
        return getResources().getString(R.string.shareFacebookEnabled).equals("true");
    }

    @Override
    public boolean isSMSEnabled() {
        return getResources().getString(R.string.shareSMSEnabled).equals("true");
    }

    @Override
    public boolean isTwitterEnabled() {
        return getResources().getString(R.string.shareTwitterEnabled).equals("true");
    }

    @Override
    public String getDialogTitle() {
        return getResources().getString(R.string.shareArticleTitle);
    }
}
