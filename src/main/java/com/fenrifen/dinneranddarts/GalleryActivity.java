/*
 * Hosts a photo gallery web page in a WebView, with a native bar, status line and progress bar
 * around it; the page's files are answered from packaged assets for one fixed https address. After
 * each load a script checks that the page reports itself ready, which enables the Upload button
 * and pushes league, season, language and theme into the page with evaluateJavascript.
 * File-chooser requests from the page arrive through the FileChooserHost callbacks, which open a
 * choice dialog, the photo picker or the camera. Chosen images are deduplicated, re-encoded as
 * JPEG on a background thread and handed back to the chooser, and the temporary files are deleted
 * in onDestroy.
 */
package com.fenrifen.dinneranddarts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.WebViewAssetLoader;

import com.fenrifen.dinneranddarts.provider.CameraFileProvider;
import com.fenrifen.dinneranddarts.web.B2WebChromeClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

///
/// B2 Dinner&Darts Gallery
///
@SuppressWarnings("deprecation")
@SuppressLint("SetJavaScriptEnabled")
public final class GalleryActivity extends ComponentActivity implements B2WebChromeClient.FileChooserHost {
  /**
   * The only page this activity loads; isGallery accepts just this scheme, host and path, and the
   * asset loader answers requests under its directory from packaged files instead of the network.
   */
  static final String GALLERY_URL = "https://photo-host.example/android-gallery/index.html";

  private WebView web;
  private B2WebChromeClient chooser;
  private AlertDialog pickerDialog;
  private ActivityResultLauncher<PickVisualMediaRequest> picker;
  private ActivityResultLauncher<PickVisualMediaRequest> multiplePicker;
  private ActivityResultLauncher<String> cameraPermission;
  private ActivityResultLauncher<Intent> camera;
  /**
   * Output Uri handed to the camera app; it is written to the saved state so the camera result can
   * still find it after the activity is recreated.
   */
  private Uri cameraUri;
  /**
   * ready is true only after the page confirms window.B2Gallery.ready; failed is set by
   * showLoadError and stops onPageFinished from probing; preparing is true while a batch is
   * compressing and makes requestClose ask before leaving.
   */
  private boolean chinese, light, systemLanguage, ready, failed, preparing;
  private String language, theme;
  private LinearLayout layout;
  private Button close, upload;
  private TextView title;
  private TextView status;
  private ProgressBar progress;
  /**
   * Chooser generations captured when the picker or camera is launched; each result callback acts
   * only if the chooser still reports a pending selection for that generation.
   */
  private long pickerGeneration, cameraGeneration;
  /**
   * Camera captures and compressed outputs recorded here are deleted in onDestroy.
   */
  private final List<Uri> temporaryPhotos = new ArrayList<>();
  /**
   * One worker thread, so photo batches are compressed one after another, off the UI thread.
   */
  private final ExecutorService images = Executors.newSingleThreadExecutor();

  /**
   * Chooses the label from the chinese flag, which resolvePresentation recomputes on configuration
   * changes.
   */
  private String text(String english, String chineseText) { return chinese ? chineseText : english; }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(48) gives round(132.0) = 132 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * The colours are fixed when the button is built, so refreshPresentation reapplies them after a
   * theme change; if the font asset cannot load, the default typeface stays.
   */
  private Button button(String label) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    button.setTextColor(light ? Color.rgb(12, 38, 52) : Color.WHITE);
    button.setBackgroundTintList(ColorStateList.valueOf(light ? Color.rgb(220, 235, 242) : Color.rgb(28, 52, 66)));
    try {
      button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Questrial-Regular.ttf"));
    } catch (Exception ignored) {}
    return button;
  }

  //
  // Lifecycle & Sandboxed Host
  //
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // A "system" extra makes resolvePresentation take the language from the device locale; any
    // other value except "zh" means English.
    systemLanguage = "system".equals(getIntent().getStringExtra("language"));
    language = "zh".equals(getIntent().getStringExtra("language")) ? "zh" : "en";
    theme = getIntent().getStringExtra("theme");
    if (!"light".equals(theme) && !"dark".equals(theme)) theme = "system";
    resolvePresentation();
    // Restores a camera Uri that was in flight when the activity was recreated.
    if (saved != null && saved.getString("camera") != null) cameraUri = Uri.parse(saved.getString("camera"));
    // A denied permission cancels the page's pending chooser, so the page does not wait for files
    // that will never arrive.
    cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
      if (chooser != null && chooser.hasPendingSelection(cameraGeneration)) {
        if (granted) capturePhoto();
        else { chooser.cancelPendingSelection(); Toast.makeText(this, text("Camera permission was not granted. You can still choose a photo.", "未授予相机权限。您仍可从相册选择照片。"), Toast.LENGTH_LONG).show(); }
      }
    });
    picker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
      if (chooser != null && chooser.hasPendingSelection(pickerGeneration)) preparePhoto(uri);
    });
    multiplePicker = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(20), uris -> {
      if (chooser != null && chooser.hasPendingSelection(pickerGeneration)) preparePhotos(uris);
    });
    // cameraUri is cleared before anything else so a stale value cannot be reused. The Uri is
    // recorded for deletion even when the capture was cancelled, so an empty capture file is still
    // removed. A cancelled capture passes null, which preparePhotos turns into a cancellation.
    camera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      Uri pending = cameraUri;
      cameraUri = null;
      if (pending != null) temporaryPhotos.add(pending);
      if (chooser != null && chooser.hasPendingSelection(cameraGeneration)) preparePhoto(result.getResultCode() == Activity.RESULT_OK ? pending : null);
    });

    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(light ? Color.rgb(244, 246, 248) : Color.rgb(8, 18, 28));
    layout.setFitsSystemWindows(true);

    LinearLayout bar = new LinearLayout(this);
    bar.setPadding(dp(4), 0, dp(4), 0);
    close = button("home".equals(getIntent().getStringExtra("origin"))
            ? text("‹ Home", "‹ 主页") : text("‹ League", "‹ 联赛"));
    close.setOnClickListener(v -> requestClose());
    title = new TextView(this);
    title.setText(text("Gallery", "相册"));
    title.setTextSize(18);
    title.setGravity(Gravity.CENTER);
    title.setTextColor(light ? Color.BLACK : Color.WHITE);
    try {
      title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Questrial-Regular.ttf"));
    } catch (Exception ignored) {}
    upload = button(text("Upload photos", "上传照片"));
    // Stays disabled until the page's ready check succeeds in onPageFinished.
    upload.setEnabled(false);
    upload.setOnClickListener(v -> openUpload());
    bar.addView(close);
    // Zero width with weight 1 gives the title all the space left between the two buttons.
    bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    bar.addView(upload);
    layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

    status = new TextView(this);
    status.setTextColor(light ? Color.DKGRAY : Color.LTGRAY);
    status.setPadding(dp(16), dp(6), dp(16), dp(8));
    status.setTextSize(13);
    status.setText(text("Browse photos · Upload photos opens the upload options", "浏览照片 · 点击上传照片打开上传选项"));
    layout.addView(status);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true);
    layout.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

    web = new WebView(this);
    // Zero height with weight 1 lets the WebView fill everything below the bar, status line and
    // progress bar.
    layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File-scheme access is off, while content access stays on so content Uris delivered to the
    // page stay readable.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Fixing text zoom at 100 keeps the system font scale from changing the page layout.
    settings.setTextZoom(100);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Appends an app marker to the WebView's default user agent, keeping the default string in
    // front.
    settings.setUserAgentString(settings.getUserAgentString() + " B2Gallery/7.0.120");
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    chooser = new B2WebChromeClient(this);
    web.setWebChromeClient(chooser);

    // Only the file names listed below are served; any other path under the directory gets the
    // empty 404 instead of reaching the network. For example, "gallery.js" is read from asset
    // "android-gallery/gallery.js" as UTF-8 JavaScript, while "fonts/NotoSansSC.ttf" is read from
    // "fonts/" at the asset root with no charset, because it is binary.
    WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
        .setDomain("photo-host.example")
        .addPathHandler("/android-gallery/", path -> {
          String mime = switch (path) {
            case "index.html" -> "text/html";
            case "gallery.css", "app-gallery.css", "home.css", "brand.css" -> "text/css";
            case "gallery.js", "gallery-metadata.js", "site.js", "player-accounts.js" -> "application/javascript";
            case "fonts/Questrial-Regular.ttf", "fonts/NotoSansSC.ttf" -> "font/ttf";
            default -> null;
          };
          if (mime == null) return missingAsset();
          try {
            java.io.InputStream stream = getAssets().open(path.startsWith("fonts/")
                    ? path : "android-gallery/" + path);
            return new WebResourceResponse(mime, mime.equals("font/ttf") ? null : "UTF-8", stream);
          } catch (java.io.IOException error) {
            return missingAsset();
          }
        })
        .build();
    web.setWebViewClient(new WebViewClient() {
      @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
        // The loader returns null for URLs it does not handle, and the WebView then loads those
        // normally.
        return assets.shouldInterceptRequest(request.getUrl());
      }
      // Subframe navigation is left to the WebView. A main-frame navigation stays in the WebView
      // only for the gallery page; another https link asks before opening in an external app, and
      // any other scheme is silently dropped, since true cancels the load.
      @Override public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
        if (!request.isForMainFrame()) return false;
        Uri url = request.getUrl();
        if (isGallery(url)) return false;
        if ("https".equalsIgnoreCase(url.getScheme())) {
          new AlertDialog.Builder(GalleryActivity.this)
                  .setMessage(text("Open this link in your browser? Finish any photo upload first.", "在浏览器中打开此链接？请先完成照片上传。"))
                  .setPositiveButton(text("Open", "打开"), (dialog, which) -> { try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception ignored) {} })
                  .setNegativeButton(text("Cancel", "取消"), null).show();
        }
        return true;
      }
      // Each new load clears ready and failed and disables Upload until the next ready check
      // passes.
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) { ready = false; failed = false; upload.setEnabled(false); progress.setVisibility(ProgressBar.VISIBLE); }
      @Override public void onPageFinished(WebView view, String url) {
        progress.setVisibility(ProgressBar.GONE);
        // No ready check after a load error or when the finished URL is not the gallery page.
        if (failed || !isGallery(Uri.parse(url))) return;
        // Boolean() makes the script result the JSON literal true or false. The callback runs
        // later, so it stops if the WebView was replaced or destroyed (a renderer crash sets web
        // to null) or the activity is closing.
        view.evaluateJavascript("Boolean(window.B2Gallery && window.B2Gallery.ready)", value -> {
          if (web != view || isFinishing() || isDestroyed()) return;
          if (!"true".equals(value)) { showLoadError(); return; }
          ready = true;
          upload.setEnabled(true);
          status.setText(text("Browse photos · tap Upload photos to add yours", "浏览照片 · 点击上传照片添加照片"));
          configureGallery();
        });
      }
      @Override public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) showLoadError();
      }
      @Override public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
        // Only main-frame responses with status 400 or above count as a load failure; subresource
        // errors are ignored.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) showLoadError();
      }
      @Override public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
        // Every SSL error cancels the request; there is no path that proceeds.
        handler.cancel();
        showLoadError();
      }
      // Returning true tells the system the crash was handled, so the app process keeps running.
      // The dead WebView must be removed and destroyed, and setting web to null turns later page
      // calls into no-ops until the user reopens the screen.
      @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
        chooser.cancelPendingSelection();
        if (view.getParent() instanceof ViewGroup group) group.removeView(view);
        view.destroy();
        web = null;
        status.setText(text("Gallery closed unexpectedly. Go back and reopen Gallery.", "相册意外关闭。请返回并重新打开相册。"));
        ready = false;
        upload.setEnabled(false);
        progress.setVisibility(ProgressBar.GONE);
        return true;
      }
    });
    // Back presses take the same confirmation path as the close button.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { requestClose(); }
    });
    web.loadUrl(GALLERY_URL);
  }

  WebView webViewForTest() { return web; }

  /**
   * Requires https, the exact host in any letter case, the default port or 443, no user info, and
   * the exact path; an explicit port 8443, for example, is rejected. getPath excludes the query
   * and fragment, so those do not affect the match.
   */
  static boolean isGallery(Uri uri) { return "https".equalsIgnoreCase(uri.getScheme()) && "photo-host.example".equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null && "/android-gallery/index.html".equals(uri.getPath()); }

  /**
   * A 404 with an empty body, used both for unlisted paths and for listed assets that fail to
   * open.
   */
  private static WebResourceResponse missingAsset() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0]));
  }

  /**
   * The status line becomes the retry button. Its listener removes itself on the first tap so
   * repeated taps do not queue reloads, and it does nothing once the WebView has been destroyed.
   */
  private void showLoadError() {
    failed = true;
    ready = false;
    upload.setEnabled(false);
    progress.setVisibility(ProgressBar.GONE);
    status.setText(text("Photo controls could not load. Tap here to retry.", "照片控件未能加载。点此重试。"));
    status.setOnClickListener(v -> {
      status.setOnClickListener(null);
      if (web != null) web.loadUrl(GALLERY_URL);
    });
  }

  /**
   * Recomputes chinese and light from the stored extras and the current configuration. With theme
   * "system" and night mode on, light becomes false and dark colours are used; the locale is
   * consulted only when systemLanguage is set.
   */
  private void resolvePresentation() {
    Configuration configuration = getResources().getConfiguration();
    if (systemLanguage)
      language = "zh".equals(configuration.getLocales().get(0).getLanguage()) ? "zh" : "en";
    chinese = "zh".equals(language);
    light = "light".equals(theme)
            || ("system".equals(theme) && (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            != Configuration.UI_MODE_NIGHT_YES);
  }

  /**
   * The null checks let this run at any point in the lifecycle; it recolours the native views and
   * the system bars, then syncs the page.
   */
  private void refreshPresentation() {
    resolvePresentation();
    if (layout != null) layout.setBackgroundColor(light ? Color.rgb(244, 246, 248) : Color.rgb(8, 18, 28));
    if (title != null) {
      title.setText(text("Gallery", "相册"));
      title.setTextColor(light ? Color.BLACK : Color.WHITE);
    }
    if (close != null) close.setText("home".equals(getIntent().getStringExtra("origin"))
            ? text("‹ Home", "‹ 主页") : text("‹ League", "‹ 联赛"));
    if (upload != null) upload.setText(text("Upload photos", "上传照片"));
    for (Button button : new Button[]{close, upload}) if (button != null) {
      button.setTextColor(light ? Color.rgb(12, 38, 52) : Color.WHITE);
      button.setBackgroundTintList(ColorStateList.valueOf(light ? Color.rgb(220, 235, 242)
              : Color.rgb(28, 52, 66)));
    }
    if (status != null) status.setTextColor(light ? Color.DKGRAY : Color.LTGRAY);
    getWindow().setStatusBarColor(light ? Color.rgb(244, 246, 248) : Color.rgb(8, 18, 28));
    getWindow().setNavigationBarColor(light ? Color.rgb(244, 246, 248) : Color.rgb(8, 18, 28));
    int visibility = getWindow().getDecorView().getSystemUiVisibility();
    int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    // OR-ing sets both light-bar flags so the bar icons draw dark on the light background; AND-NOT
    // clears them for the dark theme.
    getWindow().getDecorView().setSystemUiVisibility(light ? visibility | lightBars : visibility & ~lightBars);
    // Runs only once the page is ready. JSONObject.quote turns the values into JavaScript string
    // literals, and the change event lets the page's own theme handler apply the selected value.
    if (web != null && ready) web.evaluateJavascript("(()=>{if(window.B2I18n?.language!==" + JSONObject.quote(language) + ")window.B2I18n?.setLanguage(" + JSONObject.quote(language) + ");const sel=document.querySelector('.theme-switch select');if(sel){sel.value=" + JSONObject.quote(theme) + ";sel.dispatchEvent(new Event('change'))}})()", null);
  }

  /**
   * When the running activity receives a configuration change, such as the system dark mode
   * toggling, this reapplies language and theme without reloading the page.
   */
  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    refreshPresentation();
  }

  /**
   * Runs after every successful ready check. The script selects the league whose option text,
   * trimmed, matches exactly one option. A MutationObserver retries the match as options are added
   * and disconnects after a match or after 120 seconds. The season is set only if an option
   * already has exactly that value.
   */
  private void configureGallery() {
    refreshPresentation();
    String league = getIntent().getStringExtra("league") == null ? "" : getIntent().getStringExtra("league");
    String season = getIntent().getStringExtra("season") == null ? "" : getIntent().getStringExtra("season");
    web.evaluateJavascript("(()=>{const target="+JSONObject.quote(league)+",season="+JSONObject.quote(season)+
            ",leagues=document.getElementById('gallery-league');if(leagues&&target){let done=false;"
            + "const set=()=>{if(done)return;const matches=[...leagues.options].filter(o=>o.textContent.trim()===target);"
            + "if(matches.length!==1)return;done=true;leagues.value=matches[0].value;"
            + "leagues.dispatchEvent(new Event('change'));const seasons=document.getElementById('gallery-season');"
            + "if(seasons&&[...seasons.options].some(o=>o.value===season))seasons.value=season;observer.disconnect()};"
            + "const observer=new MutationObserver(set);observer.observe(leagues,{childList:true});set();"
            + "setTimeout(()=>observer.disconnect(),120000)}})()", null);
    // The upload request is consumed by clearing the extra, so a later reload or retry does not
    // open the upload dialog again.
    if (getIntent().getBooleanExtra("upload", false)) {
      getIntent().putExtra("upload", false);
      openUpload();
    }
  }

  /**
   * Does nothing until the page has passed its ready check and the WebView is alive.
   */
  private void openUpload() {
    if (ready && web != null)
      web.evaluateJavascript("window.B2Gallery && window.B2Gallery.openUpload()", null);
  }

  /**
   * The WebView is captured locally so the callback can tell whether it was replaced in the
   * meantime.
   */
  private void requestClose() {
    WebView web = this.web;
    // The script returns "viewer" when it closed an overlay, viewer or open dialog, which keeps
    // the activity open. It returns "pending" when uploads are pending or the file input holds
    // files. The result arrives JSON-encoded, hence the comparisons with embedded quotes.
    if (web != null && ready) web.evaluateJavascript("(()=>{if(window.B2GalleryMetadata?.dismissOverlay?.())return 'viewer';if(window.B2Gallery?.backToGallery?.())return 'viewer';const d=document.querySelector('dialog[open]');if(d){d.close();return 'viewer'}const f=document.getElementById('gallery-file'),b=document.querySelector('#gallery-upload button');return (window.B2Gallery?.hasPendingUploads?.()||f?.files?.length)?'pending':'close'})()", value -> {
      if (this.web != web || isFinishing() || isDestroyed() || "\"viewer\"".equals(value)) return;
      // Compression still running on the worker thread also triggers the confirmation. Without a
      // ready page the activity finishes straight away.
      if (preparing || "\"pending\"".equals(value))
        new AlertDialog.Builder(this)
          .setMessage(text("Leave Gallery? A selected photo or upload may not be finished."
                  + " Check the album before retrying an interrupted upload.",
              "离开相册？所选照片或上传可能尚未完成。重新上传前请检查相册，避免重复。"))
          .setPositiveButton(text("Leave", "离开"), (d, w) -> finish())
          .setNegativeButton(text("Stay", "继续留在此页"), null).show();
      else finish();
    });
    else finish();
  }

  /**
   * Item 0 goes to the camera and any other item to the picker. Both the Cancel button and
   * dismissing the dialog cancel the page's pending selection. The dialog is kept so onDestroy can
   * dismiss it.
   */
  @Override public void launchImageChooser() {
    pickerDialog = new AlertDialog.Builder(this)
            .setTitle(text("Add photos", "添加照片"))
            .setItems(new String[]{text("Take photo", "拍照"), text("Choose photos", "选择多张照片")}, (dialog, which) -> {
              if (which == 0) launchCameraCapture(); else launchPhotoPicker();
            })
            .setNegativeButton(text("Cancel", "取消"), (dialog, which) -> chooser.cancelPendingSelection())
            .setOnCancelListener(dialog -> chooser.cancelPendingSelection()).show();
  }

  @Override public void launchPhotoPicker() {
    // The generation must be captured before launching, because the picker callbacks compare
    // against it.
    pickerGeneration = chooser.selectionGeneration();
    PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build();
    try {
      // The multiple picker's contract caps the selection at 20, matching the limit preparePhotos
      // enforces; if the launch throws, the selection is cancelled.
      if (chooser.allowsMultipleSelection()) multiplePicker.launch(request);
      else picker.launch(request);
    } catch (Exception error) {
      chooser.cancelPendingSelection();
      Toast.makeText(this, text("Photo picker unavailable. Please try again.", "无法打开照片选择器，请重试。"), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Document picking is not offered, so the request is cancelled at once and the page receives no
   * files.
   */
  @Override public void launchDocumentPicker(String[] types) {
    chooser.cancelPendingSelection();
  }

  @Override public void launchCameraCapture() {
    // Recorded before any permission prompt so the permission callback checks the same generation.
    cameraGeneration = chooser.selectionGeneration();
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      cameraPermission.launch(Manifest.permission.CAMERA);
      return;
    }
    capturePhoto();
  }

  /**
   * The output Uri goes both in EXTRA_OUTPUT and in ClipData with read and write grant flags, so
   * the camera app is given access to write the file. On failure any file already created is
   * deleted and the selection is cancelled.
   */
  private void capturePhoto() {
    try {
      cameraUri = CameraFileProvider.createCaptureUri(this);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
      intent.setClipData(ClipData.newRawUri("B2 gallery photo", cameraUri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      camera.launch(intent);
    } catch (Exception error) {
      if (cameraUri != null) {
        getContentResolver().delete(cameraUri, null, null);
        cameraUri = null;
      }
      chooser.cancelPendingSelection();
      Toast.makeText(this, text("Camera unavailable. Choose a photo instead.", "无法使用相机。请从相册选择照片。"), Toast.LENGTH_LONG).show();
    }
  }

  private void preparePhoto(Uri uri) {
    // A null Uri, from a cancel or a failed capture, becomes an empty list, which cancels the
    // selection.
    preparePhotos(uri == null ? Collections.emptyList() : Collections.singletonList(uri));
  }

  /**
   * Deduplication keeps the first occurrence in order, so [a, b, a] becomes [a, b]. A batch over
   * 20 is rejected as a whole. The generation is captured on the UI thread and checked again on
   * the UI thread after compression; if it no longer matches, the new files are deleted instead of
   * being delivered.
   */
  private void preparePhotos(List<Uri> uris) {
    if (uris == null || uris.isEmpty()) { chooser.cancelPendingSelection(); return; }
    if (!chooser.hasPendingSelection() || web == null || isFinishing() || isDestroyed()) return;
    long generation = chooser.selectionGeneration();
    if (uris.size() > 20) {
      chooser.cancelPendingSelection();
      status.setText(text("Choose up to 20 photos at a time.", "每次最多选择 20 张照片。"));
      return;
    }
    List<Uri> selected = new ArrayList<>(new java.util.LinkedHashSet<>(uris));
    preparing = true;
    status.setText(text("Preparing photos…", "正在压缩照片…"));
    images.execute(() -> {
      List<Uri> prepared = new ArrayList<>();
      int skipped = 0;
      for (Uri uri : selected) {
        Uri output = compressPhoto(uri);
        if (output != null) prepared.add(output);
        else skipped++;
      }
      // Copies the count into an effectively final variable so the UI-thread lambda can use it.
      int rejected = skipped;
      runOnUiThread(() -> {
        preparing = false;
        if (isFinishing() || isDestroyed() || web == null || !chooser.hasPendingSelection(generation)) {
          for (Uri uri : prepared) try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
          return;
        }
        // Outputs are recorded for deletion before delivery, and a partly successful batch is
        // still delivered. With 5 selected and 2 failing, the status reads "3 photos ready..."
        // followed by "2 unsupported photos skipped."
        if (!prepared.isEmpty()) {
          temporaryPhotos.addAll(prepared);
          chooser.deliverSelections(prepared.toArray(new Uri[0]));
          status.setText(text(prepared.size() + " photos ready. Review and publish below.", prepared.size() + " 张照片已准备好，请在下方预览并发布。")
                  + (rejected > 0 ? text(" " + rejected + " unsupported photos skipped.", " 已跳过 " + rejected + " 张不支持的照片。") : ""));
        } else {
          chooser.cancelPendingSelection();
          status.setText(text("Choose JPEG, PNG or WebP photos. These images could not be prepared.", "请选择 JPEG、PNG 或 WebP 照片。无法处理所选图片。"));
        }
      });
    });
  }

  /**
   * Opens the Uri three separate times because each decode consumes its stream. It rejects empty
   * images, images above 100 million pixels and any type other than JPEG, PNG or WebP; an
   * unreadable EXIF orientation is treated as normal. It returns null on any failure.
   */
  private Uri compressPhoto(Uri uri) {
    Uri output = null;
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      try (java.io.InputStream stream = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(stream, null, bounds); }
      if (bounds.outWidth < 1 || bounds.outHeight < 1
              || (long) bounds.outWidth * bounds.outHeight > 100000000L
              || !("image/jpeg".equals(bounds.outMimeType) || "image/png".equals(bounds.outMimeType) || "image/webp".equals(bounds.outMimeType)))
        throw new IllegalArgumentException("Unsupported photo");
      int orientation; try (java.io.InputStream exif = getContentResolver().openInputStream(uri)) {
        orientation = new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      } catch (Exception ignored) { orientation = ExifInterface.ORIENTATION_NORMAL; }
      BitmapFactory.Options decode = new BitmapFactory.Options();
      decode.inSampleSize = 1;
      int longest = Math.max(bounds.outWidth, bounds.outHeight);
      while (longest / decode.inSampleSize > 2048) decode.inSampleSize *= 2;
      Bitmap bitmap; try (java.io.InputStream stream = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(stream, null, decode); }
      if (bitmap == null) throw new IllegalArgumentException("Cannot decode photo");
      Matrix matrix = new Matrix();
      // Flip-vertical is built as a 180° rotation followed by a horizontal mirror; transpose and
      // transverse combine a 90° or -90° rotation with the same mirror.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> { matrix.setRotate(180); matrix.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
        default -> {}
      }
      Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      // createBitmap may return the same object it was given, so the source is recycled only when
      // a distinct bitmap came back.
      if (rotated != bitmap) bitmap.recycle(); output = CameraFileProvider.createCaptureUri(this);
      // "wt" opens the capture Uri for writing and truncates it. The rotated bitmap is recycled
      // whether or not encoding succeeds.
      try (java.io.OutputStream stream = getContentResolver().openOutputStream(output, "wt")) {
        if (!rotated.compress(Bitmap.CompressFormat.JPEG, 85, stream)) throw new IllegalStateException("Encoding failed");
      } finally { rotated.recycle(); }
      return output;
    } catch (Exception | OutOfMemoryError error) {
      if (output != null) try { getContentResolver().delete(output, null, null); } catch (Exception ignored) {}
      return null;
    }
  }

  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
  /**
   * The WebView is paused before the activity's own pause handling runs.
   */
  @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Only the in-flight camera Uri is saved; the camera result callback relies on it after
    // recreation.
    if (cameraUri != null) out.putString("camera", cameraUri.toString());
  }
  /**
   * Dismisses the dialog so its window is not left attached, cancels the page's chooser, and
   * destroys the WebView. Shutting down the executor stops it taking new work; a batch still
   * running afterwards deletes its own outputs, because its UI callback sees that the activity is
   * destroyed. Finally every recorded temporary file is deleted.
   */
  @Override protected void onDestroy() {
    if (pickerDialog != null) pickerDialog.dismiss();
    if (chooser != null) chooser.cancelPendingSelection();
    if (web != null) { web.stopLoading(); web.destroy(); web = null; }
    images.shutdown();
    for (Uri uri : temporaryPhotos) try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
    super.onDestroy();
  }
}
