package com.fenvabex.utils.permission;

import android.content.Context;

/**
 * Tells the user why the permissions are needed before they are asked again; the answer goes
 * on with executor.execute() (ask) or executor.cancel() (denied).
 */
public interface Rationale<T> {
    /**
     * Exactly one of executor.execute() or cancel() must be called, or the request never reports a
     * result.
     */
    void showRationale(Context context, T permissions, RequestExecutor executor);
}
