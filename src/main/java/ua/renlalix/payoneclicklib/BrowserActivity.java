/*
 * Shows a payment page in a WebView and reports its outcome through a local broadcast. The
 * launching intent supplies the page URL and the broadcast action. When the page navigates to a
 * "paypb" URL, the status is read from its host, the matching BrowsStatus constant adds any error
 * text to the shared intent, the intent is broadcast with that constant under "enum", and the
 * activity finishes. The back button broadcasts onBackPressed the same way. BrowsStatus also maps
 * each status to methods of Pay.PaymentCallBack and Pay.AddCardCallBack.
 */
package ua.renlalix.payoneclicklib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

public final class BrowserActivity extends Activity {
    private String mBroadCastAction;
    private WebView mWebView;
    /**
     * One intent is reused for every broadcast, so extras set by processResponse stay on it.
     */
    private Intent mIntent;

    @Override
    public void onBackPressed() {
        // Enums are Serializable, so the constant travels as a serializable extra under "enum".
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent.putExtra("enum", BrowsStatus.onBackPressed));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        // Receivers must register for this action to get the result.
        mBroadCastAction = getIntent().getStringExtra("broad_cast_action");
        mIntent = new Intent(mBroadCastAction);
        mWebView.loadUrl(getIntent().getStringExtra("url"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                final Uri url_uri = Uri.parse(url);

                // Only URLs with the "paypb" scheme are handled; all others load normally.
                if (URLEncoder.encode(url_uri.getScheme()).equals("paypb")) {

                    // The status runs to the next "&", or to the end when it is the last parameter.
                    final String host = url_uri.getHost();
                    final int from = host.indexOf("status=") + "status=".length();
                    final int to = host.indexOf("&", from);
                    final String bStatus = host.substring(from, to < 0 ? host.length() : to);

                    // An unknown status makes valueOf throw IllegalArgumentException. For host
                    // "status=error&description=Declined&trans=5" the status is "error".
                    BrowsStatus.valueOf(bStatus).processResponse(url_uri, mIntent);

                    LocalBroadcastManager.getInstance(BrowserActivity.this).sendBroadcast(mIntent.putExtra("enum", BrowsStatus.valueOf(bStatus)));

                    finish();
                }
                // Returning false lets the WebView keep loading every URL, including handled
                // "paypb" ones.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Toggles the title bar spinner while a page loads.
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressBarIndeterminateVisibility(false);
                setTitle(mWebView.getTitle());
            }
        });
    }

    /**
     * Each constant maps a page status to callback calls and to extras added to the broadcast
     * intent; error and send call no callbacks.
     */
    protected static enum BrowsStatus {

        success {

            protected void process(Pay.PaymentCallBack callBack) {
                callBack.onPaymentSuccess();
            }

            protected void process(Pay.AddCardCallBack callBack) {
                callBack.onAddCardSuccess();
            }

            protected void processResponse(Uri uri, Intent intent) {

            }
        },
        error {

            protected void process(Pay.PaymentCallBack callBack) {
            }

            protected void process(Pay.AddCardCallBack callBack) {
            }

            protected void processResponse(Uri uri, Intent intent) {
                final String delim = "&description=";
                String message;
                try {
                    // Takes the text between "&description=" and "&trans": for host
                    // "status=error&description=Declined&trans=5" this gives "Declined".
                    message = uri.getHost().substring(uri.getHost().indexOf(delim) + delim.length(),
                            uri.getHost().indexOf("&trans"));

                } catch (Exception e) {
                    // Reached when "&trans" is absent, since indexOf then returns -1 and substring
                    // throws; "&error" is tried as the end marker instead.
                    message = uri.getHost().substring(uri.getHost().indexOf(delim) + delim.length(),
                            uri.getHost().indexOf("&error"));
                }

                intent.putExtra("error", message);
            }
        },
        send {

            protected void process(Pay.PaymentCallBack callBack) {
            }

            protected void process(Pay.AddCardCallBack callBack) {

            }

            protected void processResponse(Uri uri, Intent intent) {

                final String delim = "dt_reason_code=";
                String message = null;

                try {
                    // Text between "dt_reason_code=" and "&dt_response_code".
                    message = uri.getHost().substring(uri.getHost().indexOf(delim) + delim.length(),
                            uri.getHost().indexOf("&dt_response_code"));
                } catch (Exception e) {
                }

                // If either marker is missing the parse fails and the "error" extra is null.
                intent.putExtra("error", message);
            }
        },
        failed {

            protected void process(Pay.PaymentCallBack callBack) {
                callBack.onPaymentFailed();
            }

            protected void process(Pay.AddCardCallBack callBack) {
                callBack.onAddCardFailed();
            }

            protected void processResponse(Uri uri, Intent intent) {

            }
        },
        onBackPressed {

            protected void process(Pay.PaymentCallBack callBack) {
                callBack.onBackPressed();
            }

            protected void process(Pay.AddCardCallBack callBack) {
                callBack.onBackPressed();
            }

            protected void processResponse(Uri uri, Intent intent) {

            }
        };

        /**
         * Overloads are chosen by the static type of the callback argument.
         */
        abstract protected void process(Pay.PaymentCallBack callBack);

        abstract protected void process(Pay.AddCardCallBack callBack);

        abstract protected void processResponse(Uri uri, Intent intent);
    }
}
