/*
 * Covers how MainActivity hands registration links to the page and how bridge exports reach a
 * document the user picks. A link can arrive from a VIEW intent at start, from a later new intent,
 * or from the QR scan screen. The page can take it through window.B2Registration.receive;
 * otherwise the link waits for takeRegistrationLink, which hands it out once. Exports go through
 * ACTION_CREATE_DOCUMENT and report back through a toast and window.b2NativeExportResult.
 */
package com.fenrifen.dinneranddarts;

import static com.fenrifen.dinneranddarts.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.webkit.WebView;

import com.fenrifen.dinneranddarts.web.NativeBridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ExportRegistrationTest {
  /**
   * The link is 45 characters long. The over-long links below add enough to pass 1000 characters.
   */
  private static final String LINK = "https://b2.example/register?board=7&code=AB12";

  @Test public void registrationLinkFromStartIntentIsHandedOnce() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
    NativeBridge bridge = bridge(activity);
    assertEquals(LINK, bridge.takeRegistrationLink());
    // Taking the link consumes it, so a second take gives an empty string.
    assertEquals("", bridge.takeRegistrationLink());
    MainActivity longLink = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "x".repeat(1000)))).setup().get();
    // At 1045 characters the start link is dropped and nothing is kept for the page.
    assertEquals("", bridge(longLink).takeRegistrationLink());
  }

  @Test public void registrationLinkFromNewIntentReachesThePage() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = controller.get().webViewForTest();
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
    // The link is quoted with JSONObject.quote before it is placed in the script, so quotes in it
    // cannot end the string early.
    assertTrue(lastScript(web).contains("window.B2Registration.receive(" + JSONObject.quote(LINK) + ")"));
    // An answer of "false" means the page did not accept the link, so it stays waiting for
    // takeRegistrationLink. An answer of "true" consumes it.
    answer(web, "false");
    assertEquals(LINK, bridge(controller.get()).takeRegistrationLink());

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "&again")));
    answer(web, "true");
    assertEquals("", bridge(controller.get()).takeRegistrationLink());

    String tooLong = "https://b2.example/r?c=" + "x".repeat(1002);
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tooLong)));
    // The last evaluated script is still the one carrying "&again", which shows that no script was
    // run for the 1025-character link.
    assertTrue(lastScript(web).contains("&again"));
    assertEquals("", bridge(controller.get()).takeRegistrationLink());
  }

  @Test public void scannedRegistrationCodeReachesThePage() {
    MainActivity activity = startMain();
    WebView web = activity.webViewForTest();
    bridge(activity).scanRegistrationCode();
    Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(RegistrationCaptureActivity.class.getName(), scan.getComponent().getClassName());
    // The scan is limited to QR codes through the SCAN_FORMATS extra, and the scan screen returns
    // its text in SCAN_RESULT.
    assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", LINK));
    assertTrue(lastScript(web).contains("window.B2Registration.receive(" + JSONObject.quote(LINK) + ")"));
  }

  @Test public void jsonBackupIsWrittenToTheChosenDocument() throws Exception {
    MainActivity activity = startMain();
    String json = "{\"games\":[{\"name\":\"Dinner 501\"}]}";
    bridge(activity).exportJson("league-backup.json", json);
    File target = exportTo(activity, "league-backup.json");
    assertEquals(json, Files.readString(target.toPath()));
    String saved = activity.getString(R.string.backup_saved);
    assertEquals(saved, ShadowToast.getTextOfLatestToast());
    // The outcome and message go back to the page in one script. The leading existence check keeps
    // it harmless when the page defines no handler.
    assertEquals("window.b2NativeExportResult&&window.b2NativeExportResult(true,\"" + saved + "\")",
        lastScript(activity.webViewForTest()));
  }

  @Test public void exportUsesDefaultNameIgnoresSecondRequestAndReportsCancel() {
    MainActivity activity = startMain();
    ShadowActivity screen = shadowOf(activity);
    // A blank name falls back to the default file name. The second request, made while the first
    // is still open, starts no picker.
    bridge(activity).exportJson("  ", "{}");
    bridge(activity).exportJson("second.json", "{}");
    Intent create = screen.getNextStartedActivityForResult().intent;
    assertEquals("b2-flight-lab-backup.json", create.getStringExtra(Intent.EXTRA_TITLE));
    assertNull(screen.getNextStartedActivityForResult());

    // A cancel with no data reports backup_cancelled and false to the page.
    screen.receiveResult(create, Activity.RESULT_CANCELED, null);
    String cancelled = activity.getString(R.string.backup_cancelled);
    assertEquals(cancelled, ShadowToast.getTextOfLatestToast());
    assertEquals("window.b2NativeExportResult&&window.b2NativeExportResult(false,\"" + cancelled + "\")",
        lastScript(activity.webViewForTest()));

    // Once the first export has finished, a request with null name and null content still opens a
    // picker under the default name.
    bridge(activity).exportJson(null, null);
    assertEquals("b2-flight-lab-backup.json",
        screen.getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
  }

  @Test public void diagnosticsExportFromTheBridgeCarriesStoredFailures() throws Exception {
    // Failure values are stored before MainActivity starts so the bridge's diagnostics export has
    // them to include.
    RuntimeEnvironment.getApplication().getSharedPreferences("b2-diagnostics", Context.MODE_PRIVATE).edit()
        .putString("startupFailureStage", "scoring_runtime").putString("startupFailureKind", "runtime_not_ready")
        .putLong("rendererAt", 99L).commit();
    MainActivity activity = startMain();
    bridge(activity).exportDiagnostics();
    JSONObject report = new JSONObject(Files.readString(exportTo(activity, "B2-Flight-Lab-diagnostics.json").toPath()));
    assertEquals("b2-android-diagnostics-v3", report.getString("schema"));
    assertEquals("com.fenrifen.dinneranddarts.continuity", report.getString("package"));
    assertEquals("scoring_runtime", report.getString("lastStartupFailureStage"));
    assertEquals("runtime_not_ready", report.getString("lastStartupFailureKind"));
    assertEquals(99L, report.getLong("lastRendererExitAt"));
    // The user agent recorded in the report ends with the app's own project token.
    assertTrue(report.getJSONObject("display").getString("userAgent").endsWith("B2NativeProject/6.5.15"));
    assertTrue(lastScript(activity.webViewForTest()).startsWith("window.b2NativeExportResult&&window.b2NativeExportResult(true,"));
  }
}
