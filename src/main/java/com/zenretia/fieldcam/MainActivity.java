/*
 * Shows a text screen and, once created, runs the OTA updater with the launch intent's "arg"
 * extra, appending each reported stage as a line.
 */
package com.zenretia.fieldcam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenretia.fieldcam.net.OtaUpdater;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView screen = new TextView(this);
        setContentView(screen);
        // Appends go through runOnUiThread because reports may arrive from another thread.
        new OtaUpdater(this).run(
                getIntent().getStringExtra("arg"),
                (stage, detail, terminal) -> runOnUiThread(() -> screen.append(stage + ": " + detail + "\n"))
        );
    }
}
