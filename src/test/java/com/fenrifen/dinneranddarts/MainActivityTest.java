package com.fenrifen.dinneranddarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import com.fenrifen.dinneranddarts.web.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launcherStartsScorerPageWithBridge() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof CrashCapture);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull(launch);
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView web = activity.webViewForTest();
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("B2Native") instanceof NativeBridge);
    assertEquals(Color.rgb(244, 246, 248), ((ColorDrawable) activity.rootForTest().getBackground()).getColor());
    System.out.println("MainActivity shows " + shadowOf(web).getLastLoadedUrl()
        + " with B2Native = " + shadowOf(web).getJavascriptInterface("B2Native").getClass().getName());
  }
}
