/*
 * Robolectric tests of the update flow: the page-gated check from MainActivity, the release
 * dialog, the launch of UpdateActivity, and UpdateActivity's download, verification and rejection
 * of bad releases. Tests that need a release start the local HTTPS UpdateServer on port 443, which
 * serves a release JSON and an unsigned package file. Tests without it exercise the
 * unreachable-server path. The @After method stops whatever server a test started, so each test
 * begins with a free port.
 */
package com.fenrifen.dinneranddarts;

import static com.fenrifen.dinneranddarts.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.*;

import com.sun.net.httpserver.HttpsServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private HttpsServer server;

  private void startServer() throws Exception { server = UpdateServer.start(443); }

  /**
   * The null check is needed because several tests never start a server.
   */
  @After public void stopServer() { if (server != null) server.stop(0); }

  /** The page allows the update, then the worker's answer comes back and the page allows it again. */
  private static void checkAndAllow(MainActivity activity, String language) throws Exception {
    WebView web = activity.webViewForTest();
    bridge(activity).checkForUpdates(true, language);
    // The check first asks the page whether installing is allowed; answering "true" lets the fetch
    // run on another thread.
    assertTrue(lastScript(web).contains("window.B2AppUpdates.canInstall()"));
    ValueCallback<String> first = shadowOf(web).getLastEvaluatedJavascriptCallback();
    answer(web, "true");
    // Waits for either a new script callback, meaning the page is asked again after a release was
    // found, or a second toast. The first toast is "Checking for updates…", so a second one is the
    // failure message.
    idleUntil(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != first || ShadowToast.shownToastCount() > 1);
  }

  @Test public void newerReleaseShowsDialogThatOpensUpdateScreen() throws Exception {
    startServer();
    MainActivity activity = startMain();
    WebView web = activity.webViewForTest();
    checkAndAllow(activity, "en");
    assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
    // This second "true" is the page's consent after the fetch, and it makes the release dialog
    // appear.
    answer(web, "true");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("B2 update: 7.0.130", shadowOf(dialog).getTitle().toString());
    assertEquals("Faster score entry and gallery fixes.\n\nYour saved games and settings will be kept.",
        shadowOf(dialog).getMessage().toString());

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Pressing Update asks the page once more, and only after this "true" is UpdateActivity
    // started with the release JSON and language.
    answer(web, "true");
    Intent update = shadowOf(activity).getNextStartedActivity();
    assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
    assertEquals("en", update.getStringExtra("language"));
    JSONObject release = new JSONObject(update.getStringExtra("release"));
    // The values 60730 and the download path come from the server's release.json and the file name
    // it builds from versionName.
    assertEquals(60730, release.getInt("versionCode"));
    assertEquals("/downloads/B2-Flight-Lab-7.0.130.apk", release.getString("url"));
  }

  @Test public void chineseLanguagePicksChineseNotes() throws Exception {
    startServer();
    MainActivity activity = startMain();
    checkAndAllow(activity, "zh-CN");
    answer(activity.webViewForTest(), "true");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("B2 更新：7.0.130", shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("更快的计分输入和相册修复。"));
  }

  /**
   * No server is started here, so the fetch fails. With a manual check this shows the failure
   * toast and no dialog.
   */
  @Test public void unreachableServerReportsFailureWhenManual() throws Exception {
    MainActivity activity = startMain();
    checkAndAllow(activity, "en");
    assertEquals("Could not check for updates. Try again when connected.", ShadowToast.getTextOfLatestToast());
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
  }

  /**
   * A "false" answer to canInstall blocks the check. Only the manual check (true) shows a toast,
   * so the count stays at 1 after the automatic one.
   */
  @Test public void runningGameRefusesTheCheck() throws Exception {
    MainActivity activity = startMain();
    bridge(activity).checkForUpdates(true, "en");
    answer(activity.webViewForTest(), "false");
    idle();
    assertEquals("Finish the current game before checking for updates.", ShadowToast.getTextOfLatestToast());
    assertEquals(1, ShadowToast.shownToastCount());

    bridge(activity).checkForUpdates(false, "en");
    answer(activity.webViewForTest(), "false");
    assertEquals(1, ShadowToast.shownToastCount());
  }

  private static UpdateActivity openUpdate(String release) {
    return Robolectric.buildActivity(UpdateActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
            .putExtra("release", release).putExtra("language", "en")).setup().get();
  }

  /**
   * Clicks Download and waits until the status text starts with "Update check failed". It then
   * returns the throwable of the newest "B2Update" log entry, which holds the verification or
   * checksum error.
   */
  private static Throwable downloadFailure(UpdateActivity activity) throws Exception {
    withText(content(activity), "Download update").performClick();
    TextView status = withText(content(activity), "Downloading…");
    idleUntil(() -> status.getText().toString().startsWith("Update check failed"));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("B2Update");
    return logs.get(logs.size() - 1).throwable;
  }

  @Test public void downloadRunsToTheEndAndVerificationRefusesUnsignedPackage() throws Exception {
    startServer();
    UpdateActivity activity = openUpdate(UpdateRelease.fetch("en").json);
    assertTrue(withText(content(activity), "Installed: 7.0.124\nAvailable: 7.0.130") != null);
    Throwable failure = downloadFailure(activity);
    // Walks content, then its first child, then that child's first child. The progress bar is the
    // fifth child (index 4) of that column.
    ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) content(activity)).getChildAt(0)).getChildAt(0);
    assertEquals(100, ((ProgressBar) column.getChildAt(4)).getProgress());
    // Either message is accepted because the package file served is not signed with the release
    // key, and which check fails first depends on that file.
    assertTrue(failure.getMessage(), failure.getMessage().equals("Update package/version mismatch")
        || failure.getMessage().equals("Update signer mismatch"));
    assertTrue(withText(content(activity), "Download update").isEnabled());
    java.io.File apk = new java.io.File(activity.getCacheDir(), "updates/B2-Flight-Lab-7.0.130.apk");
    assertFalse(apk.exists());
    assertEquals("content://com.fenrifen.dinneranddarts.continuity.updates/updates/B2-Flight-Lab-7.0.130.apk",
        androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk).toString());
  }

  @Test public void mismatchedChecksumFailsTheDownload() throws Exception {
    startServer();
    JSONObject release = new JSONObject(UpdateRelease.fetch("en").json);
    // Sixty-four zeros have the length of a SHA-256 hex digest but will not match the real file,
    // so only the checksum comparison can fail.
    release.put("sha256", "0".repeat(64));
    assertEquals("Update checksum failed", downloadFailure(openUpdate(release.toString())).getMessage());
  }

  @Test public void invalidOrNotNewerReleaseClosesTheScreen() throws Exception {
    startServer();
    JSONObject release = new JSONObject(UpdateRelease.fetch("en").json);
    assertFalse(openUpdate(release.toString()).isFinishing());
    assertTrue(openUpdate(null).isFinishing());
    assertTrue(openUpdate(release.put("package", "com.example.other").toString()).isFinishing());
    // The package is restored so that only versionCode differs. The release with 60722, below the
    // fetched 60730, must close the screen.
    release.put("package", "com.fenrifen.dinneranddarts.continuity");
    assertTrue(openUpdate(release.put("versionCode", 60722).toString()).isFinishing());
  }
}
