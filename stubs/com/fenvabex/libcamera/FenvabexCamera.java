package com.fenvabex.libcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the maker's camera library (not rebuilt): there is no camera device here, so
 * showCamera takes a plain picture (one solid colour), saves it as a JPEG in the activity's
 * pictures folder and, as the camera does once the user has taken the picture, answers later on
 * the main thread with the picture's path through ICameraToGameCallBack.onSuccess. The game's
 * camera options (data) are not read.
 */
public class FenvabexCamera {
    private static final String TAG = "FenvabexCamera";
    private static FenvabexCamera sInstance;

    private Activity activity;

    public static synchronized FenvabexCamera getInstance() {
        if (sInstance == null) {
            sInstance = new FenvabexCamera();
        }
        return sInstance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void showCamera(String data, ICameraToGameCallBack callBack) {
        if (activity == null) {
            Log.w(TAG, "showCamera before init");
            return;
        }
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "camera_" + System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF607D8B);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "picture not saved: " + e);
            return;
        } finally {
            bitmap.recycle();
        }
        new Handler(Looper.getMainLooper()).post(() -> callBack.onSuccess(picture.getAbsolutePath()));
    }

    public void destory() {
        activity = null;
    }
}
