package com.fenvabex.googlemax;

import android.text.TextUtils;

/**
 * Checks an ad unit id from the manifest before an ad is created with it.
 */
public class Validator {

    /** An empty id, or a placeholder starting with "*" ("****"), leaves the ad off. */
    public static boolean idIsValid(String id) {
        // A null id counts as empty under TextUtils.isEmpty, so it is rejected too.
        return !TextUtils.isEmpty(id) && !id.startsWith("*");
    }
}
