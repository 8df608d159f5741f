/*
 * Turns permission strings into the names users know their groups by, read from string resources,
 * with the permissions of one group merged into one entry.
 */
package com.fenvabex.utils.permission;

import android.Manifest;
import android.content.Context;

import com.fenvabex.R;

import java.util.ArrayList;
import java.util.List;

public class Permission {

    /** The names the user knows the permissions by, each group once, as the strings give them. */
    public static String[] transformText(Context context, List<String> permissions) {
        // Keeps first-seen order; for example [READ_SMS, CAMERA, SEND_SMS] gives the sms name,
        // then the camera name.
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            // Any permission missing from the switch, including unknown strings, maps to the
            // "other" name, so several of them collapse to a single entry.
            String name = context.getString(nameOf(permission));
            // The duplicate check compares resolved text, so two resources that happen to hold the
            // same text also merge.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        // An empty list gives an empty array.
        return names.toArray(new String[0]);
    }

    private static int nameOf(String permission) {
        // A switch on a String throws NullPointerException when the permission is null.
        switch (permission) {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return R.string.permission_name_calendar;
            case Manifest.permission.CAMERA:
                return R.string.permission_name_camera;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                return R.string.permission_name_contacts;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return R.string.permission_name_location;
            case Manifest.permission.RECORD_AUDIO:
                return R.string.permission_name_microphone;
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
                return R.string.permission_name_phone;
            case Manifest.permission.BODY_SENSORS:
                return R.string.permission_name_sensors;
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
                return R.string.permission_name_sms;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.permission_name_storage;
            default:
                return R.string.permission_name_other;
        }
    }
}
