/*
 * Runs the app from the command line under Robolectric. The test seeds app_config and the install
 * permission from system properties, then prints the final screen and any activity the updater
 * started. The static launch helper is also reused by OtaUpdaterTest.
 */
package com.zenretia.fieldcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device and its launcher under Robolectric; asserts nothing. Run as
 * {@code mvn -q test -Dtest=AppLauncher -Darg=... -Dbackend_base_url=... -Ddevice_token=... -Ddevice_id=... -Dinstall_allowed=true}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor config = app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit();
        for (String key : new String[] {"backend_base_url", "device_token", "device_id"}) {
            // Every key is written, as an empty string when its property is unset.
            config.putString(key, System.getProperty(key, ""));
        }
        // commit writes synchronously, so the activity sees these values when it loads them.
        config.commit();
        // Boolean.getBoolean is true only if install_allowed equals "true", ignoring case.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("install_allowed"));
        System.out.print(launch(System.getProperty("arg", "")));
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
    }

    /** Launches MainActivity with the string extra {@code arg}, waits for the updater and returns the screen's text. */
    public static String launch(String arg) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("arg", arg);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Joins each live thread named ota-updater so its run has finished before the screen is
        // read; the loop does nothing when no such thread is found.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ota-updater")) {
                thread.join();
            }
        }
        // Then runs the appends that the reporter posted to the main looper, which would otherwise
        // still be queued.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's content view is its single TextView, the first child of the content
        // frame.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
