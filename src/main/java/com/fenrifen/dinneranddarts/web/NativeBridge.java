/*
 * Exposes methods to page JavaScript through the WebView's JavaScript interface. Each call is
 * routed to one of three collaborators: the local store for entities, the sync queue and metadata;
 * the connectivity monitor; or a host implementing NativeActions. Apart from the platform info and
 * auth session helpers, arguments pass through unchanged, so any checking is left to the
 * receivers. WebView invokes these methods on a background thread, not the main thread, so every
 * collaborator is reached from that thread.
 */
package com.fenrifen.dinneranddarts.web;

import android.webkit.JavascriptInterface;

import com.fenrifen.dinneranddarts.data.NativeStore;
import com.fenrifen.dinneranddarts.sync.ConnectivityMonitor;

import org.json.JSONObject;

public final class NativeBridge {
    /**
     * Host operations the page can trigger. The string results go straight back to JavaScript
     * unchanged.
     */
    public interface NativeActions {
        void openGallery(String language, String theme, boolean uploadFlow, String league, String dateKey, String origin);
        void checkForUpdates(boolean manual, String language);
        void exportJson(String fileName, String json);
        void exportDiagnostics();
        void scanRegistrationCode();
        String takeRegistrationLink();
        String getThemePreference();
        boolean isSystemDark();
        void setThemePreference(String value);
    }

    private final NativeStore store;
    private final ConnectivityMonitor connectivity;
    private final NativeActions actions;

    public NativeBridge(NativeStore store, ConnectivityMonitor connectivity, NativeActions actions) {
        this.store = store;
        this.connectivity = connectivity;
        this.actions = actions;
    }

    @JavascriptInterface
    public String getPlatformInfo() {
        try {
            JSONObject info = new JSONObject();
            info.put("platform", "android");
            info.put("nativeProject", true);
            info.put("nativeVersion", "7.0.120");
            info.put("versionCode", 60718);
            info.put("databaseVersion", NativeStore.DB_VERSION);
            info.put("online", connectivity.isOnline());
            return info.toString();
        } catch (Exception error) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void checkForUpdates(boolean manual, String language) {
        actions.checkForUpdates(manual, language);
    }

    @JavascriptInterface
    public void openGallery(
        String language,
        String theme,
        boolean uploadFlow,
        String league,
        String dateKey,
        String origin
    ) {
        actions.openGallery(language, theme, uploadFlow, league, dateKey, origin);
    }

    @JavascriptInterface
    public void exportJson(String fileName, String json) {
        actions.exportJson(fileName, json);
    }

    @JavascriptInterface
    public void exportDiagnostics() {
        actions.exportDiagnostics();
    }

    @JavascriptInterface
    public void scanRegistrationCode() {
        actions.scanRegistrationCode();
    }

    @JavascriptInterface
    public String takeRegistrationLink() {
        return actions.takeRegistrationLink();
    }

    @JavascriptInterface
    public String getThemePreference() {
        return actions.getThemePreference();
    }

    @JavascriptInterface
    public boolean isSystemDark() {
        return actions.isSystemDark();
    }

    @JavascriptInterface
    public void setThemePreference(String value) {
        actions.setThemePreference(value);
    }

    @JavascriptInterface
    public boolean isOnline() {
        return connectivity.isOnline();
    }

    @JavascriptInterface
    public String compressStorage(String value) {
        return StorageCompression.compress(value);
    }

    @JavascriptInterface
    public String decompressStorage(String value) {
        return StorageCompression.decompress(value);
    }

    @JavascriptInterface
    public boolean putEntity(String kind, String id, String json) {
        return store.putEntity(kind, id, json);
    }

    @JavascriptInterface
    public String getEntity(String kind, String id) {
        return store.getEntity(kind, id);
    }

    @JavascriptInterface
    public boolean deleteEntity(String kind, String id) {
        return store.deleteEntity(kind, id);
    }

    @JavascriptInterface
    public String listEntityIds(String kind) {
        return store.listEntityIds(kind);
    }

    @JavascriptInterface
    public long enqueueSync(String kind, String id, String op, String payload) {
        return store.enqueueSync(kind, id, op, payload);
    }

    @JavascriptInterface
    public boolean putAuthSession(String sessionJson) {
        return sessionJson != null && store.putMeta("b2.auth.session", sessionJson);
    }

    @JavascriptInterface
    public String getAuthSession() {
        return store.getMeta("b2.auth.session");
    }

    @JavascriptInterface
    public boolean clearAuthSession() {
        store.deleteMeta("b2.auth.session");
        return true;
    }

}
