/*
 * Signs a user in to a school portal inside a WebView and then shows the portal's directory page.
 * A tap on submit, or credentials saved in preferences, loads the login URL. When that page
 * finishes loading, JavaScript fills the site's form from the two text fields and clicks its
 * commit button. onPageFinished then checks each later URL, in order, against the success and
 * failure URLs. A success saves the credentials for automatic login next time. After login,
 * reaching the logout URL clears the saved preferences, the cache and the cookies, and closes the
 * screen.
 */
package com.talredex.stmaryepiscopal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Utils.FileDownloader;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.ui.R;

import org.json.JSONObject;

import timber.log.Timber;

public class CustomDirectoryLogin extends BaseFrameActivity {


    String TAG = "CustomDirectoryLogin";
    String username, password;
    WebView webview;
    TextView submitButton;
    ProgressBar submitProgress;
    /**
     * Makes sure the form script is injected only once per attempt; the submit listener sets it
     * back to false before each load of loginURL.
     */
    boolean webLoginBtnClicked;
    /**
     * Once true, onPageFinished skips the login, success and failure checks and only watches for
     * logoutURL; nothing in this class sets it back to false.
     */
    private boolean loggedIn;
    /**
     * Compared with equalsIgnoreCase, so a finished URL must match it exactly, apart from letter
     * case, before the form script runs.
     */
    String loginURL = "https://www.school-portal.example/quicklinks/directory";
    /**
     * Matched with contains and has no scheme, so an http or https URL with this host and path
     * counts as a success.
     */
    String successUrl = "www.school-portal.example/quicklinks/directory";
    String failureUrl = "https://www.school-portal.example/login";
    String logoutURL = "www.school-portal.example/login";
    EditText editTextPassword = null;
    EditText editTextUsername = null;
    View loginLayoutView = null;
    int scrollY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.custom_login_main);
        initViews();
        // The launching intent must carry extras; a null getExtras() would throw here and on the
        // reads below.
        String TITLE = getIntent().getExtras().getString("Title",null);
        if(TITLE!=null)
            setActivityTitle(TITLE);
        loginLayoutView = findViewById(R.id.common_login_scroll_view);
        username = mPrefs.getString("login_username", null);
        password = mPrefs.getString("login_password", null);
        // Extras override the field defaults, each falling back to the value already held.
        scrollY = getIntent().getExtras().getInt("scrollY", scrollY);
        loginURL = getIntent().getExtras().getString("url", loginURL);
        successUrl = getIntent().getExtras().getString("success_url", successUrl);
        submitButton.setOnClickListener(loginListener);
        webview.setWebViewClient(webViewClient);
        // Automatic login needs both saved values; they go back into the EditTexts because the
        // injected script reads the fields, not these strings.
        if (username != null && password != null) {
            editTextUsername.setText(username);
            editTextPassword.setText(password);
            // Discards any "url" extra; automatic login always starts from the fixed directory
            // URL, while the success URL comes from the value saved at the last login.
            loginURL = "https://www.school-portal.example/quicklinks/directory";
            successUrl = mPrefs.getString("login_success_url", successUrl);
            scrollY = mPrefs.getInt("scrollY", scrollY);
            // Hides the form so the user sees only the page loading and the login script running.
            loginLayoutView.setVisibility(View.GONE);
            webview.clearFormData();
            webview.loadUrl(loginURL);
        }
    }

    @Override
    protected void onForwardButtonPressed(View view) {
        super.onForwardButtonPressed(view);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key walks the WebView history first and only then leaves through the
        // base class.
        if (webview.canGoBack()) {
            webview.goBack();
        } else super.onBackPressed();
    }

    @Override
    protected void onBackButtonPressed(View view) {
        // The toolbar back button also walks the history first, but then calls finish() directly.
        if (webview.canGoBack()) {
            webview.goBack();
        } else finish();
    }

    private void initViews() {
        submitButton = (TextView) findViewById(R.id.tv_common_login_submit);
        editTextPassword = (EditText) findViewById(R.id.common_login_password);
        editTextUsername = (EditText) findViewById(R.id.common_login_username);
        submitProgress = (ProgressBar) findViewById(R.id.common_login_progressBar);
        webview = (WebView) findViewById(R.id.webview);

        webview.getSettings().setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);

        webview.setInitialScale(100);
        webview.setVerticalScrollbarOverlay(true);
        webview.clearCache(true);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);

        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // The same user agent is sent by the WebView and set as the process-wide http.agent
        // property for other HTTP clients.
        settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        System.setProperty("http.agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.enableSmoothTransition();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setFixedFontFamily("sans-serif");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        settings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        FrameLayout decorView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
        webview.requestFocus(View.FOCUS_DOWN);
        // Taking focus on touch down and up lets page inputs get the keyboard; returning false
        // leaves the touch to the WebView's own handling.
        webview.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
            }
            return false;
        });
        webview.setWebChromeClient(new WebChromeClient()
        {
            // Only hands off to the default alert handling.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the page load starts.
            inputManager.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
            // The username is trimmed but the password is not, so spaces inside or around a
            // password are kept.
            username = editTextUsername.getText().toString().trim();
            password = editTextPassword.getText().toString();
            if (username.length() == 0 || password.length() == 0) {
                Toast.makeText(context, "Please Enter Credentials", Toast.LENGTH_SHORT).show();
            } else {
                // Clearing the flag lets onPageFinished inject the form script when loginURL
                // finishes loading.
                webLoginBtnClicked = false;
                webview.loadUrl(loginURL);
            }
        }
    };

    protected WebViewClient webViewClient = new WebViewClient() {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Uses the progressBar field, not submitProgress, as the indicator during each page
            // load.
            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            Timber.tag("url").e(url);
            if (!loggedIn) {
                // The branches are checked in order. With the defaults, loginURL itself contains
                // successUrl: the first finish injects the script and sets the flag, and a later
                // finish of the same URL falls through to the success branch.
                if (url.equalsIgnoreCase(loginURL) && !webLoginBtnClicked) {
                    // Fill in the site's login form and submit it; values are quoted as JS string literals
                    view.loadUrl("javascript: (function() {" +
                            "document.getElementById('fsLoginUsernameField43').value= " +
                            JSONObject.quote(editTextUsername.getText().toString()) +
                            ";document.getElementById('fsLoginPasswordField43').value= " +
                            JSONObject.quote(editTextPassword.getText().toString())
                            +"; btn = document.getElementsByName('commit')[0]; btn.click()" +
                            "}) ();"
                    );
                    // Stops later finishes of the same URL from filling in and submitting the form
                    // again.
                    webLoginBtnClicked = true;
                } else if (url.contains(successUrl)) {
                    loggedIn = true;
                    synchronized (this) {
                        loginLayoutView.setVisibility(View.GONE);
                        webview.stopLoading();
                        // Clearing history stops back navigation from returning to the login
                        // pages.
                        webview.clearHistory();
                        webview.setVisibility(View.VISIBLE);
                    }
                    loginSuccess();
                } 
                else if (url.contains(failureUrl)) {
                    loginLayoutView.setVisibility(View.VISIBLE);
                    webview.setVisibility(View.GONE);
                    webview.stopLoading();
                    webview.clearHistory();
                    Toast.makeText(context, "Login Failed. Please try again", Toast.LENGTH_SHORT).show();
                }
            }
            else if (url.contains(logoutURL)) {
                doLogOut();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL ending in ".pdf" goes to Utils.downloadPdf, and returning true stops the
            // WebView from loading it.
            if(url.endsWith(".pdf"))
            {
                Utils.downloadPdf(context, url);
                return true;
            }else if(Utils.isUrlFile(url, Utils.FileType.ALL, true)){
                // For other file URLs the download starts only when checkFile returns false;
                // otherwise the screen closes. Either way false is returned, so the WebView loads
                // the URL too.
                PdfDownloadTask task = new PdfDownloadTask(context, url);
                if (!task.checkFile(ApplicationController.getContext())) {
                    task.execute(getApplicationContext());
                } else {
                    finish();
                }
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // At strictLevel 0 the request is cancelled without a dialog. At any other level the
            // dialog offers Cancel, which also closes the screen, and only level 2 adds Continue
            // to proceed.
            if (ApplicationController.strictLevel == 0) {
                handler.cancel();
            } else {
                progressBar.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Security warning");
                alertDialog.setMessage("The identity of this website can't be verified and we can't confirm a secure connection.");
                alertDialog.setButton("Cancel", (dialog, which) -> {
                    handler.cancel();
                    finish();
                });
                if (ApplicationController.strictLevel == 2) {
                    alertDialog.setButton2("Continue", (dialog, which) -> handler.proceed());
                }
                alertDialog.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Timber.tag(TAG).d("errorCode:" + errorCode + " " + description);
            // Hides the load indicator, since the error may stop the load before onPageFinished
            // runs.
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Writes the keys that onCreate reads for automatic login; the username is trimmed as in the
     * submit listener, and apply() saves in the background.
     */
    public void loginSuccess() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("login_username", editTextUsername.getText().toString().trim());
        editor.putString("login_password", editTextPassword.getText().toString());
        editor.putString("login_success_url",successUrl);
        editor.apply();
    }

    /**
     * Removes every key that onCreate reads, plus login_url and scrollY, then clears the WebView
     * state and cookies so the next launch shows the empty login form.
     */
    private void doLogOut() {
        editTextUsername.setText("");
        editTextPassword.setText("");
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove("login_username");
        editor.remove("login_password");
        editor.remove("login_url");
        editor.remove("login_success_url");
        editor.remove("scrollY");
        editor.apply();
        synchronized (this) {
            webview.setVisibility(View.GONE);
            webview.stopLoading();
            webview.clearHistory();
            webview.clearCache(true);

            // API 22 and above use the asynchronous cookie removal with flush; older versions run
            // removal inside a CookieSyncManager start, stop and sync cycle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // API 22 and above
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else{
                // For old versions
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
                cookieSyncManager.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncManager.stopSync();
                cookieSyncManager.sync();
            }
        }
        finish();
    }

    /**
     * Downloads a linked file and closes the screen when done.
     */
    private class PdfDownloadTask extends FileDownloader {
        public PdfDownloadTask(Context context, String url) {
            super(context, url);
        }

        @Override
        protected void onPostExecute(Integer temp) {
            super.onPostExecute(temp);
            // Closes the screen after each download, whatever result code it returns.
            finish();
        }
    }

}
