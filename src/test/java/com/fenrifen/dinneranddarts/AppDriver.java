/*
 * Static helpers that the Robolectric tests share. They start MainActivity, fetch the JavaScript
 * bridge registered under "B2Native", and replay the page's answers to evaluateJavascript calls.
 * They also answer a create-document request with a temporary file and run the main looper until a
 * condition holds. lastScript and answer see only the most recent evaluated script, so a test must
 * answer before the code under test evaluates another one.
 */
package com.fenrifen.dinneranddarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.fenrifen.dinneranddarts.web.NativeBridge;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as Android and the page would: starts screens, plays the page's answers. */
final class AppDriver {
  private AppDriver() {}

  static MainActivity startMain() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static NativeBridge bridge(MainActivity activity) {
    // The bridge comes from the interfaces registered on the activity's WebView, so it is the same
    // object the page would call. The cast fails if something other than a NativeBridge was
    // registered under that name.
    return (NativeBridge) shadowOf(activity.webViewForTest()).getJavascriptInterface("B2Native");
  }

  static String lastScript(WebView web) {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Answers the last evaluateJavascript call as the page would. */
  static void answer(WebView web, String value) {
    ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
    // When no script with a callback has been evaluated, this fails with a readable message
    // instead of a NullPointerException.
    assertNotNull("no script waits for an answer", callback);
    callback.onReceiveValue(value);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static View content(Activity activity) {
    return activity.findViewById(android.R.id.content);
  }

  /** Answers the activity's create-document request with a new file, as the document picker would. */
  static File exportTo(Activity activity, String expectedName) throws Exception {
    ShadowActivity screen = shadowOf(activity);
    Intent create = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals("application/json", create.getType());
    assertEquals(expectedName, create.getStringExtra(Intent.EXTRA_TITLE));
    File target = File.createTempFile("export", ".json");
    // Delivers a file: URI as the chosen document. The first toast afterwards is taken as the sign
    // that the write has finished.
    screen.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    idleUntil(() -> ShadowToast.getLatestToast() != null);
    return target;
  }

  /** Runs the main looper until the condition holds, letting worker threads finish. */
  static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    // Runs at most 1000 rounds of idling, each followed by a 10 ms sleep only while the condition
    // is still false. That bounds the wait to roughly ten seconds plus idle time before the final
    // check throws.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!condition.getAsBoolean()) Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
  }

  /** What the page's file input asks for. */
  static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... types) {
    // Only the mode, accept types and capture flag carry values. Title, filename hint and
    // createIntent return null.
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /** The view under root whose text is the given text. */
  static <T extends TextView> T withText(View root, CharSequence text) {
    // Searches depth first and checks the root before its children, so the first match in child
    // order wins. String.valueOf turns a null text into "null". The unchecked cast means a wrong T
    // only fails later, at the caller.
    if (root instanceof TextView view && text.toString().equals(String.valueOf(view.getText()))) {
      @SuppressWarnings("unchecked") T found = (T) view;
      return found;
    }
    if (root instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = withText(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
