package com.fenvabex.example;

import android.app.Activity;

import java.io.File;

import wj.utils.XmlUtils;

/** What the store reads of the product info that the maker's server sent at start-up. */
public class ProductInfoExample {
    public static void run(Activity activity) {
        // The same path where XmlExample stores its copy. It is missing unless the server sent
        // product info.
        File stored = new File(activity.getFilesDir(), "store/productInfo.plist");
        System.out.println("stored: " + stored + (stored.exists() ? " (" + stored.length() + " bytes)" : " (missing)"));
        System.out.println("com.fenvabex.unlockall: " + XmlUtils.getInstance(activity).getIapInfoByPID("com.fenvabex.unlockall"));
    }
}
