/*
 * Runs the OTA updater end to end through MainActivity, with MockWebServer serving the manifest
 * and then the APK. Each test queues bodies in request order, launches through AppLauncher.launch,
 * and checks the screen's last stage, the recorded requests and any activity started.
 */
package com.zenretia.fieldcam.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.zenretia.fieldcam.AppLauncher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdaterTest {
    /**
     * The APK body is plain text so it can be queued as a string; the manifest derives its hash
     * and length from these same bytes.
     */
    private static final String APK_TEXT = "apk bytes";
    private static final byte[] APK = APK_TEXT.getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots per authority, and each test has its own files folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Installs are allowed by default; the settings test turns this off itself.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Lower-case hex, the form the manifest's sha256 field carries.
     */
    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * The apk_url points back at this server. version_name follows the code, so 46 gives "1.46".
     * Locale.US keeps the numbers in ASCII digits.
     */
    private String manifest(int versionCode, String sha256, long sizeBytes) {
        return String.format(Locale.US,
                "{\"version_code\":%d,\"version_name\":\"1.%d\",\"apk_url\":\"%s\",\"sha256\":\"%s\",\"size_bytes\":%d}",
                versionCode, versionCode, server.url("/app.apk"), sha256, sizeBytes);
    }

    private String launch(String arg, String... bodies) throws Exception {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
        return AppLauncher.launch(arg);
    }

    private static void assertEndsOn(String stage, String screen) {
        // Passes only when the last line starts with the stage and ends in a newline; (?s) lets .*
        // span earlier lines, so "A: x\nSKIP: y\n" ends on SKIP.
        assertTrue(screen, screen.matches("(?s)(.*\\n)?" + stage + ": [^\\n]*\\n"));
    }

    @Test
    public void startUpdatesFromManifestUrlAndOpensInstaller() throws Exception {
        String sha = sha256(APK);
        // The manifest is sent once nested under a "manifest" key and once bare, so both shapes
        // must be accepted.
        for (String wrapper : new String[] {"{\"manifest\":%s}", "%s"}) {
            String body = String.format(wrapper, manifest(46, sha, APK.length));
            // MockWebServer answers in queue order, so the manifest body comes first and the APK
            // text second.
            String screen = launch("manifest_url=" + server.url("/m"), body, APK_TEXT);

            assertEndsOn("INSTALL_PROMPTED", screen);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().toString(),
                    install.getData().toString().startsWith("content://com.zenretia.fieldcam.fileprovider/"));
            // The APK is expected under the external Downloads folder, named after version 46.
            File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ota/Tornado-Andur-v46.apk");
            assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
            // Requests come out in arrival order, and each pass takes both of its own, keeping the
            // next pass aligned. The APK URL must carry the expected hash as ota_sha.
            assertEquals("/m", server.takeRequest().getPath());
            assertTrue(server.takeRequest().getPath().endsWith("ota_sha=" + sha));
        }
    }

    @Test
    public void configuredBackendBuildsManifestUrlAndSendsToken() throws Exception {
        // A token with a dot must go as a Bearer Authorization header, and any other token as
        // X-Device-Token.
        for (String token : new String[] {"head.payload.sig", "plain-token"}) {
            app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                    .putString("backend_base_url", server.url("/").toString())
                    .putString("device_token", token)
                    .putString("device_id", "cam 7/a")
                    .commit();

            // With no manifest_url, the URL must be built from backend_base_url. Version 45 ends
            // on SKIP, so no APK body is queued.
            assertEndsOn("SKIP", launch(null, manifest(45, "", 0)));
            RecordedRequest request = server.takeRequest();
            // The device id is form-encoded: the space becomes + and the slash becomes %2F.
            assertEquals("/api/ota/manifest?device_id=cam+7%2Fa", request.getPath());
            boolean bearer = token.contains(".");
            assertEquals(bearer ? "Bearer " + token : null, request.getHeader("Authorization"));
            assertEquals(bearer ? null : token, request.getHeader("X-Device-Token"));
        }
    }

    @Test
    public void installedVersionIsSkippedUnlessForced() throws Exception {
        String body = manifest(45, sha256(APK), APK.length);
        String url = "manifest_url=" + server.url("/m");

        assertEndsOn("SKIP", launch(url, body));
        // The same version 45 manifest with a space-separated force=yes goes on to download and
        // prompt, hence the queued APK body.
        assertEndsOn("INSTALL_PROMPTED", launch(url + " force=yes", body, APK_TEXT));
    }

    @Test
    public void installsNotAllowedSendsUserToSettings() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

        assertEndsOn("ACTION_REQUIRED", launch("manifest_url=" + server.url("/m"), manifest(46, "", 0), APK_TEXT));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen targets this package through a package: URI.
        assertEquals("package:com.zenretia.fieldcam", settings.getDataString());
    }

    @Test
    public void failuresEndOnError() throws Exception {
        String url = "manifest_url=" + server.url("/m");
        // Neither an argument nor stored config gives a manifest URL.
        assertEndsOn("ERROR", launch(""));

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEndsOn("ERROR", launch(url));

        // Only version_code is given, without apk_url, sha256 or size.
        assertEndsOn("ERROR", launch(url, "{\"manifest\":{\"version_code\":46}}"));
        // The declared size is one byte more than the served body.
        assertEndsOn("ERROR", launch(url, manifest(46, "", APK.length + 1), APK_TEXT));
        // The length is right, but the hash is that of a single byte 1.
        assertEndsOn("ERROR", launch(url, manifest(46, sha256(new byte[] {1}), APK.length), APK_TEXT));
        // No failure may start an installer or settings screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
