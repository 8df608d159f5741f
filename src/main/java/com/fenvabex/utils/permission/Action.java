package com.fenvabex.utils.permission;

/** What a request does with its result: the permissions granted, or those still denied. */
public interface Action<T> {
    /**
     * For onGranted every permission asked for; for onDenied only those still missing.
     */
    void onAction(T data);
}
