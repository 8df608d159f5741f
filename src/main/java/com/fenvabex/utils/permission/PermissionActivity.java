/*
 * Runs one system permission prompt, or the app-details settings screen, inside its own activity,
 * then finishes and runs the callback that start stored. The callback lives in a static field, so
 * a second start before the first finishes replaces the earlier callback. Neither result path
 * reads the grant results, so the caller must recheck the permissions itself.
 */
package com.fenvabex.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Transparent bridge to the system: started from any context, it asks for the permissions (or
 * opens the app's settings page), hands the answer to the waiting request and finishes.
 */
public class PermissionActivity extends Activity {
    private static final String KEY_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 1;

    /**
     * Set by start and cleared by done before it runs, so each callback runs at most once.
     */
    private static Runnable sOnResult;

    /** permissions null opens the settings page. */
    static void start(Context context, String[] permissions, Runnable onResult) {
        sOnResult = onResult;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        // NEW_TASK lets start work from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        if (permissions != null) {
            requestPermissions(permissions, REQUEST_CODE);
        } else {
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        done();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        done();
    }

    private void done() {
        finish();
        // Clearing the field before the run means a callback that calls start again keeps its new
        // callback.
        Runnable onResult = sOnResult;
        sOnResult = null;
        if (onResult != null) {
            onResult.run();
        }
    }
}
