package com.fenvabex.libcamera;

/**
 * Stand-in for the maker's camera library (not rebuilt): how the camera hands the game the
 * picture it took.
 */
public interface ICameraToGameCallBack {
    /** data: the path of the saved picture. */
    void onSuccess(String data);
}
