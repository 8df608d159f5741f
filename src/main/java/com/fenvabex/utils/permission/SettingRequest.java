package com.fenvabex.utils.permission;

import android.content.Context;

/** Opens the app's settings page; onComeback runs when the user returns from it. */
public class SettingRequest {
    private final Context context;
    private Runnable comeback;

    SettingRequest(Context context) {
        this.context = context;
    }

    public SettingRequest onComeback(Runnable comeback) {
        this.comeback = comeback;
        return this;
    }

    public void start() {
        // Null permissions make PermissionActivity open the settings page; comeback may be null.
        PermissionActivity.start(context, null, comeback);
    }
}
