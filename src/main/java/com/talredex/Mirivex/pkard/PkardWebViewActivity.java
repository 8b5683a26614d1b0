/*
 * Shows a web page in a WebView and answers the site's TLS client-certificate requests with keys
 * from the PKard SDK's client key store. onCreate reads the target URL from the intent, gets the
 * SDK instance, loads its "PKardClient" key store, then configures and loads the WebView. SDK
 * callbacks and token-state broadcasts start GetIdentitiesTask, which refills the shared
 * identities list in the background and reloads the page so that a pending certificate request is
 * asked again. The WebViewClient offers those aliases and caches the chosen key and certificate.
 * The receiver is registered in onStart and unregistered in onStop, which also releases the SDK
 * instance.
 */
package com.talredex.Mirivex.pkard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.fendabex.pkard.sdk.PKardNotAvailableException;
import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.sdk.PKardSDKFeatures;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DownloadPdfTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import timber.log.Timber;

public class PkardWebViewActivity extends BaseFrameActivity implements PKardSDK.PKardSDKEvents {
    private final String TAG = getClass().getSimpleName();
    private PKardSDK sdk;
    private KeyStore mKeyStore;
    /**
     * Identity picked in the certificate dialog, kept with privKey below; once both are set, later
     * certificate requests proceed with them without asking again.
     */
    private Certificate userCert;
    private PrivateKey privKey;
    private String webUrl;
    private View layout_missing_cac;
    private WebView webview;
    /**
     * Static, so the connection hint appears once per process rather than once per activity
     * instance.
     */
    private static boolean snackBarShown;
    /**
     * Key store aliases filled by GetIdentitiesTask off the main thread and read on the main
     * thread by the certificate dialog, whose adapter wraps this same list.
     */
    private final ArrayList<String> identities = new ArrayList<>();
    private final StatusChangeReceiver statusReceiver = new StatusChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.webview_common_main);
        layout_missing_cac = findViewById(R.id.layout_no_cac_reader);
        // getExtras() must be non-null because the title and URL are read from it unchecked; a
        // missing Title falls back to the links heading string.
        setActivityTitle(getIntent().getExtras().getString("Title", getResources().getString(R.string.linksheading)));
        webview = findViewById(R.id.webview_main_webview);
        TextView tv = findViewById(R.id.tv_pkard_help);
        // The help link opens CourseList with a fixed feed, title and module id.
        tv.setOnClickListener(v -> {
            Intent intentRef = new Intent(this.context, CourseList.class);
            intentRef.putExtra("feed", R.string.referenceFeed);
            intentRef.putExtra("Title", "Help");
            intentRef.putExtra("ModuleID", 2078);
            intentRef.putExtra("getCACHelp", false);
            startActivity(intentRef);
        });
        // Link wins when present; Url is read only when Link is absent, so webUrl can still be
        // null if neither extra is set.
        webUrl = getIntent().getExtras().getString("Link", null);
        if (webUrl == null) {
            webUrl = getIntent().getExtras().getString("Url");
        }
        ArrayList<PKardSDKFeatures> featuresList = new ArrayList<>();
        featuresList.add(PKardSDKFeatures.PKARD_SCARD);
        featuresList.add(PKardSDKFeatures.PKARD_HTTPS);
        featuresList.add(PKardSDKFeatures.PKARD_SCREENLOCK);
        featuresList.add(PKardSDKFeatures.PKARD_ENTRUST_IDENTITYGUARD);
        try {
            // Initialize the SDK
            sdk = PKardSDK.getInstance(this, featuresList);
            if (sdk == null) {
                finish();
            }
            // Register to receive PKard events; the PKardSDKEvents methods are implemented below
            sdk.addEventListener(this);
            // Enable automatic screen lock
            sdk.setAutoScreenLock(true);
            try {
                // The key store comes from the SDK's own provider and is loaded with no stream or
                // password; its aliases later become the offered identities.
                mKeyStore = KeyStore.getInstance("PKardClient", sdk.getProviderName());
                mKeyStore.load(null, null);
            } catch (KeyStoreException | CertificateException | NoSuchProviderException | IOException |
                     NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } catch (PKardNotAvailableException e) {
            Timber.d(e, "PKard not installed");
        }
        setupWebView(webview);
        // After recreation the saved page and history are restored instead of reloading webUrl.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState);
        } else {
            setupWebView(webview);
            webview.loadUrl(webUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so the page survives recreation.
        webview.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key on key-down and routes it through goBack, so the WebView history
        // is walked before the activity closes.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onBackButtonPressed(View v) {
        goBack();
    }

    /**
     * Steps back through WebView history and finishes the activity once there is nowhere left to
     * go, destroying the WebView first.
     */
    protected void goBack() {
        if (this.webview.canGoBack()) {
            WebBackForwardList backForwardList = this.webview.copyBackForwardList();
            String path = null;
            try {
                // Index 0 is the oldest history entry, so this reads the path of the first page
                // loaded, not the page before the current one; a bad URL leaves path null and
                // takes the plain back step.
                path = new URL(backForwardList.getItemAtIndex(0).getUrl()).getPath();
            } catch (MalformedURLException ignored) {
            }
            // When the first page was the login path, one step back is taken and, if history still
            // remains, the WebView is torn down and the activity closes right away.
            if (path != null && path.equals("/d2l/m/login")) {
                this.webview.goBack();
                if (this.webview.canGoBack()) {
                    this.webview.destroy();
                    this.webview = null;
                    this.finish();
                }
            } else {
                this.webview.goBack();
            }
        } else {
            synchronized (this) {
                this.webview.destroy();
                this.webview = null;
            }
            this.finish();
        }
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView(WebView webview) {
        WebSettings webviewSettings = webview.getSettings();
        webviewSettings.setUseWideViewPort(true);
        // The same fixed user agent goes to the WebView and to the process-wide http.agent
        // property, so other HTTP connections in the process report it as well.
        webviewSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 8.0.0;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.93 Mobile Safari/537.36");
        System.setProperty("http.agent", "Mozilla/5.0 (Linux; Android 8.0.0;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.93 Mobile Safari/537.36");
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webview, true);
        webviewSettings.setAllowFileAccess(true);
        webviewSettings.setBuiltInZoomControls(true);
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setLoadsImagesAutomatically(true);
        webviewSettings.setBlockNetworkImage(false);
        webviewSettings.setDomStorageEnabled(true);
        webviewSettings.setSupportMultipleWindows(false);
        // No caching plus clearing cache and history on each setup means every load fetches fresh
        // from the network.
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webviewSettings.setAllowFileAccessFromFileURLs(true);
        webviewSettings.setAllowUniversalAccessFromFileURLs(true);
        webviewSettings.setBuiltInZoomControls(true);
        webviewSettings.setSupportZoom(true);
        webviewSettings.setDisplayZoomControls(false);
        webview.clearCache(true);
        webview.clearHistory();
        webview.setDownloadListener(fileDownloader);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // progressBar is shown when a load starts and hidden when it finishes.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
                // With no identities yet the request is ignored; GetIdentitiesTask reloads webUrl
                // once it finds aliases, and the server then asks again.
                if (identities.isEmpty()) {
                    // asked again once the identities are in and the page reloads
                    request.ignore();
                    return;
                }
                // A previously chosen identity is reused silently for every later request.
                if (privKey != null && userCert != null) {
                    X509Certificate cert = (X509Certificate) userCert;
                    request.proceed(privKey, new X509Certificate[]{cert});
                } else {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                    builderSingle.setTitle("Select Identity");
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                            android.R.layout.simple_list_item_1, identities);
                    builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                    // Both the Cancel button and dismissing the dialog end in request.cancel(), so
                    // the WebView is not left waiting.
                    builderSingle.setOnCancelListener(dialog -> request.cancel());
                    builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                        try {
                            // The key is read with a null password; an alias that is not a key
                            // entry, or whose key comes back null, leaves the request neither
                            // proceeded nor cancelled.
                            if (mKeyStore.isKeyEntry(identities.get(which))) {
                                privKey = (PrivateKey) mKeyStore.getKey(identities.get(which), null);
                                if (privKey == null) {
                                    return;
                                }
                                userCert = mKeyStore.getCertificate(identities.get(which));
                                X509Certificate cert = (X509Certificate) userCert;
                                request.proceed(privKey, new X509Certificate[]{cert});
                            }
                        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                            e.printStackTrace();
                        }
                    });
                    builderSingle.show();
                }
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    protected DownloadListener fileDownloader = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        if (fileName == null || fileName.isEmpty())
            return;
        // Extract extension
        int i = fileName.lastIndexOf(".");
        String extension = "";
        if (i > 0 && i < fileName.length() - 1) {
            extension = fileName.substring(i).toLowerCase();
            fileName = fileName.substring(0, i);
        }
        String params = "";
        // Everything after the first "id=", matched case-insensitively, becomes a suffix; for
        // ".../get?id=42" the result is "42".
        if (url.toLowerCase().contains("id=")) {
            params = url.substring(url.toLowerCase().indexOf("id=") + 3);
        }
        StringBuilder builder = new StringBuilder();
        // For "report.pdf" with id 42 the target is ImageCacheDir/<package>/report_42.pdf, so
        // distinct ids do not overwrite each other.
        builder.append(ApplicationController.ImageCacheDir).append(File.separator).append(context.getPackageName()).append(File.separator).append(fileName).append(params.length() > 0 ? "_" + params : "").append(extension);

        File downloadDir = new File(ApplicationController.ImageCacheDir + File.separator + context.getPackageName());
        File cachedFile = new File(builder.toString());
        // The download is dropped when the built path resolves outside the package's cache folder.
        if (!isInsideFolder(downloadDir, cachedFile))
            return;
        DownloadTask downloadTask = new DownloadTask(context, url, builder.toString());
        // A file not yet on disk is fetched by DownloadTask, which closes the activity when done;
        // an existing file is handed to checkPDFApp and the activity closes at once.
        if (!cachedFile.exists()) {
            try {
                downloadTask.execute(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (cachedFile.exists()) {
            downloadTask.checkPDFApp(cachedFile);
            finish();
        }
    };

    /**
     * Compares canonical paths, which resolve ".." segments and links, and appends a separator to
     * the base so "/cache/app2/x" does not count as inside "/cache/app"; a resolution failure
     * returns false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for reader and token state broadcasts while started; onStop unregisters the same
        // receiver.
        IntentFilter states = new IntentFilter(PKardSDK.ACTION_PKARD_READER_STATE);
        states.addAction(PKardSDK.ACTION_PKARD_TOKEN_STATE);
        registerReceiver(statusReceiver, states);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The second package is checked only when the first is absent; if neither is installed the
        // exception branch hides the WebView and shows the missing-reader layout.
        boolean subRosaBasicInstalled = false;
        try {
            getPackageManager().getPackageInfo("com.fendabex.pkard.subrosa.basic", PackageManager.GET_ACTIVITIES);
            subRosaBasicInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (!subRosaBasicInstalled) {
                getPackageManager().getPackageInfo("com.fendabex.pkard.service", PackageManager.GET_ACTIVITIES);
            }
            webview.setVisibility(View.VISIBLE);
            layout_missing_cac.setVisibility(View.GONE);
            // The connection hint is shown for five seconds, and only once per process.
            if (!snackBarShown) {
                Snackbar snackbar = Snackbar.make(webview, "Please ensure that your CAC card and reader have been connected to this device", Snackbar.LENGTH_LONG);
                snackbar.setDuration(5000);
                snackbar.show();
                snackBarShown = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            webview.setVisibility(View.GONE);
            layout_missing_cac.setVisibility(View.VISIBLE);
            // The progress bar is hidden too, since the WebView may have left it showing mid-load.
            progressBar.setVisibility(View.GONE);
        }
    }

    /*
     * Receives PKard SDK reader and token state broadcasts
     * */
    public class StatusChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reader state changes are only logged; token state changes may refresh the
            // identities.
            if (intent.getAction().equals(PKardSDK.ACTION_PKARD_READER_STATE))
                Timber.tag(TAG).i("reader state chagned");
            else if (intent.getAction().equals(PKardSDK.ACTION_PKARD_TOKEN_STATE))
                handleTokenStateChange(intent);
            else
                Timber.tag(TAG).e("received bogus intent, ignoring");
        }
    }

    /**
     * Set while GetIdentitiesTask runs, so the three triggers below do not start a second task
     * over the first.
     */
    private boolean gettingIdentities = false;
    private boolean pkardConnected;

    /*
     * Collects the aliases of the PKard client key store as the identities offered
     * for client certificate authentication
     * */
    private class GetIdentitiesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg) {
            gettingIdentities = true;
            try {
                // Object aliases from the SDK are only logged; the identities come from the key
                // store aliases.
                String[] objects = sdk.getObjectAliases(-1);
                if (objects != null)
                    for (String s : objects) {
                        Timber.d("found %s", s);
                    }
                Enumeration<String> aliases = mKeyStore.aliases();
                // The list is cleared before refilling, so removed aliases disappear, and an empty
                // store leaves it empty.
                identities.clear();
                if (!aliases.hasMoreElements()) {
                    Timber.d("client key store has NO aliases");
                } else {
                    // iterate over each alias
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        identities.add(alias);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reloading only when aliases were found makes a certificate request that was ignored
            // earlier come back with a list to offer.
            gettingIdentities = false;
            if (webview != null && identities.size() > 0) {
                webview.loadUrl(webUrl);
            }
        }
    }

    private void handleTokenStateChange(Intent intent) {
        int state = intent.getIntExtra(PKardSDK.EXTRA_TOKEN_STATE, -1);
        // Only states 4 and 0 refresh the identities; any other value, including the -1 default
        // when the extra is absent, is only logged.
        if (state == 4 || state == 0) {
            Timber.tag(TAG).i("Token changed: check updated identities");
            if (!gettingIdentities && pkardConnected)
                new GetIdentitiesTask().execute();
        } else {
            Timber.tag(TAG).i("intermediate state change");
        }
    }

    @Override
    public void onPKardConnected() {
        synchronized (this) {
            // The flag gates every identity refresh, so no task starts before the SDK reports a
            // connection.
            pkardConnected = true;
        }
        Timber.d("onPKardConnected()");
        if (!gettingIdentities && pkardConnected)
            new GetIdentitiesTask().execute();
    }

    @Override
    public void onPKardDisconnected() {
        synchronized (this) {
            pkardConnected = false;
        }
        Timber.d("onPKardDisconnected()");
        // Only flags the disconnect and notifies; the identities list and any cached key are kept.
        Toast.makeText(this, "PKard Disconnected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onKeyStorageChanged(boolean added, String alias) {
        Timber.d("onKeyStorageChanged " + alias + (added ? " added" : " removed"));
        // Only additions refresh the list; a removed alias stays offered until another refresh
        // runs.
        if (!gettingIdentities && pkardConnected && added)
            new GetIdentitiesTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("onStop");
        // Must match the registration in onStart; the receiver is registered again on the next
        // start.
        unregisterReceiver(statusReceiver);
        // The SDK instance is released on a background thread, away from the main thread.
        new CleanupAsync().execute();
    }

    /**
     * Static, so the task holds no reference to the activity while it runs.
     */
    private static class CleanupAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... ignored) {
            try {
                PKardSDK.finishedWithInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    class DownloadTask extends DownloadPdfTask {
        String filePath = "";

        public DownloadTask(Activity activity, String link, String filePath) {
            super(activity, link, filePath);
            this.filePath = filePath;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The activity closes after the download task ends, whatever its result.
            super.onPostExecute(result);
            PkardWebViewActivity.this.finish();
        }
    }
}
