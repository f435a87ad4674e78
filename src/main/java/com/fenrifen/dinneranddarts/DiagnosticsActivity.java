/*
 * Builds a screen in code with an export button and a button that opens MainActivity. Export asks
 * the system document picker for a JSON destination. When onActivityResult receives that URI,
 * report gathers build and device facts, the last crash summary written by CrashCapture,
 * startup-failure values from the b2-diagnostics preferences and, on Android 11 and later, recent
 * process exit records, and writes them as indented JSON. Nothing is cached: every export rebuilds
 * the report.
 */
package com.fenrifen.dinneranddarts;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native screen for exporting crash and startup diagnostics. */
public final class DiagnosticsActivity extends Activity {
  /**
   * Request code that ties the create-document call to the check in onActivityResult; results for
   * any other code are ignored.
   */
  private static final int EXPORT = 41;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    // Converts 24 density-independent pixels to pixels, and the cast truncates; at density 1.5
    // this gives 36.
    int pad = (int)(24 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(0xff03080c);

    TextView title = new TextView(this);
    title.setText(R.string.diagnostics_title); title.setTextSize(24); title.setTextColor(0xffffffff);
    TextView version = new TextView(this);
    version.setText("B2 Flight Lab " + BuildConfig.VERSION_NAME + "\n" + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE);
    version.setTextColor(0xffcccccc); version.setPadding(0, pad, 0, pad);
    TextView note = new TextView(this);
    note.setText(R.string.diagnostics_note); note.setTextColor(0xffffffff); note.setTextSize(16);
    note.setPadding(0, 0, 0, pad);

    Button export = new Button(this);
    export.setText(R.string.export_diagnostics);
    export.setOnClickListener(v -> {
      try {
        // If no activity handles ACTION_CREATE_DOCUMENT the call throws, and the catch shows the
        // save-failed toast.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, "B2-Flight-Lab-diagnostics.json"), EXPORT);
      } catch (RuntimeException e) {
        Toast.makeText(this, R.string.backup_save_failed, Toast.LENGTH_LONG).show();
      }
    });
    Button open = new Button(this);
    open.setText(R.string.diagnostics_open_app);
    open.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
    root.addView(title); root.addView(version); root.addView(note); root.addView(export); root.addView(open);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(root);
    setContentView(scroll);
    // System window insets become padding on the scroll view, so content clears the system bars;
    // the insets are returned unconsumed.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;
    });
  }

  /**
   * Each call makes a new id and generatedAt, so two exports of the same state differ in those
   * fields.
   */
  JSONObject report() throws JSONException {
    JSONObject out = new JSONObject();
    out.put("id", UUID.randomUUID().toString());
    out.put("schema", "b2-native-crash-diagnostics-v1");
    out.put("package", getPackageName());
    out.put("version", BuildConfig.VERSION_NAME);
    out.put("versionCode", BuildConfig.VERSION_CODE);
    out.put("generatedAt", System.currentTimeMillis());
    out.put("androidSdk", Build.VERSION.SDK_INT);
    out.put("androidRelease", Build.VERSION.RELEASE);
    out.put("manufacturer", Build.MANUFACTURER);
    out.put("model", Build.MODEL);
    // An empty default means no crash was recorded; a stored value that fails to parse is dropped
    // and lastJavaCrash is simply absent.
    String lastCrash = getSharedPreferences(CrashCapture.PREFS, MODE_PRIVATE).getString("lastCrash", "");
    if (!lastCrash.isEmpty()) {
      try { out.put("lastJavaCrash", new JSONObject(lastCrash)); } catch (JSONException ignored) {}
    }
    SharedPreferences diagnostics = getSharedPreferences("b2-diagnostics", MODE_PRIVATE);
    // These keys are always written; an empty string or 0 means nothing was stored.
    out.put("lastStartupFailureStage", diagnostics.getString("startupFailureStage", ""));
    out.put("lastStartupFailureKind", diagnostics.getString("startupFailureKind", ""));
    out.put("lastStartupFailureAt", diagnostics.getLong("startupFailureAt", 0));
    out.put("lastRendererExitAt", diagnostics.getLong("rendererAt", 0));

    JSONArray exits = new JSONArray();
    // Exit history exists only from API 30, so older devices get an empty processExits array and
    // exitHistorySupported false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        // A pid of 0 asks for every process of this package, capped at the 8 most recent records.
        List<ApplicationExitInfo> history = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
            .getHistoricalProcessExitReasons(getPackageName(), 0, 8);
        for (ApplicationExitInfo exit : history) {
          JSONObject item = new JSONObject();
          item.put("timestamp", exit.getTimestamp());
          item.put("reason", exit.getReason());
          item.put("status", exit.getStatus());
          item.put("importance", exit.getImportance());
          item.put("pssKb", exit.getPss());
          exits.put(item);
        }
      } catch (RuntimeException historyFailure) {
        // Records only the exception class name; records added before the failure stay in exits.
        out.put("exitHistoryUnavailable", historyFailure.getClass().getName());
      }
    }
    out.put("exitHistorySupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    out.put("processExits", exits);
    return out;
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled picker or a missing URI does nothing.
    if (request == EXPORT && result == RESULT_OK && data != null && data.getData() != null) {
      // Mode wt truncates an existing document, so a shorter report leaves no old bytes behind it.
      try (java.io.OutputStream stream = getContentResolver().openOutputStream(data.getData(), "wt")) {
        // A null stream is turned into an exception so it reaches the same failure toast.
        if (stream == null) throw new java.io.IOException();
        stream.write(report().toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Toast.makeText(this, R.string.backup_saved, Toast.LENGTH_LONG).show();
      } catch (Exception saveFailure) {
        // Any failure, including JSON errors from report, shows the backup save-failed message.
        Toast.makeText(this, R.string.backup_save_failed, Toast.LENGTH_LONG).show();
      }
    }
  }
}
