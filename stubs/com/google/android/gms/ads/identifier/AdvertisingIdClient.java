package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client (not rebuilt): the device's advertising
 * id is a random UUID made on first use and kept in the app's preferences ("gms_ads").
 */
public class AdvertisingIdClient {

    /**
     * Allowed on the main thread here; Play services throws IllegalStateException there.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        SharedPreferences prefs = context.getSharedPreferences("gms_ads", Context.MODE_PRIVATE);
        String id = prefs.getString("advertising_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("advertising_id", id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
