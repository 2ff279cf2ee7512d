/*
 * Shows one URL in a WebView, with a close button, back-key navigation through the page history
 * and a modal progress dialog while each page loads. Callers build the launch intent with
 * makeIntent, and onCreate reads the URL and the JavaScript flag back from its extras, configures
 * the view and loads the page. The inner client shows the dialog when a page starts and hides it
 * when the page finishes, copying the page title into the activity title. It also decides per link
 * whether to load it in place or hand it to PDFTools. Timeout, kill and login handling come from
 * the base activity.
 */
package com.taldavo.android.member.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PDFTools;

/**
 * Open a web page in a web view activity.
 */

public class WebViewActivity extends BaseApplicationFragmentActivity {

    /**
     * Extra keys shared by makeIntent and onCreate; changing a value on one side only breaks the
     * hand-off.
     */
    public static final String WEBVIEW_URL = "URL";

    public static final String ENABLE_JAVA_SCRIPT = "enableJavaScript";

    private static final String LOG_TAG = WebViewActivity.class.getName();

    /**
     * Compared with the extension that MimeTypeMap extracts from a link URL, which has no leading
     * dot.
     */
    private static final String PDF_FILE_TYPE = "pdf";
    private static final String GOOGLE_DOCS_URL = "http://drive.google.com/viewerng/viewer";


    /**
     * Created in onCreate and used by the client callbacks and onDestroy, so those rely on
     * onCreate having run.
     */
    private ProgressDialog pDialog;

    private WebView webView;

    /**
     * Create an intent with component name
     *
     * @param context          Context of the starting activity
     * @param url              The url to display
     * @param enableJavaScript Whether JavaScript is enabled in the web view
     * @return The intent.
     */
    public static Intent makeIntent(final Context context, final String url, boolean enableJavaScript) {
        // onCreate falls back to JavaScript off if the boolean extra is missing, for example in an
        // intent built without this method.
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WEBVIEW_URL, url);
        intent.putExtra(ENABLE_JAVA_SCRIPT, enableJavaScript);
        return intent;
    }

    /**
     * Standard onCreate() method for the Activity
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The support action bar can be absent depending on the theme, hence the null check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.webview);


        final Button button = (Button) findViewById(R.id.closeBtn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }

        });

        // Get the URL to display
        final String url = getIntent().getStringExtra(WEBVIEW_URL);

        // Enable Java Script ?
        final boolean enableJavascript = getIntent().getBooleanExtra(ENABLE_JAVA_SCRIPT, false);

        webView = (WebView) findViewById(R.id.webview);

		/* Show loading progress */
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("");
        pDialog.setMessage("Loading...");
        pDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss it while a page loads; only onPageFinished or
        // onDestroy dismisses it.
        pDialog.setCancelable(false);

        webView.setWebViewClient(new MyWebViewClient());
        // The initial scale is a percentage, so 100 starts at full size; the wide viewport with
        // overview mode fits wide pages, and zoom controls allow enlarging them.
        webView.setInitialScale(100);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Keeps the view at least 80 percent of the visible window height, as computed by
        // getMinimumHeight.
        webView.setMinimumHeight(getMinimumHeight());
        webView.getSettings().setJavaScriptEnabled(enableJavascript);

        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped and any open dialog is dismissed before super.onDestroy, so the
        // dialog is not left attached to a destroyed window.
        webView.stopLoading();
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            pDialog.show();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            pDialog.dismiss();
            setTitle(view.getTitle());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            LogUtil.d(LOG_TAG, "shouldOverrideUrlLoading(API24) Called");

            // Routes the same way as the string overload below: a link whose extension is pdf goes
            // to handlePDFLink, and anything else returns false so the WebView loads it itself.
            final Uri uri = request.getUrl();

            boolean returnval;
            final String fileType = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (PDF_FILE_TYPE.equals(fileType)) {
                returnval = handlePDFLink(view, uri);
            } else {
                returnval = handleFileLink(view, uri);
            }
            LogUtil.d(LOG_TAG, "shouldOverrideUrlLoading returning" + returnval);
            return returnval;

        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            LogUtil.d(LOG_TAG, "shouldOverrideUrlLoading Called");

            boolean returnval;
            final String fileType = MimeTypeMap.getFileExtensionFromUrl(url);
            if (PDF_FILE_TYPE.equals(fileType)) {
                returnval = handlePDFLink(view, Uri.parse(url));
            } else {
                returnval = handleFileLink(view, Uri.parse(url));
            }

            LogUtil.d(LOG_TAG, "shouldOverrideUrlLoading returning" + returnval);
            return returnval;
        }

        private boolean handlePDFLink(final WebView view, final Uri uri) {
            LogUtil.d(LOG_TAG, "handlePDFLink " + uri.toString());
            // Returning true tells the WebView not to load the link, since PDFTools takes it over
            // instead.
            PDFTools.downloadAndOpenPDF(WebViewActivity.this, uri.toString());
            return true;
        }

        private boolean handleFileLink(final WebView view, final Uri uri) {
            LogUtil.d(LOG_TAG, "handleFileLink " + uri.toString());
            // false lets the WebView load the link itself.
            return false;
        }
    }

    private int getMinimumHeight() {
        final Rect displayRectangle = new Rect();
        final Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // A visible frame 1920 px high gives Math.round(1536.0) = 1536.
        return Math.round(displayRectangle.height() * 0.8f);
    }

    @Override
    public boolean onKeyDown(final int keyCoder, final KeyEvent event) {
        // Back first walks back through the page history; only when there is none does the key
        // fall through to the default handling, which closes the activity.
        if ((keyCoder == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCoder, event);
    }
}
