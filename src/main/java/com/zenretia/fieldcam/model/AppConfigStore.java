/*
 * Loads the updater's backend settings from the private app_config preferences file.
 */
package com.zenretia.fieldcam.model;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppConfigStore {
    private final SharedPreferences prefs;

    public AppConfigStore(Context context) {
        this.prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public AppConfig load() {
        // Unwritten keys load as empty strings rather than null, so an unconfigured device gives
        // three empty fields.
        return new AppConfig(
                prefs.getString("backend_base_url", ""),
                prefs.getString("device_token", ""),
                prefs.getString("device_id", "")
        );
    }
}
