/*
 * Exercises how MainActivity's WebChromeClient answers the page's file inputs. Image types get a
 * dialog offering camera or gallery, and other types open the document picker. The camera route
 * asks for permission and captures into a content URI served by CameraFileProvider under the
 * package name plus ".camera". Tests play the other apps by delivering results through the shadow
 * activity, and the URIs handed back land in delivered. The last two tests call the provider
 * directly through the ContentResolver.
 */
package com.fenrifen.dinneranddarts;

import static com.fenrifen.dinneranddarts.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.net.Uri;
import android.provider.*;
import android.webkit.*;

import com.fenrifen.dinneranddarts.provider.CameraFileProvider;

import java.io.*;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final MainActivity activity = startMain();
  private final ShadowActivity screen = shadowOf(activity);
  private final WebView web = activity.webViewForTest();
  /**
   * Starts as an array holding Uri.EMPTY, so a test can tell a callback that has not run yet apart
   * from one that delivered null.
   */
  private Uri[] delivered = {Uri.EMPTY};

  static WebChromeClient.FileChooserParams params(boolean capture, String... types) {
    return AppDriver.params(WebChromeClient.FileChooserParams.MODE_OPEN, capture, types);
  }

  private void choose(WebChromeClient.FileChooserParams params) {
    // The client must return true to claim the request. The callback then replaces delivered with
    // whatever the chooser returns.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> delivered = uris, params));
  }

  private void installCameraApp() {
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.Capture";
    // Registers an app that answers ACTION_IMAGE_CAPTURE, so the camera intent can resolve.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
  }

  @Test public void imageInputChooserPicksFromGallery() {
    choose(params(false, "image/*"));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.add_photo), shadowOf(dialog).getTitle().toString());
    assertArrayEquals(new CharSequence[] {activity.getString(R.string.take_photo),
        activity.getString(R.string.choose_from_gallery)}, shadowOf(dialog).getItems());

    // Item 1 is the gallery choice, which opens the system photo picker. A single picked image
    // comes back as the intent data.
    shadowOf(dialog).clickOnItem(1);
    Intent picker = screen.getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
    Uri photo = Uri.parse("content://media/picker/0/photo/7");
    screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, delivered);
  }

  @Test public void chooserCancelAndSecondChooserGetNull() {
    choose(params(false, "image/png"));
    Uri[][] second = {new Uri[] {Uri.EMPTY}};
    // A second chooser opened while the first is pending gets null at once. The first callback is
    // left untouched.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> second[0] = uris, params(false, "*/*"));
    assertNull(second[0]);
    assertArrayEquals(new Uri[] {Uri.EMPTY}, delivered);
    // The dialog's negative button cancels. After the looper idles, the pending callback receives
    // null.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertNull(delivered);
  }

  @Test public void takePhotoAsksCameraPermissionThenCapturesIntoProviderFile() throws Exception {
    installCameraApp();
    choose(params(false, "image/*"));
    // Item 0 is take photo, which requests the CAMERA permission before any camera intent starts.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // The test delivers the permission result to the activity itself.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});

    Intent capture = screen.getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // The capture target belongs to the app's camera authority. The intent grants the camera app
    // write access to it.
    assertEquals(app.getPackageName() + ".camera", output.getAuthority());
    assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
      out.write("jpeg bytes".getBytes(StandardCharsets.US_ASCII));
    }
    // The camera returns no data. The URI handed to the page is the output URI the app created.
    screen.receiveResult(capture, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, delivered);
  }

  @Test public void cameraRefusedOrCancelledHandsNullAndDropsTheFile() throws Exception {
    installCameraApp();
    // With capture set and a JPEG type, no dialog is shown and the permission request comes first.
    choose(params(true, "image/jpeg"));
    ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertNull(delivered);
    // The only activity started was the permission request itself; no camera intent followed the
    // denial.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivityForResult().intent.getAction());
    assertNull(screen.getNextStartedActivityForResult());

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    delivered = new Uri[] {Uri.EMPTY};
    // With permission now granted, the chooser goes straight to the camera intent.
    choose(params(true, "image/jpeg"));
    Intent capture = screen.getNextStartedActivityForResult().intent;
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    screen.receiveResult(capture, Activity.RESULT_CANCELED, null);
    assertNull(delivered);
    // After a cancel, querying the URI still yields a row, but with size 0, and the file under
    // cache/camera is gone.
    try (Cursor gone = app.getContentResolver().query(output, null, null, null, null)) {
      gone.moveToFirst();
      assertEquals(0, gone.getLong(gone.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    assertFalse(new java.io.File(app.getCacheDir(), "camera/" + output.getLastPathSegment()).exists());
  }

  @Test public void otherTypesOpenTheDocumentPicker() {
    choose(params(false, "application/pdf", "text/csv"));
    Intent picker = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertArrayEquals(new String[] {"application/pdf", "text/csv"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri document = Uri.parse("content://com.example.docs/document/42");
    screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    assertArrayEquals(new Uri[] {document}, delivered);

    choose(params(false));
    picker = screen.getNextStartedActivityForResult().intent;
    assertArrayEquals(new String[] {"*/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    screen.receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertNull(delivered);
  }

  @Test public void cameraFilesAreWrittenReadQueriedAndDeleted() throws Exception {
    ContentResolver resolver = app.getContentResolver();
    // Capture URIs use the content scheme with the package name plus ".camera" as authority, and
    // they report image/jpeg.
    Uri uri = CameraFileProvider.createCaptureUri(app);
    assertEquals("content", uri.getScheme());
    assertEquals("com.fenrifen.dinneranddarts.continuity.camera", uri.getAuthority());
    assertEquals("image/jpeg", resolver.getType(uri));
    byte[] data = "photo data".getBytes(StandardCharsets.US_ASCII);
    // Opens with "wt", write and truncate, and then reads back the same bytes.
    try (OutputStream out = resolver.openOutputStream(uri, "wt")) { out.write(data); }
    try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(data, in.readAllBytes()); }
    try (Cursor row = resolver.query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      // The query row reports the last path segment as display name and the written byte count as
      // size.
      assertEquals(uri.getLastPathSegment(), row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(data.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    assertEquals(1, resolver.delete(uri, null, null));
    // The second delete finds no file and reports zero rows.
    assertEquals(0, resolver.delete(uri, null, null));
  }

  @Test public void cameraFilesOutsideTheCameraFolderAreRefused() throws Exception {
    ContentResolver resolver = app.getContentResolver();
    // A file beside the camera folder in the cache directory must stay unreadable and undeleted
    // through the provider.
    java.io.File outside = new java.io.File(app.getCacheDir(), "secret.txt");
    java.nio.file.Files.writeString(outside.toPath(), "private");
    String authority = app.getPackageName() + ".camera";
    // Three URIs are refused: a parent path, an encoded-slash traversal, and the bare authority
    // with no path. For each, opening throws FileNotFoundException with a message, the query
    // returns an empty cursor, and delete reports zero.
    for (Uri uri : new Uri[] {Uri.parse("content://" + authority + "/.."),
        Uri.parse("content://" + authority + "/..%2Fsecret.txt"), Uri.parse("content://" + authority)}) {
      try (InputStream in = resolver.openInputStream(uri)) {
        fail("opened " + uri);
      } catch (FileNotFoundException expected) {
        assertNotNull(expected.getMessage());
      }
      try (Cursor row = resolver.query(uri, null, null, null, null)) {
        assertEquals(0, row.getCount());
      }
      assertEquals(0, resolver.delete(uri, null, null));
    }
    assertTrue(outside.exists());
  }
}
