package com.fenrifen.dinneranddarts;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrifen.dinneranddarts.web.NativeBridge;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives the app as Android and the page would: starts screens, plays the page's answers. */
final class AppDriver {
  private AppDriver() {}

  static MainActivity startMain() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static NativeBridge bridge(MainActivity activity) {
    return (NativeBridge) shadowOf(activity.webViewForTest()).getJavascriptInterface("B2Native");
  }

  static String lastScript(WebView web) {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Answers the last evaluateJavascript call as the page would. */
  static void answer(WebView web, String value) {
    ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
    assertNotNull("no script waits for an answer", callback);
    callback.onReceiveValue(value);
  }

  /** Runs the main looper until the condition holds, letting worker threads finish. */
  static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!condition.getAsBoolean()) Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
  }

  /** The view under root whose text is the given text. */
  static <T extends TextView> T withText(View root, CharSequence text) {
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
