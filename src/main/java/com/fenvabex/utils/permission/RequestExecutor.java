package com.fenvabex.utils.permission;

/**
 * Each call ends the request in onGranted or onDenied, whichever matches the permissions at that
 * moment.
 */
public interface RequestExecutor {
    /** Asks the system for the permissions. */
    void execute();

    /** Gives up: the request ends denied. */
    void cancel();
}
