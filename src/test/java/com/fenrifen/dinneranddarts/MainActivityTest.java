/*
 * Robolectric tests that start MainActivity as the launcher does and drive its WebView, native
 * bridge and window from outside. Most tests first bring the scorer page up, then act as the page
 * or the system by answering scripts, firing WebView client callbacks, changing connectivity or
 * configuration, or pressing back. They then check the page, the window colours, the recovery
 * screen and the values stored in the "b2-diagnostics" and "b2-appearance" preferences.
 * Preferences live in the test application, so a test that reads them after several launches
 * clears them first.
 */
package com.fenrifen.dinneranddarts;

import static com.fenrifen.dinneranddarts.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.*;
import android.os.Looper;
import android.webkit.*;
import android.widget.Button;

import com.fenrifen.dinneranddarts.web.NativeBridge;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String START_URL = "file:///android_asset/index.html";
  /**
   * One application instance is shared by every launch in a test, so preferences written by one
   * launch can still be read by the next.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Checks the launch path: the application class, the launcher intent's target, the loaded asset
   * URL, the "B2Native" bridge object and the light root background.
   */
  @Test public void launcherStartsScorerPageWithBridge() {
    assertTrue(app instanceof CrashCapture);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull(launch);
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView web = activity.webViewForTest();
    assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("B2Native") instanceof NativeBridge);
    // The light background is rgb(244, 246, 248); the dark theme tests expect rgb(3, 6, 9)
    // instead.
    assertEquals(Color.rgb(244, 246, 248), ((ColorDrawable) activity.rootForTest().getBackground()).getColor());
    System.out.println("MainActivity shows " + shadowOf(web).getLastLoadedUrl()
        + " with B2Native = " + shadowOf(web).getJavascriptInterface("B2Native").getClass().getName());
  }

  /**
   * Fires the page-finished callback and moves the main looper clock on by two seconds, so work
   * posted with a delay after the page loads also runs. The assertion then shows that the startup
   * probe script reading window.B2M22Runtime.getState has been evaluated.
   */
  private static void finishScorerPage(MainActivity activity) {
    WebView web = activity.webViewForTest();
    shadowOf(web).getWebViewClient().onPageFinished(web, START_URL);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(lastScript(web).contains("window.B2M22Runtime.getState"));
  }

  /**
   * A "failed" probe answer must record the stage, kind and time of the failure, drop the WebView
   * and show the recovery screen. Its export button asks for a document to be created, and its
   * restart button loads a new WebView with the bridge as the root's first child.
   */
  @Test public void startupProbeFailureShowsRecoveryWhoseRestartRebuildsTheWebView() {
    MainActivity activity = startMain();
    WebView first = activity.webViewForTest();
    finishScorerPage(activity);
    answer(first, "\"failed\"");

    SharedPreferences diagnostics = app.getSharedPreferences("b2-diagnostics", Context.MODE_PRIVATE);
    assertEquals("scoring_runtime", diagnostics.getString("startupFailureStage", ""));
    assertEquals("runtime_not_ready", diagnostics.getString("startupFailureKind", ""));
    assertTrue(diagnostics.getLong("startupFailureAt", 0) > 0);
    assertNull(activity.webViewForTest());
    assertNotNull(withText(activity.rootForTest(), activity.getString(R.string.startup_failed_title)));

    Button export = withText(activity.rootForTest(), activity.getString(R.string.export_diagnostics));
    export.performClick();
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals("B2-Flight-Lab-diagnostics.json", create.getStringExtra(Intent.EXTRA_TITLE));

    Button restart = withText(activity.rootForTest(), activity.getString(R.string.restart_b2));
    restart.performClick();
    WebView rebuilt = activity.webViewForTest();
    // assertNotSame proves that restart builds a fresh WebView rather than reattaching the one
    // that failed.
    assertNotSame(first, rebuilt);
    assertEquals(START_URL, shadowOf(rebuilt).getLastLoadedUrl());
    assertTrue(shadowOf(rebuilt).getJavascriptInterface("B2Native") instanceof NativeBridge);
    assertEquals(rebuilt, activity.rootForTest().getChildAt(0));
  }

  /**
   * Both "ready" and "recovery" must keep the same WebView and must not record a startup failure.
   */
  @Test public void startupProbeReadyOrRecoveringKeepsThePage() {
    for (String answer : new String[] {"\"ready\"", "\"recovery\""}) {
      // Clearing first means an earlier launch cannot leave a stored failure stage behind, so the
      // check covers only this run.
      app.getSharedPreferences("b2-diagnostics", Context.MODE_PRIVATE).edit().clear().commit();
      MainActivity activity = startMain();
      WebView web = activity.webViewForTest();
      finishScorerPage(activity);
      answer(web, answer);
      assertEquals(web, activity.webViewForTest());
      assertFalse(app.getSharedPreferences("b2-diagnostics", Context.MODE_PRIVATE).contains("startupFailureStage"));
    }
  }

  @Test public void rendererGoneStoresCrashCancelsFileChoiceAndShowsRecovery() {
    MainActivity activity = startMain();
    WebView web = activity.webViewForTest();
    // The slot starts non-null, so the later assertNull proves the pending file chooser was
    // answered with null, not merely left waiting.
    Uri[][] delivered = {new Uri[] {Uri.EMPTY}};
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> delivered[0] = uris,
        AppDriver.params(WebChromeClient.FileChooserParams.MODE_OPEN, false, "application/json"));

    // A renderer exit that reports a crash must be handled (true returned), cancel the open
    // chooser, store the time and the crash flag, and replace the WebView with the
    // renderer-restart screen.
    boolean handled = shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    });

    assertTrue(handled);
    assertNull(delivered[0]);
    SharedPreferences diagnostics = app.getSharedPreferences("b2-diagnostics", Context.MODE_PRIVATE);
    assertTrue(diagnostics.getLong("rendererAt", 0) > 0);
    assertTrue(diagnostics.getBoolean("rendererCrash", false));
    assertNull(activity.webViewForTest());
    assertNotNull(withText(activity.rootForTest(), activity.getString(R.string.renderer_restarted_title)));
  }

  /**
   * The bridge's online flag follows the active network's INTERNET capability. Losing the network
   * makes the registered callback post a b2:native-network event with resumed:false. At startup
   * the page already got resumed:true.
   */
  @Test public void platformInfoAndNetworkEventsFollowConnectivity() throws Exception {
    MainActivity activity = startMain();
    WebView web = activity.webViewForTest();
    NativeBridge bridge = bridge(activity);
    assertTrue(lastScript(web).contains("'b2:native-network',{detail:{resumed:true}}"));
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), internet);
    JSONObject info = new JSONObject(bridge.getPlatformInfo());
    assertEquals("android", info.getString("platform"));
    assertTrue(info.getBoolean("online"));
    assertTrue(bridge.isOnline());

    shadowOf(manager).clearAllNetworks();
    assertFalse(new JSONObject(bridge.getPlatformInfo()).getBoolean("online"));
    assertFalse(bridge.isOnline());

    // Exactly one network callback is expected; more would mean duplicate registration and
    // duplicate page events.
    assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
    shadowOf(manager).getNetworkCallbacks().iterator().next().onLost(null);
    idle();
    assertTrue(lastScript(web).contains("'b2:native-network',{detail:{resumed:false}}"));
  }

  /**
   * The preference starts as "system". Setting "dark" stores it, and the status bar, navigation
   * bar and root background all become rgb(3, 6, 9).
   */
  @Test public void themePreferenceColoursBarsAndBackgrounds() {
    MainActivity activity = startMain();
    NativeBridge bridge = bridge(activity);
    assertEquals("system", bridge.getThemePreference());
    assertFalse(bridge.isSystemDark());

    bridge.setThemePreference("dark");
    idle();
    int dark = Color.rgb(3, 6, 9);
    assertEquals("dark", app.getSharedPreferences("b2-appearance", Context.MODE_PRIVATE).getString("theme", ""));
    assertEquals("dark", bridge.getThemePreference());
    assertEquals(dark, activity.getWindow().getStatusBarColor());
    assertEquals(dark, activity.getWindow().getNavigationBarColor());
    assertEquals(dark, ((ColorDrawable) activity.rootForTest().getBackground()).getColor());

    // An unknown value and null must both be ignored, leaving the stored "dark" preference and bar
    // colour as they were.
    bridge.setThemePreference("purple");
    bridge.setThemePreference(null);
    idle();
    assertEquals("dark", bridge.getThemePreference());
    assertEquals(dark, activity.getWindow().getStatusBarColor());
  }

  @Test public void configurationChangeFollowsSystemThemeAndTellsThePage() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView web = activity.webViewForTest();
    Configuration night = new Configuration(activity.getResources().getConfiguration());
    // Clears only the night bits of uiMode and sets NIGHT_YES, keeping the other bits such as the
    // UI mode type. A day configuration thus becomes a night one.
    night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
    night.setLocale(Locale.forLanguageTag("zh-CN"));
    controller.configurationChange(night);

    // The same instance after configurationChange means the activity handled the change in place
    // instead of being recreated. The old WebView reference can then still be used to read the
    // scripts sent to the page.
    assertEquals(activity, controller.get());
    assertTrue(bridge(activity).isSystemDark());
    assertEquals(Color.rgb(3, 6, 9), activity.getWindow().getStatusBarColor());
    assertTrue(lastScript(web).contains("new Event('b2:theme-system')"));
    assertTrue(lastScript(web).contains("'b2:language-system',{detail:{language:\"zh-CN\"}}"));
  }

  /**
   * Back is first offered to the page through b2HandleNativeBack(). A "handled" answer keeps the
   * activity open, while "root" finishes it.
   */
  @Test public void systemBackLetsThePageHandleItOrClosesAtItsRoot() {
    MainActivity activity = startMain();
    WebView web = activity.webViewForTest();
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(lastScript(web).contains("window.b2HandleNativeBack()"));
    answer(web, "\"handled\"");
    assertFalse(activity.isFinishing());

    activity.getOnBackPressedDispatcher().onBackPressed();
    answer(web, "\"root\"");
    assertTrue(activity.isFinishing());
  }
}
