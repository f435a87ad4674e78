/*
 * Links the WebView's file inputs to native pickers and holds the single callback the page is
 * waiting on until a result or cancellation arrives. onShowFileChooser stores that callback,
 * records whether several files may be chosen and bumps a generation counter. It then asks the
 * host to launch the camera, an image chooser or a document picker. The host answers later through
 * deliverSelection, deliverSelections or cancelPendingSelection, each of which clears the field
 * before invoking the callback, so every request is answered once. Page console messages are also
 * forwarded to the log.
 */
package com.fenrifen.dinneranddarts.web;

import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Locale;

public final class B2WebChromeClient extends WebChromeClient {
    private static final String TAG = "FenriFen";

    public interface FileChooserHost {
        void launchImageChooser();
        void launchCameraCapture();
        void launchPhotoPicker();
        void launchDocumentPicker(String[] acceptedTypes);
    }

    private final FileChooserHost host;
    private ValueCallback<Uri[]> pendingCallback;
    private long selectionGeneration;
    private boolean multipleSelection;

    public B2WebChromeClient(FileChooserHost host) {
        this.host = host;
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams params
    ) {
        // While one request is still open, a new one is answered at once with null and the first
        // stays pending.
        if (pendingCallback != null) {
            filePathCallback.onReceiveValue(null);
            return true;
        }
        pendingCallback = filePathCallback;
        multipleSelection = params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        // A host can note selectionGeneration at launch and later call
        // hasPendingSelection(generation), so a result from an older chooser is not handed to a
        // newer request.
        selectionGeneration++;

        try {
            if (acceptsImages(params)) {
                if (params != null && params.isCaptureEnabled()) {
                    host.launchCameraCapture();
                } else {
                    host.launchImageChooser();
                }
            } else {
                String[] types = params == null ? null : params.getAcceptTypes();
                host.launchDocumentPicker(
                    types == null || types.length == 0 ? new String[] { "*/*" } : types
                );
            }
            return true;
        } catch (Exception error) {
            Log.e(TAG, "File chooser launch failed", error);
            cancelPendingSelection();
            return true;
        }
    }

    private boolean acceptsImages(FileChooserParams params) {
        if (params == null) return false;
        String[] types = params.getAcceptTypes();
        if (types == null) return false;
        for (String type : types) {
            if (type != null && type.toLowerCase(Locale.ROOT).contains("image")) return true;
        }
        return false;
    }

    public boolean allowsMultipleSelection() {
        return multipleSelection;
    }

    public boolean hasPendingSelection() {
        return pendingCallback != null;
    }

    public long selectionGeneration() {
        return selectionGeneration;
    }

    public boolean hasPendingSelection(long generation) {
        return pendingCallback != null && selectionGeneration == generation;
    }

    public void deliverSelection(Uri uri) {
        deliverSelections(uri == null ? null : new Uri[] { uri });
    }

    /**
     * An empty or null array becomes null, which WebView treats as cancellation. The field is
     * cleared first, so a chooser request made from inside the callback is accepted.
     */
    public void deliverSelections(Uri[] uris) {
        ValueCallback<Uri[]> callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) callback.onReceiveValue(uris == null || uris.length == 0 ? null : uris);
    }

    public void cancelPendingSelection() {
        ValueCallback<Uri[]> callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) callback.onReceiveValue(null);
    }

    /**
     * Logs level, source, line and text at debug, then keeps the default handling.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d(
            TAG,
            "JS " + message.messageLevel() + " " + message.sourceId() + ":" + message.lineNumber()
                + " " + message.message()
        );
        return super.onConsoleMessage(message);
    }
}
