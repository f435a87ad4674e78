/*
 * Reads a serialized release from the launching intent and closes at once if it cannot be parsed
 * or is not newer than the installed version code. Otherwise it shows a localized screen with one
 * action button. The first taps download the file through UpdateRelease on a single background
 * thread. Later taps verify it again and hand it to the system package installer through a
 * FileProvider URI. The busy, downloaded and awaitingPermission fields change only on the UI
 * thread, because worker results return through ui, which drops them once the activity is
 * finishing or destroyed.
 */
package com.fenrifen.dinneranddarts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Native screen that downloads, verifies and installs an app update. */
public final class UpdateActivity extends Activity {
  /**
   * A single thread means verification never overlaps a download; onDestroy shuts it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * A non-null downloaded switches the button from download to install; busy blocks re-entry while
   * the worker runs; awaitingPermission marks a trip to the settings page so onResume can report
   * the outcome.
   */
  private UpdateRelease release; private File downloaded; private boolean busy, zh, awaitingPermission;
  private ProgressBar progress; private TextView status; private Button action;

  private String text(String en, String cn) { return zh ? cn : en; }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    String language = getIntent().getStringExtra("language");
    // A missing extra selects English; zh, zh-TW or zh-CN select Chinese, for both the screen text
    // and the release notes.
    zh = language != null && language.startsWith("zh");
    try { release = new UpdateRelease(getIntent().getStringExtra("release"), zh ? "zh" : "en"); }
    catch (Exception malformed) { finish(); return; }
    // Equal codes also close the screen, so a release with code 60722 against installed 60722
    // shows nothing.
    if (release.code <= BuildConfig.VERSION_CODE) { finish(); return; }

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xff0f1821);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = (int)(24 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    scroll.addView(root); setContentView(scroll);
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;
    });
    // Requests an inset pass now so the listener above pads the content for the current window.
    scroll.requestApplyInsets();

    root.addView(label(text("Update B2 Flight Lab", "更新 B2 Flight Lab"), 26));
    root.addView(label(text("Installed: ", "已安装：") + BuildConfig.VERSION_NAME + "\n" + text("Available: ", "可更新至：") + release.version, 18));
    root.addView(label(release.notes, 16));
    root.addView(label(text("Your saved games and settings stay on this device. Android will ask you to approve installation.",
        "您保存的比赛和设置会保留在本机。Android 将请您确认安装。"), 16));
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); root.addView(progress);
    status = label(text("Ready to download", "可以下载"), 16); root.addView(status);
    action = new Button(this); action.setText(text("Download update", "下载更新")); root.addView(action);
    action.setOnClickListener(v -> { if (downloaded == null) download(); else install(); });
    Button cancel = new Button(this); cancel.setText(text("Back to B2", "返回 B2")); root.addView(cancel); cancel.setOnClickListener(v -> finish());
  }

  private TextView label(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xffffffff); view.setPadding(0, 12, 0, 20); return view; }
  private void ui(Runnable work) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) work.run(); }); }

  private void download() {
    // busy is cleared only inside the ui callbacks, so a second tap while the worker runs returns
    // here.
    if (busy) return; busy = true; action.setEnabled(false); status.setText(text("Downloading…", "正在下载…"));
    worker.execute(() -> {
      try {
        // Progress arrives on the worker thread and is re-posted through ui; the bar's maximum is
        // 100, matching a percent value.
        File verified = release.download(this, percent -> ui(() -> { progress.setProgress(percent); status.setText(text("Downloading: ", "正在下载：") + percent + "%"); }));
        // downloaded is set only on success, so after a failure the next tap downloads again.
        ui(() -> { downloaded = verified; busy = false; action.setEnabled(true); action.setText(text("Install update", "安装更新")); status.setText(text("Download verified. Ready to install.", "下载已验证。可以安装。")); });
      } catch (Exception failed) {
        Log.e("B2Update", "Download or verification failed", failed);
        ui(() -> { busy = false; action.setEnabled(true); status.setText(text("Update check failed on this device. Try again, or download the signed APK from updates.example/downloads.html and open it in Files. Your current app is unchanged.",
            "此设备上的更新检查失败。请重试，或从 updates.example/downloads.html 下载已签名 APK 并在文件管理中打开。当前应用未更改。")); });
      }
    });
  }

  private void install() {
    if (busy || downloaded == null) return;
    // Without the install-unknown-apps grant, sends the user to this package's settings page and
    // returns without installing; the user must tap again after coming back.
    if (!getPackageManager().canRequestPackageInstalls()) {
      status.setText(text("Allow updates from B2 Flight Lab in Android Settings, return here, then tap Install update.",
          "请在 Android 设置中允许 B2 Flight Lab 安装应用，返回后点击“安装更新”。"));
      try {
        // Set before leaving so onResume sees it on return; cleared again if the settings screen
        // cannot be opened.
        awaitingPermission = true;
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
      } catch (Exception settingsUnavailable) {
        awaitingPermission = false;
        status.setText(text("Open Android Settings → Install unknown apps → B2 Flight Lab to allow updates.",
            "请打开 Android 设置 → 安装未知应用 → B2 Flight Lab，允许更新。"));
      }
      return;
    }
    busy = true; action.setEnabled(false); status.setText(text("Verifying update…", "正在验证更新…"));
    worker.execute(() -> {
      try {
        // Verification runs on every install tap, not only after download; an exception here
        // discards the file reference below.
        release.verify(this, downloaded);
        ui(() -> {
          busy = false; action.setEnabled(true);
          try {
            // The authority is the package name plus .updates and must match a declared
            // FileProvider; the read grant lets the installer open the content URI.
            Uri content = FileProvider.getUriForFile(this, getPackageName() + ".updates", downloaded);
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            status.setText(text("Complete the Android installation prompt. If you cancel, you can tap Install update again.",
                "请完成 Android 安装确认。如取消，可再次点击“安装更新”。"));
          } catch (Exception cannotOpen) { status.setText(text("Android could not open its installer. You can also download the update from updates.example.",
              "Android 无法打开安装程序。您也可从 updates.example 下载更新。")); }
        });
      } catch (Exception changed) {
        Log.e("B2Update", "Install verification failed", changed);
        // Clearing downloaded puts the button back in download mode, so a file that failed
        // verification is not offered again.
        ui(() -> { downloaded = null; busy = false; action.setEnabled(true); action.setText(text("Download update", "下载更新"));
          status.setText(text("Update check failed on this device. You can install the signed APK from updates.example/downloads.html through Files.",
              "此设备上的更新检查失败。您可以从 updates.example/downloads.html 下载已签名 APK，并通过文件管理安装。")); });
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // status is null when onCreate returned early, so the check avoids touching views that were
    // never built.
    if (awaitingPermission && status != null) {
      awaitingPermission = false;
      status.setText(getPackageManager().canRequestPackageInstalls()
        ? text("Ready. Tap Install update.", "已就绪。请点击“安装更新”。")
        : text("Permission was not granted. Tap Install update to try again.", "尚未授权。请点击“安装更新”重试。"));
    }
  }
  /**
   * shutdownNow interrupts a running task; anything it still posts is dropped by ui because the
   * activity is destroyed.
   */
  @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
