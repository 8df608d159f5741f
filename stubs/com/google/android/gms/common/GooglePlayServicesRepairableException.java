package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception (not rebuilt): Play services need an update.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
