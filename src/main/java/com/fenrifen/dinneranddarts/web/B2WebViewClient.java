/*
 * Keeps local file and about pages inside the WebView, hands web links to other apps, and reports
 * page lifecycle, load errors and renderer loss to the log and to a host. After every finished
 * page it tags the document root with two CSS classes. When the bundled index page finishes, or
 * when the renderer dies, it calls back into the host.
 */
package com.fenrifen.dinneranddarts.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class B2WebViewClient extends WebViewClient {
    private static final String TAG = "FenriFen";

    public interface RendererRecoveryHost {
        void onRendererProcessGone(WebView view, RenderProcessGoneDetail detail);
        void onScorerPageFinished(WebView view);
    }

    private final Context context;
    private final RendererRecoveryHost recoveryHost;

    public B2WebViewClient(Context context, RendererRecoveryHost recoveryHost) {
        this.context = context;
        this.recoveryHost = recoveryHost;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("file".equalsIgnoreCase(uri.getScheme()) || "about".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
                // Ignore unavailable handlers.
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "WebView page start: " + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "WebView page finish: " + url);
        super.onPageFinished(view, url);
        // The classes are added after every finished page, including reloads, and the script
        // result is ignored.
        view.evaluateJavascript(
            "document.documentElement.classList.add('b2-native-project','android-webview');",
            null
        );
        // Only the exact asset URL triggers the host, so the same page with a query or fragment
        // would not.
        if ("file:///android_asset/index.html".equals(url)) recoveryHost.onScorerPageFinished(view);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A null request is logged as a subresource error and a null error as "unknown".
        boolean mainFrame = request != null && request.isForMainFrame();
        String message = error == null ? "unknown" : error.getErrorCode() + " " + error.getDescription();
        Log.e(TAG, (mainFrame ? "MAIN-FRAME" : "SUBRESOURCE") + " WebView error: " + message);
        super.onReceivedError(view, request, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e(
            TAG,
            "WebView renderer gone: didCrash=" + detail.didCrash()
                + " priorityAtExit=" + detail.rendererPriorityAtExit()
        );
        recoveryHost.onRendererProcessGone(view, detail);
        return true;
    }
}
