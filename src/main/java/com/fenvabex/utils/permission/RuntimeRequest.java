/*
 * Builds one runtime-permission request through chained setters. start checks which permissions
 * are still missing: if none are, the result is reported at once; otherwise a rationale may run
 * first, and execute hands the missing ones to PermissionActivity. Every path ends in onResult,
 * which rechecks the grants. It then calls onGranted with all the requested permissions, or
 * onDenied with those still missing. The request is its own RequestExecutor, so a rationale
 * continues it through execute or cancel.
 */
package com.fenvabex.utils.permission;

import android.app.Activity;
import android.content.Context;

import com.fenvabex.modules.ModuleProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One request for runtime permissions. Granted ones go straight to onGranted; after a denial
 * the rationale (if any) is shown before asking again.
 */
public class RuntimeRequest implements RequestExecutor {
    private final Context context;
    /**
     * Starts empty, so a request with no permissions reports granted with an empty list.
     */
    private String[] permissions = new String[0];
    private Rationale<List<String>> rationale;
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    RuntimeRequest(Context context) {
        this.context = context;
    }

    public RuntimeRequest permission(String... permissions) {
        // Replaces any earlier permissions instead of adding to them.
        this.permissions = permissions;
        return this;
    }

    public RuntimeRequest rationale(Rationale<List<String>> rationale) {
        this.rationale = rationale;
        return this;
    }

    public RuntimeRequest onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public RuntimeRequest onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    public SettingRequest setting() {
        return new SettingRequest(context);
    }

    public void start() {
        List<String> deniedList = getDenied();
        if (deniedList.isEmpty()) {
            onResult();
            return;
        }
        // The rationale is due when the user denied before; an application context asks
        // through the game activity.
        Activity activity = context instanceof Activity ? (Activity) context : ModuleProvider.get().getActivity();
        // The rationale runs only when one is set, an activity is found and the system says a
        // rationale is due for at least one denied permission; otherwise the system prompt comes
        // at once.
        if (rationale != null && activity != null && isShowRationale(activity, deniedList)) {
            rationale.showRationale(context, deniedList, this);
        } else {
            execute();
        }
    }

    @Override
    public void execute() {
        // Recomputes the denied set, so permissions granted since start are not asked for again.
        PermissionActivity.start(context, getDenied().toArray(new String[0]), this::onResult);
    }

    @Override
    public void cancel() {
        // Cancel does not force a denial: onResult rechecks, and reports granted if every
        // permission has been granted meanwhile.
        onResult();
    }

    /**
     * Grant state is read from the system each time, not from the prompt's result arrays.
     */
    private void onResult() {
        List<String> deniedList = getDenied();
        if (deniedList.isEmpty()) {
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.onAction(deniedList);
        }
    }

    private List<String> getDenied() {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtils.hasPermissions(context, permission)) {
                list.add(permission);
            }
        }
        return list;
    }

    private static boolean isShowRationale(Activity activity, List<String> permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
