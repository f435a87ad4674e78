/*
 * Installs a process-wide uncaught-exception hook as soon as the application's base context is
 * attached. The hook turns the throwable into a JSON summary through summarize and writes it to
 * private preferences under lastCrash. It then passes the crash to the handler that was installed
 * before it, or kills the process if there was none. Only the latest crash is kept, and
 * DiagnosticsActivity reads it back through the shared PREFS name.
 */
package com.fenrifen.dinneranddarts;

import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists redacted crash summaries before the normal default handler continues. */
public final class CrashCapture extends Application {
  static final String PREFS = "b2-crash-capture";

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
      try {
        // commit writes before returning, unlike apply, which matters because the process is about
        // to end; any failure here is swallowed so the crash still reaches the handler below.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("lastCrash", summarize(crash).toString()).commit();
      } catch (Throwable ignored) {}
      if (previous != null) previous.uncaughtException(thread, crash);
      else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
    });
  }

  static JSONObject summarize(Throwable crash) throws JSONException {
    JSONObject out = new JSONObject();
    out.put("id", UUID.randomUUID().toString());
    out.put("timestamp", System.currentTimeMillis());
    out.put("version", BuildConfig.VERSION_NAME);
    JSONArray causes = new JSONArray();
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    Throwable current = crash;
    // Stops after six levels or when a throwable repeats by identity, so a cycle such as A caused
    // by B caused by A yields two entries instead of looping.
    for (int depth = 0; current != null && depth < 6 && seen.add(current); depth++, current = current.getCause()) {
      JSONObject cause = new JSONObject();
      cause.put("type", current.getClass().getName());
      JSONArray frames = new JSONArray();
      StackTraceElement[] trace = current.getStackTrace();
      // At most 24 frames per cause, each formatted as class.method:line; exception messages are
      // never stored.
      for (int i = 0; i < Math.min(trace.length, 24); i++) {
        StackTraceElement f = trace[i];
        frames.put(f.getClassName() + "." + f.getMethodName() + ":" + f.getLineNumber());
      }
      cause.put("frames", frames);
      causes.put(cause);
    }
    out.put("causes", causes);
    return out;
  }
}
