/*
 * Fetches an update manifest over HTTP, downloads the APK it names into app-specific storage,
 * checks the file's size and SHA-256 against the manifest, and then opens the system package
 * installer. run starts a daemon thread that calls execute, which drives these steps in order and
 * reports each one through the Listener; every exit path sends exactly one notification with
 * terminal set to true. The backend URL, device token and device id are read from AppConfigStore
 * once per run. The token is attached to both the manifest request and the APK request by
 * addOtaAuthHeaders, and the OkHttpClient is reused by every run of the same instance.
 */
package com.zenretia.fieldcam.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenretia.fieldcam.model.AppConfig;
import com.zenretia.fieldcam.model.AppConfigStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class OtaUpdater {
    private static final String TAG = "OtaUpdater";

    /**
     * The stages sent are STARTED, DOWNLOADING, SKIP, ERROR, ACTION_REQUIRED and INSTALL_PROMPTED,
     * and terminal marks the last callback of a run. Callbacks arrive on the worker thread, not on
     * the thread that called run.
     */
    public interface Listener {
        void onStage(String stage, String detail, boolean terminal);
    }

    private final Context appContext;
    private final AppConfigStore configStore;
    private final OkHttpClient client;

    /**
     * Only the application context is kept, so activities started later from it need
     * FLAG_ACTIVITY_NEW_TASK, which both the settings intent and the install intent add.
     */
    public OtaUpdater(Context context) {
        this.appContext = context.getApplicationContext();
        this.configStore = new AppConfigStore(appContext);
        this.client = new OkHttpClient.Builder().build();
    }

    /**
     * Returns at once, and the work happens off the calling thread. Because the thread is a
     * daemon, it does not keep the process alive, and an unfinished update simply stops when the
     * process exits.
     */
    public void run(String arg, Listener listener) {
        Thread worker = new Thread(() -> execute(arg, listener), "ota-updater");
        worker.setDaemon(true);
        worker.start();
    }

    private void execute(String arg, Listener listener) {
        AppConfig cfg = configStore.load();
        // Null config values become empty strings, so the isBlank checks and string concatenation
        // below never see null.
        String base = cfg.backendBaseUrl() == null ? "" : cfg.backendBaseUrl().trim();
        String token = cfg.deviceToken() == null ? "" : cfg.deviceToken().trim();
        String deviceId = cfg.deviceId() == null ? "" : cfg.deviceId().trim();

        String manifestUrl = parseArg(arg, "manifest_url");
        boolean force = parseBoolArg(arg, "force");
        if (manifestUrl.isBlank()) {
            if (base.isBlank()) {
                notify(listener, "ERROR", "OTA manifest URL missing and backend URL is empty.", true);
                return;
            }
            manifestUrl = base + (base.endsWith("/") ? "" : "/") + trimLeadingSlash("/api/ota/manifest")
                    + "?device_id=" + urlEncode(deviceId);
        }

        notify(listener, "STARTED", "Checking OTA manifest...", false);
        final ManifestInfo manifest;
        try {
            manifest = fetchManifest(manifestUrl, token);
        } catch (Exception ex) {
            Log.w(TAG, "Manifest fetch failed", ex);
            notify(listener, "ERROR", "OTA manifest fetch failed: " + ex.getMessage(), true);
            return;
        }

        // A missing apk_url is parsed as "", so the isBlank test is what catches an incomplete
        // manifest.
        if (manifest == null || manifest.apkUrl().isBlank()) {
            notify(listener, "ERROR", "OTA manifest invalid: missing apk_url.", true);
            return;
        }

        int installedVersion = 45;
        // Only the force argument bypasses this check. An equal version code counts as no update,
        // so version 45 is skipped and version 46 proceeds.
        if (!force && manifest.versionCode() <= installedVersion) {
            notify(
                    listener,
                    "SKIP",
                    "No update needed. Installed vCode=" + installedVersion + ", manifest vCode=" + manifest.versionCode() + ".",
                    true
            );
            return;
        }

        notify(
                listener,
                "DOWNLOADING",
                "Downloading APK " + manifest.versionName() + " (" + manifest.versionCode() + ")...",
                false
        );
        final File apkFile;
        try {
            apkFile = downloadApk(manifest, token);
        } catch (Exception ex) {
            Log.w(TAG, "APK download failed", ex);
            notify(listener, "ERROR", "OTA download failed: " + ex.getMessage(), true);
            return;
        }

        // The checks run from cheapest to most expensive. A size_bytes of 0 or less turns off the
        // size comparison, and a blank sha256 turns off the hash comparison.
        if (apkFile == null || !apkFile.exists() || apkFile.length() <= 0L) {
            notify(listener, "ERROR", "Downloaded APK file is empty.", true);
            return;
        }
        if (manifest.sizeBytes() > 0L && apkFile.length() != manifest.sizeBytes()) {
            notify(listener, "ERROR", "APK size mismatch. expected=" + manifest.sizeBytes() + " got=" + apkFile.length(), true);
            return;
        }
        if (!manifest.sha256().isBlank()) {
            try {
                String sha = sha256(apkFile);
                // sha256() always returns lowercase hex, so a case-insensitive compare also
                // accepts an uppercase digest in the manifest.
                if (!manifest.sha256().equalsIgnoreCase(sha)) {
                    notify(
                            listener,
                            "ERROR",
                            "SHA256 mismatch. expected=" + manifest.sha256() + " got=" + sha + " bytes=" + apkFile.length(),
                            true
                    );
                    return;
                }
            } catch (Exception ex) {
                notify(listener, "ERROR", "SHA256 verification failed: " + ex.getMessage(), true);
                return;
            }
        }

        try {
            // If this app is not allowed to install packages, the settings screen for this package
            // is opened and the run ends. The user has to grant the permission and start a new
            // run, because this one does not wait.
            if (!appContext.getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + appContext.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(settings);
                notify(
                        listener,
                        "ACTION_REQUIRED",
                        "Allow install unknown apps for Tornado Andur, then run /fleet update again.",
                        true
                );
                return;
            }

            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider" whose paths include the ota directory. Otherwise getUriForFile
            // throws, and the catch below reports that as an ERROR.
            Uri apkUri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without this read grant, the installer could not open the content URI.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.startActivity(installIntent);
            notify(
                    listener,
                    "INSTALL_PROMPTED",
                    "Update ready: install prompt opened for " + apkFile.getName() + ".",
                    true
            );
        } catch (Exception ex) {
            Log.w(TAG, "Install prompt failed", ex);
            notify(listener, "ERROR", "Failed to open installer: " + ex.getMessage(), true);
        }
    }

    /**
     * A non-2xx status throws with the HTTP code. A missing body is treated as "{}", which yields
     * all-default fields, and a body that is not JSON makes the JSONObject constructor throw,
     * which execute reports. Both a wrapped {"manifest":{...}} and a flat object are accepted.
     */
    private ManifestInfo fetchManifest(String url, String token) throws Exception {
        Request.Builder builder = new Request.Builder().url(url).get();
        addOtaAuthHeaders(builder, token);
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            String body = response.body() == null ? "{}" : response.body().string();
            JSONObject src = new JSONObject(body);
            JSONObject desired = src.optJSONObject("manifest");
            if (desired == null) {
                desired = src;
            }

            int versionCode = desired.optInt("version_code", 0);
            String versionName = desired.optString("version_name", "");
            String apkUrl = desired.optString("apk_url", "");
            String sha256 = desired.optString("sha256", "");
            long sizeBytes = desired.optLong("size_bytes", 0L);
            boolean force = desired.optBoolean("force", false);
            return new ManifestInfo(versionCode, versionName, apkUrl, sha256, sizeBytes, force);
        }
    }

    private File downloadApk(ManifestInfo manifest, String token) throws Exception {
        // getExternalFilesDir can return null when shared storage is unavailable, so internal
        // storage is used instead.
        File downloadsDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null) {
            downloadsDir = appContext.getFilesDir();
        }
        File outDir = new File(downloadsDir, "ota");
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalStateException("Cannot create OTA directory");
        }

        // The file is named after the version code. An earlier download for the same version is
        // deleted first, and if the deletion fails the download is aborted instead of mixing old
        // and new data.
        String fileName = "Tornado-Andur-v" + manifest.versionCode() + ".apk";
        File outFile = new File(outDir, fileName);
        if (outFile.exists() && !outFile.delete()) {
            throw new IllegalStateException("Cannot replace previous OTA download");
        }

        // Appending the expected hash keeps the URL stable for identical content and changes it
        // when the content changes. With no hash, the current time in milliseconds makes each
        // attempt unique.
        String downloadUrl = cacheBustedUrl(manifest.apkUrl(), manifest.sha256());
        Request.Builder builder = new Request.Builder()
                .url(downloadUrl)
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .get();
        addOtaAuthHeaders(builder, token);
        Request request = builder.build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            InputStream in = response.body() == null ? null : response.body().byteStream();
            if (in == null) {
                throw new IllegalStateException("Empty APK response body");
            }
            try (FileOutputStream out = new FileOutputStream(outFile, false)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                // read returns -1 at end of stream. An exception partway through leaves a partial
                // file, but it propagates to execute, which stops with an ERROR before any size or
                // hash check.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        }
        return outFile;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        // %02x on a byte prints its unsigned value in two digits, so -1 becomes "ff". SHA-256
        // therefore always gives 64 lowercase hex characters.
        byte[] raw = digest.digest();
        StringBuilder out = new StringBuilder(raw.length * 2);
        for (byte b : raw) {
            out.append(String.format(Locale.US, "%02x", b));
        }
        return out.toString();
    }

    /**
     * A null listener silently drops the update, and null strings are passed on as "", so
     * implementations need no null checks.
     */
    private static void notify(Listener listener, String stage, String detail, boolean terminal) {
        if (listener != null) {
            listener.onStage(stage == null ? "" : stage, detail == null ? "" : detail, terminal);
        }
    }

    // Tokens containing a dot are sent as bearer tokens, others as a device token header.
    private static void addOtaAuthHeaders(Request.Builder builder, String token) {
        // For example, "a.b.c" becomes a bearer token and "abc123" goes into X-Device-Token. A
        // token starting with a dot also goes into X-Device-Token, because the index must be
        // greater than zero. A blank token adds no header.
        String cleaned = token == null ? "" : token.trim();
        if (cleaned.isBlank()) {
            return;
        }
        if (cleaned.indexOf('.') > 0) {
            builder.header("Authorization", "Bearer " + cleaned);
        } else {
            builder.header("X-Device-Token", cleaned);
        }
    }

    /**
     * Keys match case-insensitively, but values keep their case, so "FORCE=Yes" gives "Yes". The
     * first matching token wins, and a token with an empty value such as "force=" is skipped, so a
     * later token can still match.
     */
    private static String parseArg(String arg, String key) {
        if (arg == null || arg.isBlank() || key == null || key.isBlank()) {
            return "";
        }
        String needle = key.trim().toLowerCase(Locale.US) + "=";
        String[] tokens = arg.trim().split("\\s+");
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            String value = token.trim();
            if (value.toLowerCase(Locale.US).startsWith(needle) && value.length() > needle.length()) {
                return value.substring(needle.length());
            }
        }
        return "";
    }

    /**
     * Any value other than 1, true, yes or on, including an absent key, gives false.
     */
    private static boolean parseBoolArg(String arg, String key) {
        String raw = parseArg(arg, key);
        if (raw.isBlank()) {
            return false;
        }
        String v = raw.trim().toLowerCase(Locale.US);
        return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
    }

    private static String cacheBustedUrl(String baseUrl, String sha256) {
        String url = baseUrl == null ? "" : baseUrl.trim();
        if (url.isBlank()) {
            return url;
        }
        String token = sha256 == null ? "" : sha256.trim();
        String sep = url.contains("?") ? "&" : "?";
        String marker = token.isBlank() ? Long.toString(System.currentTimeMillis()) : token;
        return url + sep + "ota_sha=" + marker;
    }

    /**
     * Removes every leading slash, so "//a" becomes "a".
     */
    private static String trimLeadingSlash(String v) {
        if (v == null) {
            return "";
        }
        String out = v.trim();
        while (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out;
    }

    /**
     * URLEncoder writes spaces as "+". UTF-8 is always supported, so the fallback to the raw value
     * is only a guard.
     */
    private static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            return value;
        }
    }

    /**
     * Holds the parsed manifest. Fields missing from the JSON default to 0, "" or false.
     */
    private record ManifestInfo(
            int versionCode,
            String versionName,
            String apkUrl,
            String sha256,
            long sizeBytes,
            boolean force
    ) {
    }
}
