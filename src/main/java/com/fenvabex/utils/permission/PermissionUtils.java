package com.fenvabex.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;

/**
 * Runtime permissions from any context: with(context).runtime().permission(...).onGranted(...)
 * .onDenied(...).start(), or runtime().setting().onComeback(...).start() for the app's settings.
 * PermissionActivity asks the system and hands the result back to the request.
 */
public class PermissionUtils {
    private final Context context;

    private PermissionUtils(Context context) {
        this.context = context;
    }

    public static PermissionUtils with(Context context) {
        return new PermissionUtils(context);
    }

    public RuntimeRequest runtime() {
        return new RuntimeRequest(context);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Checks this process's own pid and uid, so any Context works and no Activity is
            // needed.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // With no permissions given the answer is true.
        return true;
    }

    /** True when one of the denied permissions was denied for good ("don't ask again"). */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            // This is also false for a permission never asked for, so it means "denied for good"
            // only after a denial.
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        // An empty list gives false.
        return false;
    }
}
