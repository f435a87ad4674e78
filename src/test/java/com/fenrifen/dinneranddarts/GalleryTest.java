/*
 * Tests GalleryActivity, which a bridge call in MainActivity opens. It serves its page from app
 * assets at a fixed https URL and adds a native toolbar. readyGallery plays the page up to the
 * point where window.B2Gallery.ready answers true. The tests then check the upload button,
 * confirmations before opening outside links or leaving, and the asset loader's allowed paths.
 * They also check photo preparation: picked or captured images are re-encoded as upright,
 * size-limited JPEG files in the camera provider. Native graphics mode makes Bitmap compress and
 * decode produce real image data.
 */
package com.fenrifen.dinneranddarts;

import static com.fenrifen.dinneranddarts.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.*;
import android.widget.TextView;

import java.io.*;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
  private static final String URL = "https://photo-host.example/android-gallery/index.html";
  /**
   * Holds Uri.EMPTY until a file chooser callback replaces it, so waits can tell when delivery has
   * happened.
   */
  private Uri[] delivered = {Uri.EMPTY};

  private static Intent galleryIntent(String language, String theme, boolean upload, String league, String season, String origin) {
    MainActivity main = startMain();
    bridge(main).openGallery(language, theme, upload, league, season, origin);
    // openGallery starts the gallery as a plain activity, not for a result, so its intent is read
    // as the next started activity.
    return shadowOf(main).getNextStartedActivity();
  }

  private static WebResourceRequest request(String url) {
    // A minimal main-frame GET with a user gesture, enough for the client's load and intercept
    // decisions.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Starts the gallery and plays the page answering that it is ready. */
  private static ActivityController<GalleryActivity> readyGallery(Intent intent) {
    ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
    WebView web = controller.get().webViewForTest();
    assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    // Finishing the page load makes the activity probe window.B2Gallery.ready. Answering "true"
    // marks the gallery ready.
    shadowOf(web).getWebViewClient().onPageFinished(web, URL);
    assertEquals("Boolean(window.B2Gallery && window.B2Gallery.ready)", lastScript(web));
    answer(web, "true");
    return controller;
  }

  @Test public void openGalleryNormalisesExtras() {
    // A league name of 130 characters is cut to 120. The language, theme, upload flag, origin and
    // the season "20263" pass unchanged.
    Intent intent = galleryIntent("zh", "dark", true, "L".repeat(130), "20263", "home");
    assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("zh|dark|true|home|" + "L".repeat(120) + "|20263", intent.getStringExtra("language") + "|"
        + intent.getStringExtra("theme") + "|" + intent.getBooleanExtra("upload", false) + "|" + intent.getStringExtra("origin")
        + "|" + intent.getStringExtra("league") + "|" + intent.getStringExtra("season"));
    // Unknown values fall back: "fr" becomes en, "blue" becomes system, and origin "x" becomes
    // league. A null league becomes empty, and the season "2026-4" is dropped as empty.
    intent = galleryIntent("fr", "blue", false, null, "2026-4", "x");
    assertEquals("en|system|league||", intent.getStringExtra("language") + "|" + intent.getStringExtra("theme") + "|"
        + intent.getStringExtra("origin") + "|" + intent.getStringExtra("league") + "|" + intent.getStringExtra("season"));
  }

  @Test public void assetLoaderServesPageAndFontAndRefusesOtherPaths() throws Exception {
    GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
    WebView web = activity.webViewForTest();
    // Requests to the fixed URL are answered from assets rather than the network, and the page
    // served is the gallery page.
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(URL));
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("window.B2Gallery"));
    WebResourceResponse font = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
        request("https://photo-host.example/android-gallery/fonts/Questrial-Regular.ttf"));
    // The font is served from the assets fonts folder with the font/ttf type, byte for byte.
    assertEquals("font/ttf", font.getMimeType());
    try (InputStream asset = activity.getAssets().open("fonts/Questrial-Regular.ttf")) {
      assertArrayEquals(asset.readAllBytes(), font.getData().readAllBytes());
    }
    // Paths outside the allowed set return 404, including a script name and a parent-directory
    // path.
    for (String path : new String[] {"secret.json", "gallery.js", "../index.html"}) {
      assertEquals(404, shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
          request("https://photo-host.example/android-gallery/" + path)).getStatusCode());
    }
  }

  @Test public void readyPageEnablesUploadAndGetsLeaguePresetOrUploadFlow() {
    GalleryActivity activity = readyGallery(galleryIntent("en", "light", false, "Tuesday League", "20263", "league")).get();
    WebView web = activity.webViewForTest();
    // A ready page enables the upload button and shows the browse hint.
    assertTrue(withText(content(activity), "Upload photos").isEnabled());
    assertNotNull(withText(content(activity), "Browse photos · tap Upload photos to add yours"));
    // The league preset reaches the page with the league quoted as a JSON string and the season as
    // a string.
    assertTrue(lastScript(web).contains("target=" + JSONObject.quote("Tuesday League") + ",season=\"20263\""));
    withText(content(activity), "Upload photos").performClick();
    assertEquals("window.B2Gallery && window.B2Gallery.openUpload()", lastScript(web));

    // When the intent asks for upload, openUpload runs right after the page is ready, with no
    // button press. With language zh and origin home, the back label is shown in Chinese.
    activity = readyGallery(galleryIntent("zh", "dark", true, "", "", "home")).get();
    assertEquals("window.B2Gallery && window.B2Gallery.openUpload()", lastScript(activity.webViewForTest()));
    assertNotNull(withText(content(activity), "‹ 主页"));
  }

  @Test public void loadErrorOffersRetryThatReloads() {
    GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
    WebView web = activity.webViewForTest();
    shadowOf(web).getWebViewClient().onPageFinished(web, URL);
    // An answer of "false" leaves the page not ready. The status text offers a retry and upload
    // stays disabled.
    answer(web, "false");
    TextView status = withText(content(activity), "Photo controls could not load. Tap here to retry.");
    assertFalse(withText(content(activity), "Upload photos").isEnabled());
    // Clicking the status reloads the fixed URL and probes readiness again.
    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    status.performClick();
    assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    assertEquals("Boolean(window.B2Gallery && window.B2Gallery.ready)", lastScript(web));
  }

  @Test public void outsideLinksAskAndPendingUploadsAskBeforeLeaving() {
    GalleryActivity activity = readyGallery(galleryIntent("en", "system", false, "", "", "home")).get();
    WebView web = activity.webViewForTest();
    // A link within the gallery page loads in place and returns false. An outside link returns
    // true, and nothing starts until the user confirms.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(URL + "?album=2")));
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/photos")));
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(ask).getMessage().toString().startsWith("Open this link in your browser?"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Uri.parse("https://example.org/photos"), shadowOf(activity).getNextStartedActivity().getData());

    // Back asks the page for its upload state. The answer "pending" brings up the leave dialog,
    // and the activity finishes only after the positive button.
    activity.getOnBackPressedDispatcher().onBackPressed();
    answer(web, "\"pending\"");
    AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(leave).getMessage().toString().startsWith("Leave Gallery?"));
    assertFalse(activity.isFinishing());
    leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }

  /**
   * Writes a bitmap of the given size and format to a temporary file. A nonzero orientation is
   * stored as the EXIF orientation tag.
   */
  private static Uri image(Bitmap.CompressFormat format, int width, int height, int orientation) throws Exception {
    File file = File.createTempFile("photo", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(format, 90, out); }
    if (orientation != 0) {
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
      exif.saveAttributes();
    }
    return Uri.fromFile(file);
  }

  /**
   * Opens the chooser and picks a dialog item: 0 takes a photo, 1 picks from the gallery.
   */
  private void choose(GalleryActivity activity, int mode, int item) {
    WebView web = activity.webViewForTest();
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> delivered = uris, AppDriver.params(mode, false, "image/*"));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
  }

  /**
   * Decodes only the bounds of a prepared file, after checking that it sits under the camera
   * authority and is a JPEG.
   */
  private static BitmapFactory.Options bounds(GalleryActivity activity, Uri uri) throws Exception {
    assertEquals(activity.getPackageName() + ".camera", uri.getAuthority());
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, options); }
    assertEquals("image/jpeg", options.outMimeType);
    return options;
  }

  @Test public void pickedPhotosArePreparedAsTurnedScaledJpegs() throws Exception {
    ActivityController<GalleryActivity> controller = readyGallery(galleryIntent("en", "system", true, "", "", "home"));
    GalleryActivity activity = controller.get();
    ShadowActivity screen = shadowOf(activity);
    choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN, 1);
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(image(Bitmap.CompressFormat.JPEG, 300, 200, ExifInterface.ORIENTATION_ROTATE_90)));
    // Preparation runs off the main thread, so the test waits until delivered no longer holds the
    // starting array.
    idleUntil(() -> delivered == null || delivered.length != 1 || delivered[0] != Uri.EMPTY);
    BitmapFactory.Options turned = bounds(activity, delivered[0]);
    assertEquals(200, turned.outWidth);
    assertEquals(300, turned.outHeight);
    Uri first = delivered[0];

    choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, 1);
    File broken = File.createTempFile("broken", ".jpg");
    // The 4100-wide PNG comes out 1025 pixels wide, a quarter of its width. The empty file cannot
    // be decoded and is skipped, so two of the three items arrive and the status counts one
    // skipped.
    ClipData clip = ClipData.newRawUri("", image(Bitmap.CompressFormat.PNG, 4100, 100, 0));
    clip.addItem(new ClipData.Item(Uri.fromFile(broken)));
    clip.addItem(new ClipData.Item(image(Bitmap.CompressFormat.JPEG, 64, 64, 0)));
    Intent result = new Intent();
    result.setClipData(clip);
    delivered = new Uri[] {Uri.EMPTY};
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    idleUntil(() -> delivered == null || delivered.length != 1);
    assertEquals(2, delivered.length);
    assertEquals(1025, bounds(activity, delivered[0]).outWidth);
    assertEquals(64, bounds(activity, delivered[1]).outWidth);
    assertNotNull(withText(content(activity),
        "2 photos ready. Review and publish below. 1 unsupported photos skipped."));

    // Destroying the activity deletes the prepared files under cache/camera, from both the first
    // and the second pick.
    controller.pause().stop().destroy();
    assertFalse(new File(activity.getCacheDir(), "camera/" + first.getLastPathSegment()).exists());
    assertFalse(new File(activity.getCacheDir(), "camera/" + delivered[1].getLastPathSegment()).exists());
  }

  @Test public void cameraPhotoIsPreparedIntoANewFile() throws Exception {
    GalleryActivity activity = readyGallery(galleryIntent("en", "system", true, "", "", "home")).get();
    shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN, 0);
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.class);
    try (InputStream photo = activity.getContentResolver().openInputStream(image(Bitmap.CompressFormat.PNG, 40, 30, 0));
         OutputStream out = activity.getContentResolver().openOutputStream(output)) {
      photo.transferTo(out);
    }
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    idleUntil(() -> delivered == null || delivered[0] != Uri.EMPTY);
    // The captured PNG is re-encoded into a new JPEG URI, so the page never receives the raw
    // capture URI.
    assertNotEquals(output, delivered[0]);
    assertEquals(40, bounds(activity, delivered[0]).outWidth);
  }

  @Test public void moreThanTwentyPhotosAreRefused() throws Exception {
    GalleryActivity activity = readyGallery(galleryIntent("en", "system", false, "", "", "home")).get();
    choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, 1);
    Uri photo = image(Bitmap.CompressFormat.JPEG, 8, 8, 0);
    ClipData clip = ClipData.newRawUri("", photo);
    // One item plus twenty copies makes 21, over the limit of 20. The callback gets null right
    // away and the limit message is shown.
    for (int i = 1; i <= 20; i++) clip.addItem(new ClipData.Item(Uri.parse(photo + "?copy=" + i)));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    assertNull(delivered);
    assertNotNull(withText(content(activity), "Choose up to 20 photos at a time."));
  }
}
