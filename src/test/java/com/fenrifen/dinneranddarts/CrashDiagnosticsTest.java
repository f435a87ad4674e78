/*
 * Verifies three things. CrashCapture records a summary of an uncaught exception in the
 * "b2-crash-capture" preferences and still passes the exception to the handler installed before
 * it. summarize bounds cause chains and stack frames. DiagnosticsActivity exports a report that
 * joins that summary with the startup and renderer failure values kept in "b2-diagnostics".
 * crashInThread sets up the handler order found on a device: first a recording default handler,
 * then CrashCapture attached in front of it.
 */
package com.fenrifen.dinneranddarts;

import static com.fenrifen.dinneranddarts.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CrashDiagnosticsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** As on Android: the platform's handler comes first, then the app attaches and hooks in front of it. */
  private Throwable crashInThread(Throwable crash) throws InterruptedException {
    // The previous default handler is restored in finally, so the recording handler does not leak
    // into later tests in the same JVM.
    Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
    // A one-element array lets the lambda store the error. thread.join makes that write visible to
    // this thread before it is read.
    Throwable[] platform = new Throwable[1];
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> platform[0] = error);
    try {
      // Attaching after the recording handler is set makes CrashCapture see that handler as the
      // earlier one it must forward to.
      new CrashCapture().attachBaseContext(app.getBaseContext());
      // The cast means callers may only pass unchecked exceptions. A checked one would fail the
      // cast inside the worker thread.
      Thread thread = new Thread(() -> { throw (RuntimeException) crash; }, "scorer-worker");
      thread.start();
      thread.join();
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(saved);
    }
    return platform[0];
  }

  @Test public void uncaughtCrashLeavesSummaryAndReachesEarlierHandler() throws Exception {
    IllegalStateException crash = new IllegalStateException("pin 4321 for player Ann",
        new java.io.IOException("secret path /data/ann"));
    // The earlier handler must receive the very same Throwable object, not a wrapper or a copy.
    assertSame(crash, crashInThread(crash));

    JSONObject summary = new JSONObject(
        app.getSharedPreferences("b2-crash-capture", Context.MODE_PRIVATE).getString("lastCrash", "{}"));
    assertEquals("7.0.124", summary.getString("version"));
    JSONArray causes = summary.getJSONArray("causes");
    assertEquals(2, causes.length());
    assertEquals("java.lang.IllegalStateException", causes.getJSONObject(0).getString("type"));
    assertEquals("java.io.IOException", causes.getJSONObject(1).getString("type"));
    // The first stored frame is this test method because the stack trace is captured where the
    // exception is constructed, not where the thread throws it. Frames are stored as
    // class.method:line.
    assertTrue(causes.getJSONObject(0).getJSONArray("frames").getString(0)
        .startsWith(CrashDiagnosticsTest.class.getName() + ".uncaughtCrashLeavesSummaryAndReachesEarlierHandler:"));
    // The messages of both the exception and its cause must be absent from the summary; only types
    // and frames are kept.
    assertFalse(summary.toString().contains("4321"));
    assertFalse(summary.toString().contains("secret"));
  }

  @Test public void summaryStopsAtCycleDepthAndFrameLimits() throws Exception {
    RuntimeException first = new RuntimeException("a");
    IllegalArgumentException second = new IllegalArgumentException("b", first);
    first.initCause(second);
    // first and second cause each other. The summary stops at the repeat and records two entries
    // instead of looping.
    assertEquals(2, CrashCapture.summarize(first).getJSONArray("causes").length());

    Throwable chain = new Error("root");
    for (int i = 0; i < 9; i++) chain = new RuntimeException("level " + i, chain);
    // Ten throwables, an Error wrapped nine times, are cut to the first six causes.
    assertEquals(6, CrashCapture.summarize(chain).getJSONArray("causes").length());

    RuntimeException deep = new RuntimeException("deep");
    StackTraceElement[] frames = new StackTraceElement[40];
    for (int i = 0; i < frames.length; i++) frames[i] = new StackTraceElement("a.B", "m" + i, "B.java", i);
    deep.setStackTrace(frames);
    JSONArray stored = CrashCapture.summarize(deep).getJSONArray("causes").getJSONObject(0).getJSONArray("frames");
    assertEquals(24, stored.length());
    assertEquals("a.B.m23:23", stored.getString(23));
  }

  @Test public void diagnosticsScreenExportsIndentedReportAndOpensApp() throws Exception {
    // The crash is recorded first so that the exported report has a lastJavaCrash entry to check.
    crashInThread(new UnsupportedOperationException("private"));
    app.getSharedPreferences("b2-diagnostics", Context.MODE_PRIVATE).edit()
        .putString("startupFailureStage", "scoring_runtime").putString("startupFailureKind", "runtime_not_ready")
        .putLong("startupFailureAt", 1234L).putLong("rendererAt", 5678L).commit();
    DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class,
        new Intent(app, DiagnosticsActivity.class)).setup().get();
    ShadowActivity screen = shadowOf(activity);

    withText(content(activity), activity.getString(R.string.export_diagnostics)).performClick();
    File target = exportTo(activity, "B2-Flight-Lab-diagnostics.json");

    String written = Files.readString(target.toPath());
    // The report is written with two-space indentation, with the schema key on its own indented
    // line.
    assertTrue(written.contains("\n  \"schema\": \"b2-native-crash-diagnostics-v1\""));
    JSONObject report = new JSONObject(written);
    assertEquals("java.lang.UnsupportedOperationException",
        report.getJSONObject("lastJavaCrash").getJSONArray("causes").getJSONObject(0).getString("type"));
    assertEquals("scoring_runtime", report.getString("lastStartupFailureStage"));
    assertEquals("runtime_not_ready", report.getString("lastStartupFailureKind"));
    assertEquals(1234L, report.getLong("lastStartupFailureAt"));
    assertEquals(5678L, report.getLong("lastRendererExitAt"));
    assertEquals(60722, report.getInt("versionCode"));
    // A successful export shows the same backup_saved message that backups use.
    assertEquals(activity.getString(R.string.backup_saved), ShadowToast.getTextOfLatestToast());

    // The open-app button must start MainActivity.
    withText(content(activity), activity.getString(R.string.diagnostics_open_app)).performClick();
    assertEquals(MainActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void cancelledOrUnwritableExportWritesNothing() throws Exception {
    DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
    ShadowActivity screen = shadowOf(activity);
    withText(content(activity), activity.getString(R.string.export_diagnostics)).performClick();
    File target = File.createTempFile("diagnostics", ".json");
    // Cancelling leaves the empty temporary file at zero length and shows no toast, even though
    // the result carries a URI.
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
        new Intent().setData(Uri.fromFile(target)));
    assertEquals(0, target.length());
    assertEquals(null, ShadowToast.getLatestToast());

    withText(content(activity), activity.getString(R.string.export_diagnostics)).performClick();
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(new File(target, "not-a-folder/report.json"))));
    assertEquals(activity.getString(R.string.backup_save_failed), ShadowToast.getTextOfLatestToast());
  }
}
