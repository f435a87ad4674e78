/*
 * Hosts the app's single WebView page, loaded from bundled assets, and connects it to native
 * Android features: a JavaScript bridge object, photo and document pickers, camera capture, QR
 * registration scanning, JSON file export, update checks and theme handling. The page reaches
 * native code through the B2Native interface, which is built with this activity as its
 * NativeActions. Native results flow back through evaluateJavascript calls and DOM events. Each
 * external picker launch records which chrome client and selection generation started it, so late
 * results are dropped. If WebView setup fails, the scoring runtime never comes up, or the renderer
 * dies, the WebView is destroyed and a recovery panel replaces it.
 */
package com.fenrifen.dinneranddarts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenrifen.dinneranddarts.data.NativeStore;
import com.fenrifen.dinneranddarts.provider.CameraFileProvider;
import com.fenrifen.dinneranddarts.sync.ConnectivityMonitor;
import com.fenrifen.dinneranddarts.web.B2WebChromeClient;
import com.fenrifen.dinneranddarts.web.B2WebViewClient;
import com.fenrifen.dinneranddarts.web.NativeBridge;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as file-chooser host, renderer-recovery host and bridge action target, so the web clients
 * and the bridge all call back into this activity.
 */
public final class MainActivity extends ComponentActivity
        implements B2WebChromeClient.FileChooserHost,
        B2WebViewClient.RendererRecoveryHost,
        NativeBridge.NativeActions {
    private static final String TAG = "FenriFen";
    private static final String START_URL = "file:///android_asset/index.html";
    private static final String PREF_WEBVIEW_STATE = "b2-webview-state";
    private static final String PREF_WEBVIEW_VERSION = "lastVersion";
    /**
     * Bundle key for the camera output URI. It is kept across activity recreation so that a
     * capture result arriving in a new instance still finds its file.
     */
    private static final String STATE_PENDING_CAMERA_URI = "b2.pendingCameraUri";

    private WebView webView;
    private FrameLayout root;
    private B2WebChromeClient chromeClient;
    private ConnectivityMonitor connectivity;
    private NativeStore nativeStore;
    private AlertDialog imageChooserDialog;

    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;
    private ActivityResultLauncher<String[]> documentPickerLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * Each owner field records the chrome client that started a launch, and each generation
     * records that client's selection generation at that moment. A result callback clears its
     * owner. It accepts the result only if that client is still current and still pending for the
     * same generation.
     */
    private B2WebChromeClient photoPickerOwner;
    private B2WebChromeClient documentPickerOwner;
    private B2WebChromeClient cameraOwner;
    private B2WebChromeClient cameraPermissionOwner;
    private long photoPickerGeneration;
    private long documentPickerGeneration;
    private long cameraGeneration;
    private long cameraPermissionGeneration;
    private ActivityResultLauncher<ScanOptions> registrationScanner;
    /**
     * Guarded by the activity's monitor. It is set when a link arrives and cleared once the page
     * accepts the link or takes it.
     */
    private String pendingRegistrationLink;
    private Uri pendingCameraUri;
    /**
     * Single thread, so JSON writes run one after another off the UI thread.
     */
    private final ExecutorService exportWorker = Executors.newSingleThreadExecutor();
    private ActivityResultLauncher<String> jsonExportLauncher;
    private String pendingJsonExport;
    /**
     * True while a write runs on exportWorker. Together with pendingJsonExport, it blocks a second
     * export from starting.
     */
    private boolean exportingJson;
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
    private AlertDialog updateDialog;
    /**
     * Set once a check passes the safety test and cleared on the UI thread when the fetch ends, so
     * only one check runs at a time.
     */
    private boolean updateChecking;
    /**
     * Tracks resumed state; update prompts and toasts appear only while it is true.
     */
    private boolean updateResumed;
    private OnBackPressedCallback appBackCallback;

    /**
     * Runs action only while the activity is resumed and alive and the page reports it can
     * install. The page's answer comes back as JSON text, so the Boolean(...) wrapper yields
     * exactly "true" or "false"; a missing B2AppUpdates object gives "false". The lifecycle test
     * repeats in the callback because the answer arrives later. A manual check that the page
     * refuses gets a toast, while an automatic one stays silent.
     */
    private void whenUpdateSafe(boolean manual, boolean zh, Runnable action) {
        if (isFinishing() || isDestroyed() || !updateResumed || webView == null) return;
        webView.evaluateJavascript(
                "Boolean(window.B2AppUpdates && window.B2AppUpdates.canInstall())",
                value -> {
                    if (!updateResumed || isFinishing() || isDestroyed()) return;
                    if ("true".equals(value)) {
                        action.run();
                    } else if (manual) {
                        Toast.makeText(this, zh
                                        ? "请先完成当前比赛，再检查更新。"
                                        : "Finish the current game before checking for updates.",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override public void checkForUpdates(boolean manual, String language) {
        // Example: "zh-CN" selects the Chinese texts; null, "en" or anything else selects English.
        final boolean zh = language != null && language.startsWith("zh");
        runOnUiThread(() -> {
            // Skips when a check is already running or a result dialog is showing, so repeated
            // requests never stack dialogs.
            if (updateChecking || updateDialog != null && updateDialog.isShowing()) return;
            whenUpdateSafe(manual, zh, () -> {
                updateChecking = true;
                if (manual) {
                    Toast.makeText(this, zh ? "正在检查更新…" : "Checking for updates…",
                            Toast.LENGTH_SHORT).show();
                }
                // The fetch runs on updateWorker, off the UI thread; every state change happens
                // back on the UI thread.
                updateWorker.execute(() -> {
                    try {
                        UpdateRelease release = UpdateRelease.fetch(zh ? "zh" : "en");
                        runOnUiThread(() -> {
                            updateChecking = false;
                            // The safety test runs again after the fetch, because a game may have
                            // started or the activity paused while it was running.
                            whenUpdateSafe(manual, zh, () -> {
                                // A release whose code is at or below 60718 counts as not newer,
                                // and only a manual check reports that.
                                if (release.code <= 60718L) {
                                    if (manual) Toast.makeText(this, zh ? "已是最新版本。"
                                            : "You have the latest version.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                updateDialog = new AlertDialog.Builder(this)
                                        .setTitle((zh ? "B2 更新：" : "B2 update: ") + release.version)
                                        .setMessage(release.notes
                                                + (zh ? "\n\n您保存的比赛和设置会保留。"
                                                : "\n\nYour saved games and settings will be kept."))
                                        .setNegativeButton(zh ? "稍后" : "Later", null)
                                        .setPositiveButton(zh ? "查看更新" : "View update",
                                                (dialog, which) -> whenUpdateSafe(true, zh,
                                                        () -> startActivity(new Intent(this,
                                                                UpdateActivity.class)
                                                                .putExtra("release", release.json)
                                                                .putExtra("language", zh ? "zh" : "en"))))
                                        .create();
                                updateDialog.show();
                            });
                        });
                    } catch (Exception error) {
                        // Any fetch failure just resets the flag. Only a manual check made while
                        // resumed shows the failure toast.
                        runOnUiThread(() -> {
                            updateChecking = false;
                            if (manual && updateResumed && !isFinishing()) {
                                Toast.makeText(this, zh
                                                ? "暂时无法检查更新，请稍后重试。"
                                                : "Could not check for updates. Try again when connected.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            });
        });
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Log.i(TAG, "Activity create savedState=" + (savedState != null));
        // The camera URI is restored first, so a capture result delivered to this new instance can
        // still be matched to its file.
        if (savedState != null) {
            String uri = savedState.getString(STATE_PENDING_CAMERA_URI);
            if (uri != null && !uri.isEmpty()) pendingCameraUri = Uri.parse(uri);
        }
        // Result launchers are registered unconditionally in onCreate, because AndroidX rejects
        // registration once the activity has started.
        registerRegistrationScanner();
        // webView is still null at this point, so a link in the launching intent only stays
        // pending until the page pulls it through takeRegistrationLink.
        if (getIntent().getData() != null) {
            deliverRegistrationLink(getIntent().getData().toString());
        }
        registerLaunchers();
        root = new FrameLayout(this);
        root.setBackgroundColor(themeBackground());
        setContentView(root);
        configureSystemBars();

        // The store must exist before the WebView, because the bridge built in initializeWebView
        // takes it.
        nativeStore = new NativeStore(getApplicationContext());
        // Saved page state is passed on only when the app version matches the last run.
        createWebView(webViewStateForCurrentVersion(savedState));
        configureBackNavigation();
    }

    private void registerRegistrationScanner() {
        registrationScanner = registerForActivityResult(
                new ScanContract(),
                result -> {
                    // A cancelled scan yields null contents and is ignored; decoded QR text is
                    // handled like an incoming link.
                    if (result.getContents() != null) {
                        deliverRegistrationLink(result.getContents());
                    }
                });
    }

    @Override
    public void scanRegistrationCode() {
        // The launch is posted to the UI thread. Only QR codes are decoded, using the given
        // capture activity, and rotation is allowed.
        runOnUiThread(() -> {
            ScanOptions options = new ScanOptions();
            options.setDesiredBarcodeFormats("QR_CODE");
            options.setPrompt("Scan a B2 board or player registration QR");
            options.setBeepEnabled(false);
            options.setCaptureActivity(RegistrationCaptureActivity.class);
            options.setOrientationLocked(false);
            registrationScanner.launch(options);
        });
    }

    @Override
    public synchronized String takeRegistrationLink() {
        String link = pendingRegistrationLink;
        pendingRegistrationLink = null;
        return link == null ? "" : link;
    }

    private void deliverRegistrationLink(String link) {
        // Null links and links longer than 1024 characters are dropped before anything is stored.
        if (link == null || link.length() > 1024) {
            return;
        }
        // The link is stored first so it survives if the page isn't ready yet; the page can then
        // collect it with takeRegistrationLink.
        synchronized (this) {
            pendingRegistrationLink = link;
        }
        runOnUiThread(() -> {
            WebView activeWebView = webView;
            if (activeWebView == null) {
                return;
            }
            // JSONObject.quote turns the link into an escaped JavaScript string literal, so quotes
            // or backslashes in it can't break the script.
            String literal = JSONObject.quote(link);
            // The script returns false when the registration object is missing or the document is
            // still loading. Otherwise it hands the link over, falls back to join() if receive
            // rejects, and returns true.
            String script =
                    "(function(){if(!window.B2Registration || document.readyState==='loading')" +
                    "return false;Promise.resolve(window.B2Registration.receive(" + literal + "))" +
                    ".catch(function(){window.B2Registration.join()});return true})()";
            activeWebView.evaluateJavascript(script, result -> {
                // On true, the pending copy is cleared only if it still equals this link, so a
                // newer link stored in the meantime is kept.
                if ("true".equals(result)) {
                    synchronized (MainActivity.this) {
                        if (link.equals(pendingRegistrationLink)) {
                            pendingRegistrationLink = null;
                        }
                    }
                }
            });
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent. Its data is delivered
        // like a launch link.
        setIntent(intent);
        if (intent.getData() != null) {
            deliverRegistrationLink(intent.getData().toString());
        }
    }

    /**
     * Each picker callback reads and clears its owner first. It then ignores the result unless
     * that owner is the current chromeClient and is still pending for the stored generation.
     */
    private void registerLaunchers() {
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // The owner is cleared before capturePhoto runs, because canLaunchPicker would
                    // otherwise still see it set and cancel the selection. A grant goes on to
                    // capture, and a denial cancels the pending selection.
                    B2WebChromeClient expected = cameraPermissionOwner;
                    cameraPermissionOwner = null;
                    if (expected == null || expected != chromeClient
                            || !expected.hasPendingSelection(cameraPermissionGeneration)) return;
                    if (granted) capturePhoto(); else expected.cancelPendingSelection();
                });
        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    B2WebChromeClient expected = photoPickerOwner;
                    photoPickerOwner = null;
                    if (expected == null || expected != chromeClient
                            || !expected.hasPendingSelection(photoPickerGeneration)) return;
                    expected.deliverSelection(uri);
                });
        documentPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    B2WebChromeClient expected = documentPickerOwner;
                    documentPickerOwner = null;
                    if (expected == null || expected != chromeClient
                            || !expected.hasPendingSelection(documentPickerGeneration)) return;
                    expected.deliverSelection(uri);
                });
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any result other than RESULT_OK means no photo, so the placeholder file
                    // created for the camera is deleted.
                    Uri selected = result.getResultCode() == RESULT_OK ? pendingCameraUri : null;
                    if (selected == null && pendingCameraUri != null) {
                        try { getContentResolver().delete(pendingCameraUri, null, null); }
                        catch (Exception ignored) {}
                    }
                    B2WebChromeClient expected = cameraOwner;
                    cameraOwner = null;
                    // When the requester is stale but a photo was taken, the file is deleted
                    // instead of delivered, so no orphaned capture remains.
                    if (expected != null && expected == chromeClient
                            && expected.hasPendingSelection(cameraGeneration)) {
                        expected.deliverSelection(selected);
                    } else if (selected != null) {
                        try { getContentResolver().delete(selected, null, null); }
                        catch (Exception ignored) {}
                    }
                    // Cleared in every case, so the next capture starts without a leftover URI.
                    pendingCameraUri = null;
                });
        // The user picks the destination; writePendingJson receives its URI, or null on cancel.
        jsonExportLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("application/json"),
                this::writePendingJson);
    }

    /**
     * The stored version is overwritten on every start. Example: on first install the lookup gives
     * "", so sameVersion is false and null is returned; the page then loads fresh from START_URL
     * even if a bundle exists. Once "7.0.120" has been written, a later restore uses the saved
     * bundle as is.
     */
    private Bundle webViewStateForCurrentVersion(Bundle savedState) {
        android.content.SharedPreferences prefs =
                getSharedPreferences(PREF_WEBVIEW_STATE, MODE_PRIVATE);
        boolean sameVersion = "7.0.120".equals(
                prefs.getString(PREF_WEBVIEW_VERSION, ""));
        prefs.edit().putString(PREF_WEBVIEW_VERSION, "7.0.120").apply();
        if (savedState != null && !sameVersion) {
            Log.i(TAG, "Ignoring restored WebView page/zoom state after app update");
        }
        return sameVersion ? savedState : null;
    }

    private void createWebView(Bundle savedState) {
        // A RuntimeException or LinkageError thrown while building the WebView is caught and
        // recorded under stage webview_initialization with the error class name. The recovery
        // panel then replaces the WebView instead of the activity crashing.
        try {
            initializeWebView(savedState);
        } catch (RuntimeException | LinkageError failure) {
            recordStartupFailure("webview_initialization",
                    failure.getClass().getSimpleName());
            showStartupRecovery();
        }
    }

    private void initializeWebView(Bundle savedState) {
        WebView configuredWebView = new WebView(this);
        // The field is set before setup continues, so showStartupRecovery can find and destroy a
        // half-built WebView if a later step throws.
        webView = configuredWebView;
        configuredWebView.setBackgroundColor(themeBackground());
        // Clears whatever root held, such as the recovery panel when restarting.
        root.removeAllViews();
        root.addView(configuredWebView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        applySystemBarInsets(configuredWebView);
        configureWebView(configuredWebView);

        // Any previous monitor is stopped so that only the one for this WebView reports. Its
        // callback sends a not-resumed network event.
        if (connectivity != null) connectivity.stop();
        connectivity = new ConnectivityMonitor(getApplicationContext());
        connectivity.start(() -> notifyNetworkState(false));
        // The interface is added before loadUrl, so B2Native exists when the page's scripts run.
        configuredWebView.addJavascriptInterface(
                new NativeBridge(nativeStore, connectivity, this), "B2Native");

        // chromeClient always refers to the live WebView's client, and picker callbacks compare
        // their owner against it.
        chromeClient = new B2WebChromeClient(this);
        configuredWebView.setWebChromeClient(chromeClient);
        configuredWebView.setWebViewClient(new B2WebViewClient(this, this));

        // restoreState returns null when the bundle can't be restored; in that case, or with no
        // bundle, the start page loads.
        if (savedState == null || configuredWebView.restoreState(savedState) == null) {
            configuredWebView.loadUrl(START_URL);
        }
    }

    @Override
    public void onScorerPageFinished(WebView page) {
        // Ignored for a replaced or destroyed WebView. The same test repeats after the delay and
        // in the result callback, because each runs later.
        if (page != webView || isFinishing() || isDestroyed()) return;
        // After 2000 ms, the probe checks whether the scoring runtime exposes getState or a
        // recovery element is on the page.
        page.postDelayed(() -> {
            if (page != webView || isFinishing() || isDestroyed()) return;
            String probe = "(function(){" +
                    "if(typeof window.B2M22Runtime==='object'&&typeof " +
                    "window.B2M22Runtime.getState==='function')return 'ready';" +
                    "if(document.querySelector('#b2-storage-recovery,#b2-roster-boot-recovery'))return 'recovery';" +
                    "return 'failed'})()";
            page.evaluateJavascript(probe, value -> {
                if (page != webView || isFinishing() || isDestroyed()) return;
                // evaluateJavascript returns JSON-encoded results, so a JavaScript string arrives
                // with its quotes, hence the quoted literals. A recovery screen is left alone;
                // anything else, including null from a script error, counts as a startup failure.
                if ("\"recovery\"".equals(value)) {
                    Log.w(TAG, "Scorer startup waiting for saved-data recovery");
                    return;
                }
                if (!"\"ready\"".equals(value)) {
                    recordStartupFailure("scoring_runtime", "runtime_not_ready");
                    showStartupRecovery();
                }
            });
        }, 2000L);
    }

    private void recordStartupFailure(String stage, String kind) {
        // Only the latest failure is kept. Each call overwrites the time, stage and kind that
        // exportDiagnostics later reads.
        getSharedPreferences("b2-diagnostics", MODE_PRIVATE).edit()
                .putLong("startupFailureAt", System.currentTimeMillis())
                .putString("startupFailureStage", stage)
                .putString("startupFailureKind", kind)
                .apply();
        Log.w(TAG, "Startup recovery: " + stage + " / " + kind);
    }

    private void showStartupRecovery() {
        // webView is cleared before teardown so pending callbacks, which compare against it, stop
        // acting on the failed instance. Errors during teardown are ignored so that the panel
        // still appears.
        if (connectivity != null) connectivity.stop();
        WebView failed = webView;
        webView = null;
        if (failed != null) {
            try {
                root.removeView(failed);
                failed.stopLoading();
                failed.removeJavascriptInterface("B2Native");
                failed.destroy();
            } catch (RuntimeException ignored) {}
        }
        showRecoveryPanel(R.string.startup_failed_title, R.string.startup_failed_note);
    }

    private void configureWebView(WebView configuredWebView) {
        WebSettings settings = configuredWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Blocks http content from loading inside https pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Fixed at 100 so the system font size doesn't rescale the page layout; diagnostics report
        // this value.
        settings.setTextZoom(100);
        // The suffix is appended to the default user agent, which keeps the browser part intact.
        settings.setUserAgentString(settings.getUserAgentString() + " B2NativeProject/6.5.15");
    }

    private void configureSystemBars() {
        boolean lightTheme = isLightTheme();
        getWindow().setStatusBarColor(themeBackground());
        getWindow().setNavigationBarColor(themeBackground());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller =
                    getWindow().getInsetsController();
            if (controller != null) {
                // The mask covers both light flags. A dark theme passes 0 and clears both, while a
                // light theme sets both to get dark bar icons.
                int appearance = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(
                        lightTheme ? appearance : 0, appearance);
            }
        } else {
            // Before API 30, the same flags are toggled in the decor view's visibility bits, and
            // all other bits are preserved.
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(lightTheme
                    ? decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR &
                    ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // Turning off contrast enforcement stops the system drawing a scrim over the themed bar
        // colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    @Override public String getThemePreference() {
        // Defaults to "system" when nothing has been saved.
        return getSharedPreferences("b2-appearance", MODE_PRIVATE)
                .getString("theme", "system");
    }

    @Override public boolean isSystemDark() {
        return (getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private boolean isLightTheme() {
        String preference = getThemePreference();
        // && binds before ||, so this reads as light, or system while the device isn't in night
        // mode. Example: "dark" gives false and a background of rgb(3, 6, 9).
        return "light".equals(preference) || "system".equals(preference) && !isSystemDark();
    }

    private int themeBackground() {
        return isLightTheme() ? Color.rgb(244, 246, 248) : Color.rgb(3, 6, 9);
    }

    @Override public void setThemePreference(String preference) {
        // Values other than light, dark and system are ignored without saving. Bars and
        // backgrounds are repainted on the UI thread.
        if (!"light".equals(preference) && !"dark".equals(preference)
                && !"system".equals(preference)) return;
        getSharedPreferences("b2-appearance", MODE_PRIVATE)
                .edit().putString("theme", preference).apply();
        runOnUiThread(() -> {
            configureSystemBars();
            if (root != null) root.setBackgroundColor(themeBackground());
            if (webView != null) webView.setBackgroundColor(themeBackground());
        });
    }

    private void applySystemBarInsets(View target) {
        // Insets for the system bars and display cutout become margins on the view, so the content
        // sits inside the bars over root's themed background. Example: insets of top 63 and bottom
        // 48 give margins 0, 63, 0, 48.
        target.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                left = bars.left; top = bars.top; right = bars.right;
                bottom = bars.bottom;
            } else {
                @SuppressWarnings("deprecation")
                WindowInsets legacyInsets = insets;
                left = legacyInsets.getSystemWindowInsetLeft();
                top = legacyInsets.getSystemWindowInsetTop();
                right = legacyInsets.getSystemWindowInsetRight();
                bottom = legacyInsets.getSystemWindowInsetBottom();
            }
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) view.getLayoutParams();
                // Layout params are set only when a margin actually changed, which avoids a new
                // layout request on every inset dispatch.
                if (params.leftMargin != left || params.topMargin != top ||
                        params.rightMargin != right ||
                        params.bottomMargin != bottom) {
                    params.setMargins(left, top, right, bottom);
                    view.setLayoutParams(params);
                }
            }
            // Any padding is reset to zero so the inset space isn't applied twice. The insets are
            // returned unconsumed.
            if (view.getPaddingLeft() != 0 || view.getPaddingTop() != 0 ||
                    view.getPaddingRight() != 0 || view.getPaddingBottom() != 0) {
                view.setPadding(0, 0, 0, 0);
            }
            return insets;
        });
        // Requests a pass right away, so the margins apply without waiting for the next inset
        // change.
        target.requestApplyInsets();
    }

    private void configureBackNavigation() {
        appBackCallback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                WebView current = webView;
                if (current == null) {
                    dispatchSystemBack();
                    return;
                }
                // The page decides first: handled means it navigated internally, root means it is
                // at its top level, and unavailable (no handler or an exception) does nothing.
                String script = "(function(){try{if(typeof window.b2HandleNativeBack!=='function')return 'unavailable';"
                        + "return window.b2HandleNativeBack()?'handled':'root'}catch(e){return 'unavailable'}})()";
                current.evaluateJavascript(script, result -> {
                    // Only a root answer for the still-current WebView passes back to the system.
                    if (webView == current && !isFinishing() && !isDestroyed()
                            && "\"root\"".equals(result)) dispatchSystemBack();
                });
            }

            // The callback is disabled for one dispatch so the dispatcher falls through to the
            // next handler or the default back action. It is then re-enabled for later presses.
            private void dispatchSystemBack() {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, appBackCallback);
    }

    @Override
    public void launchImageChooser() {
        runOnUiThread(() -> {
            // Any open chooser is closed without answering the page, since the new one will answer
            // the same request.
            dismissImageChooser(false);
            imageChooserDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.add_photo)
                    .setItems(new CharSequence[] {
                            getString(R.string.take_photo),
                            getString(R.string.choose_from_gallery)
                    }, (dialog, which) -> {
                        imageChooserDialog = null;
                        // Item 0 is take photo and item 1 is choose from gallery.
                        if (which == 0) launchCameraCapture();
                        else launchPhotoPicker();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // Cancel and back-out both answer the page with no file, which releases
                        // its pending file chooser.
                        imageChooserDialog = null;
                        if (chromeClient != null) chromeClient.deliverSelection(null);
                    })
                    .setOnCancelListener(dialog -> {
                        imageChooserDialog = null;
                        if (chromeClient != null) chromeClient.deliverSelection(null);
                    })
                    .create();
            imageChooserDialog.show();
        });
    }

    private void dismissImageChooser(boolean cancel) {
        // Listeners are cleared before dismissing, so closing an old dialog never runs its
        // handlers. The cancel flag decides whether the page is answered with null.
        AlertDialog old = imageChooserDialog;
        imageChooserDialog = null;
        if (old != null) {
            old.setOnCancelListener(null);
            old.setOnDismissListener(null);
            old.dismiss();
        }
        if (cancel && chromeClient != null) chromeClient.deliverSelection(null);
    }

    private boolean canLaunchPicker() {
        // Allows one external launch at a time. If any owner is still set, the current selection
        // is cancelled and nothing launches. Otherwise a launch needs a live chrome client with a
        // pending selection.
        if (chromeClient == null) return false;
        if (photoPickerOwner != null || documentPickerOwner != null
                || cameraOwner != null || cameraPermissionOwner != null) {
            chromeClient.cancelPendingSelection();
            return false;
        }
        return chromeClient.hasPendingSelection();
    }

    @Override
    public void launchPhotoPicker() {
        if (!canLaunchPicker()) return;
        // Owner and generation are recorded before launch so the result can be matched. If the
        // launch throws, both are reset and the selection is cancelled.
        photoPickerOwner = chromeClient;
        photoPickerGeneration = photoPickerOwner.selectionGeneration();
        try {
            photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } catch (RuntimeException failure) {
            photoPickerOwner = null;
            chromeClient.cancelPendingSelection();
        }
    }

    @Override
    public void launchCameraCapture() {
        if (!canLaunchPicker()) return;
        // Without camera permission it asks first and resumes in the permission callback; with
        // permission it captures directly.
        if (checkSelfPermission(Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            cameraPermissionOwner = chromeClient;
            cameraPermissionGeneration = cameraPermissionOwner.selectionGeneration();
            try {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            } catch (RuntimeException failure) {
                cameraPermissionOwner = null;
                chromeClient.cancelPendingSelection();
            }
            return;
        }
        capturePhoto();
    }

    private void capturePhoto() {
        // Checked again because this method is also reached from the permission callback.
        if (!canLaunchPicker()) return;
        cameraOwner = chromeClient;
        cameraGeneration = cameraOwner.selectionGeneration();
        try {
            // The output URI is kept in pendingCameraUri so that the result callback, or a
            // recreated activity, can find the file.
            pendingCameraUri = CameraFileProvider.createCaptureUri(this);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            // The ClipData together with the read and write grant flags gives the camera app
            // access to the output URI.
            intent.setClipData(ClipData.newRawUri("B2 Flight Lab photo", pendingCameraUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no camera app the intent can't resolve, so this falls into the same cleanup as
            // a launch error.
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new IllegalStateException("No camera application available");
            }
            cameraLauncher.launch(intent);
        } catch (Exception failure) {
            // On failure the owner is cleared, the unused capture file is deleted and the page is
            // answered with no file.
            cameraOwner = null;
            Log.e(TAG, "Camera launch failed", failure);
            if (pendingCameraUri != null) {
                try { getContentResolver().delete(pendingCameraUri, null, null); }
                catch (Exception ignored) {}
            }
            pendingCameraUri = null;
            if (chromeClient != null) chromeClient.deliverSelection(null);
        }
    }

    @Override
    public void launchDocumentPicker(String[] acceptedTypes) {
        if (!canLaunchPicker()) return;
        documentPickerOwner = chromeClient;
        documentPickerGeneration = documentPickerOwner.selectionGeneration();
        try {
            String[] types = acceptedTypes == null || acceptedTypes.length == 0
                    ? new String[] { "*/*" } : acceptedTypes;
            documentPickerLauncher.launch(types);
        } catch (RuntimeException failure) {
            documentPickerOwner = null;
            chromeClient.cancelPendingSelection();
        }
    }

    @Override
    public void openGallery(String language, String theme, boolean uploadFlow,
                            String league, String dateKey, String origin) {
        // Every extra is normalised first. Unknown languages become en and unknown themes become
        // system. Any origin other than home becomes league. League is cut to 120 characters, and
        // season is kept only as four digits followed by 1, 2 or 3. Example: "20242" passes, while
        // "20244" or "2024" gives "".
        runOnUiThread(() -> startActivity(new Intent(this, GalleryActivity.class)
                .putExtra("language", "system".equals(language) ? "system"
                        : "zh".equals(language) ? "zh" : "en")
                .putExtra("theme",
                        "light".equals(theme) || "dark".equals(theme)
                                ? theme : "system")
                .putExtra("upload", uploadFlow)
                .putExtra("origin", "home".equals(origin) ? "home" : "league")
                .putExtra("league", league == null ? ""
                        : league.substring(0, Math.min(league.length(), 120)))
                .putExtra("season",
                        dateKey == null || !dateKey.matches("[0-9]{4}[1-3]")
                                ? "" : dateKey)));
    }

    @Override
    public void exportJson(String filename, String json) {
        runOnUiThread(() -> {
            // Only one export runs at a time. A request is dropped while another is awaiting a
            // destination or still writing.
            if (isFinishing() || isDestroyed() || exportingJson || pendingJsonExport != null) {
                return;
            }
            // Null content is exported as an empty file rather than failing.
            pendingJsonExport = json == null ? "" : json;
            // A blank name falls back to the default backup file name.
            String safeName = filename == null || filename.trim().isEmpty()
                    ? "b2-flight-lab-backup.json" : filename;
            try {
                jsonExportLauncher.launch(safeName);
            } catch (RuntimeException failure) {
                pendingJsonExport = null;
                reportJsonExport(false, R.string.backup_save_failed);
            }
        });
    }

    private void writePendingJson(Uri uri) {
        // The pending content is taken and cleared first, so a later request can start even if
        // this one fails. A null URI means the user cancelled.
        String json = pendingJsonExport;
        pendingJsonExport = null;
        if (uri == null) {
            reportJsonExport(false, R.string.backup_cancelled);
            return;
        }
        if (json == null) {
            reportJsonExport(false, R.string.backup_save_failed);
            return;
        }
        exportingJson = true;
        exportWorker.execute(() -> {
            boolean saved;
            // "wt" opens the file with truncation, so choosing an existing file replaces its whole
            // content. Try-with-resources closes the stream before the result is reported.
            try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
                if (stream == null) throw new IllegalStateException("No output stream");
                stream.write(json.getBytes(StandardCharsets.UTF_8));
                saved = true;
            } catch (Exception failure) {
                Log.e(TAG, "JSON export failed", failure);
                saved = false;
            }
            boolean finalSaved = saved;
            // Back on the UI thread, the busy flag is cleared and the outcome reported.
            runOnUiThread(() -> {
                exportingJson = false;
                reportJsonExport(finalSaved,
                        finalSaved ? R.string.backup_saved : R.string.backup_save_failed);
            });
        });
    }

    private void reportJsonExport(boolean saved, int messageId) {
        // Shows a toast. When the page defines b2NativeExportResult, it is called with true or
        // false and the quoted message; the && guard makes the call a no-op otherwise.
        if (isFinishing() || isDestroyed()) return;
        String message = getString(messageId);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (webView != null) {
            webView.evaluateJavascript("window.b2NativeExportResult&&window.b2NativeExportResult("
                    + saved + "," + JSONObject.quote(message) + ")", null);
        }
    }

    @Override
    public void onRendererProcessGone(WebView crashedWebView,
                                      RenderProcessGoneDetail detail) {
        // Diagnostics are written first, on the calling thread, so they are kept even if the UI
        // work never runs.
        getSharedPreferences("b2-diagnostics", MODE_PRIVATE)
                .edit()
                .putLong("rendererAt", System.currentTimeMillis())
                .putBoolean("rendererCrash", detail.didCrash())
                .apply();
        runOnUiThread(() -> {
            // Only the current WebView is torn down; a report for an already replaced instance is
            // ignored.
            if (webView != crashedWebView) return;
            // The pending selection is cancelled because its chrome client goes away with this
            // WebView.
            if (chromeClient != null) chromeClient.cancelPendingSelection();
            if (connectivity != null) connectivity.stop();
            webView = null;
            try {
                root.removeView(crashedWebView);
                crashedWebView.removeJavascriptInterface("B2Native");
                crashedWebView.destroy();
            } catch (Exception ignored) {}
            showRendererRecovery();
        });
    }

    @Override
    public void exportDiagnostics() {
        runOnUiThread(() -> {
            // Builds a JSON report of app, device, display and WebView details, plus the last
            // recorded startup failure and renderer exit. Missing records appear as 0, an empty
            // string or false. On API 30 and later, up to 8 recent process exit records are added.
            // If a step throws, the report built so far is still exported through exportJson,
            // under its one-at-a-time rule.
            JSONObject report = new JSONObject();
            try {
                report.put("schema", "b2-android-diagnostics-v3");
                report.put("package", getPackageName());
                report.put("version", "7.0.120");
                report.put("androidSdk", Build.VERSION.SDK_INT);
                report.put("manufacturer", Build.MANUFACTURER);
                report.put("model", Build.MODEL);
                report.put("androidRelease", Build.VERSION.RELEASE);
                android.content.SharedPreferences diagnostics =
                        getSharedPreferences("b2-diagnostics", MODE_PRIVATE);
                report.put("lastStartupFailureAt",
                        diagnostics.getLong("startupFailureAt", 0L));
                report.put("lastStartupFailureStage",
                        diagnostics.getString("startupFailureStage", ""));
                report.put("lastStartupFailureKind",
                        diagnostics.getString("startupFailureKind", ""));
                android.util.DisplayMetrics metrics = getResources()
                        .getDisplayMetrics();
                JSONObject display = new JSONObject();
                display.put("widthPx", metrics.widthPixels);
                display.put("heightPx", metrics.heightPixels);
                display.put("densityDpi", metrics.densityDpi);
                display.put("density", metrics.density);
                display.put("fontScale", getResources()
                        .getConfiguration().fontScale);
                if (webView != null) {
                    display.put("webViewWidthPx", webView.getWidth());
                    display.put("webViewHeightPx", webView.getHeight());
                    display.put("textZoom",
                            webView.getSettings().getTextZoom());
                    display.put("userAgent",
                            webView.getSettings().getUserAgentString());
                }
                report.put("display", display);
                android.content.pm.PackageInfo webViewPackage =
                        android.webkit.WebView.getCurrentWebViewPackage();
                if (webViewPackage != null) {
                    report.put("webViewPackage", webViewPackage.packageName);
                    report.put("webViewVersion", webViewPackage.versionName);
                }
                report.put("generatedAt", System.currentTimeMillis());
                report.put("lastRendererExitAt", diagnostics.getLong("rendererAt", 0L));
                report.put("lastRendererDidCrash",
                        diagnostics.getBoolean("rendererCrash", false));
                JSONArray exits = new JSONArray();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    android.app.ActivityManager activityManager = (android.app.ActivityManager)
                            getSystemService(ACTIVITY_SERVICE);
                    for (android.app.ApplicationExitInfo info
                            : activityManager.getHistoricalProcessExitReasons(
                            getPackageName(), 0, 8)) {
                        JSONObject exit = new JSONObject();
                        exit.put("timestamp", info.getTimestamp());
                        exit.put("reason", info.getReason());
                        exit.put("status", info.getStatus());
                        exit.put("importance", info.getImportance());
                        exit.put("pssKb", info.getPss());
                        exits.put(exit);
                    }
                }
                report.put("processExits", exits);
                report.put("exitHistorySupported",
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
            } catch (JSONException | RuntimeException diagnosticFailure) {
                Log.w(TAG, "Diagnostic metadata unavailable: "
                        + diagnosticFailure.getClass().getSimpleName());
            }
            exportJson("B2-Flight-Lab-diagnostics.json", report.toString());
        });
    }

    private void showRendererRecovery() {
        showRecoveryPanel(R.string.renderer_restarted_title,
                R.string.renderer_restarted_note);
    }

    private void showRecoveryPanel(int titleId, int bodyId) {
        // Replaces everything in root with a scrollable panel. Restart rebuilds the WebView
        // through createWebView with no saved state. Export works without a WebView, because
        // reportJsonExport skips the page call when webView is null.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(android.view.Gravity.CENTER);
        panel.setPadding(36, 36, 36, 36);
        panel.setBackgroundColor(Color.rgb(3, 8, 12));
        TextView title = new TextView(this);
        title.setText(titleId);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(android.view.Gravity.CENTER);
        TextView note = new TextView(this);
        note.setText(bodyId);
        note.setTextColor(Color.LTGRAY);
        note.setTextSize(15);
        note.setGravity(android.view.Gravity.CENTER);
        note.setPadding(0, 20, 0, 24);
        TextView version = new TextView(this);
        version.setText("B2 Flight Lab 7.0.120");
        version.setTextColor(Color.LTGRAY);
        version.setGravity(android.view.Gravity.CENTER);
        Button restart = new Button(this);
        restart.setText(R.string.restart_b2);
        restart.setOnClickListener(view -> createWebView(null));
        Button export = new Button(this);
        export.setText(R.string.export_diagnostics);
        export.setOnClickListener(view -> exportDiagnostics());
        panel.addView(title);
        panel.addView(note);
        panel.addView(version);
        panel.addView(restart);
        panel.addView(export);
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(panel);
        root.removeAllViews();
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Insets are applied to the panel so it stays clear of the system bars.
        applySystemBarInsets(scroll);
    }

    /**
     * Package-private accessors for tests.
     */
    WebView webViewForTest() { return webView; }
    FrameLayout rootForTest() { return root; }

    private void notifyNetworkState(boolean resumed) {
        // Dispatches a b2:native-network event. resumed is true when sent from onResume and false
        // when sent from the connectivity monitor.
        runOnUiThread(() -> {
            if (webView == null || isFinishing() || isDestroyed()) return;
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('b2:native-network',{detail:{resumed:"
                            + resumed + "}}));",
                    null);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "Activity start");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity resumed for update prompts, resumes the WebView and tells the page it
        // is back.
        updateResumed = true;
        Log.i(TAG, "Activity resume");
        if (webView != null) {
            webView.onResume();
            notifyNetworkState(true);
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so update callbacks that finish while paused show no prompts. An open
        // update dialog is dismissed.
        updateResumed = false;
        if (updateDialog != null) updateDialog.dismiss();
        Log.i(TAG, "Activity pause");
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "Activity stop");
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "Activity save-instance-state");
        // Saves the URI of a capture still in progress and the WebView's page state;
        // webViewStateForCurrentVersion later accepts that state only for the same version.
        if (pendingCameraUri != null) {
            outState.putString(STATE_PENDING_CAMERA_URI, pendingCameraUri.toString());
        }
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "Activity configuration changed orientation=" + newConfig.orientation);
        // Bars, background and insets are reapplied. The page then gets b2:theme-system and a
        // b2:language-system event carrying the first locale's tag, such as "zh-CN".
        configureSystemBars();
        if (root != null) root.setBackgroundColor(themeBackground());
        if (webView != null) {
            applySystemBarInsets(webView);
            webView.setBackgroundColor(themeBackground());
            webView.evaluateJavascript(
                    "window.dispatchEvent(new Event('b2:theme-system'));"
                            + "window.dispatchEvent(new CustomEvent('b2:language-system',"
                            + "{detail:{language:"
                            + JSONObject.quote(newConfig.getLocales().get(0).toLanguageTag())
                            + "}}))",
                    null);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown lets a started export write finish, while shutdownNow also interrupts a running
        // update fetch.
        exportWorker.shutdown();
        updateWorker.shutdownNow();
        if (updateDialog != null) updateDialog.dismiss();
        Log.i(TAG, "Activity destroy");
        if (connectivity != null) connectivity.stop();
        dismissImageChooser(false);
        if (chromeClient != null) chromeClient.cancelPendingSelection();
        // The WebView is destroyed after pending selections are cancelled. The store is closed
        // last because the bridge holds it.
        if (webView != null) {
            webView.stopLoading();
            webView.removeJavascriptInterface("B2Native");
            webView.destroy();
            webView = null;
        }
        if (nativeStore != null) nativeStore.close();
        super.onDestroy();
    }
}
