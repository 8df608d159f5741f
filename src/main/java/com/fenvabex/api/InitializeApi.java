package com.fenvabex.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.fenvabex.MyApplication;
import com.fenvabex.R;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.MetaDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Start-up calls to the maker's server, whose address is the manifest meta-data
 * FENVABEX_API_SERVER. Each call names the game by package, version and channel.
 */
public class InitializeApi {
    private static final String TAG = "InitializeApi";

    /** Where XmlUtils.getIapInfoByPID looks first: store/productInfo.plist under the game's files. */
    private static final String PRODUCT_INFO_PATH = "store/productInfo.plist";

    /** The game's review status as the server gave it (tag 151); "" until it answers. */
    public String reviewStatus = "";

    /** The rewarded praise params as the server gave them (tag 148); "" until it answers. */
    public String praiseRewardedParam = "";

    /**
     * This is read once, when the object is built, so ModuleProvider must already hold the
     * application.
     */
    private final MyApplication application = ModuleProvider.get().application;

    /** Stores the server's product info plist where the store reads it before the bundled one. */
    public void requestProductInfo() {
        // Each success overwrites the whole file, because FileOutputStream does not append. A
        // failed call leaves the earlier file in place.
        post("/api/product-info", new Answer() {
            @Override
            public void onSuccess(String result) {
                // A Unity game's XmlUtils looks in external app storage, others in internal storage.
                File dir = GameUtils.isUnityGame() ? application.getExternalFilesDir(null) : application.getFilesDir();
                File file = new File(dir, PRODUCT_INFO_PATH);
                // This creates the store folder on first use. A folder that can't be made shows up
                // as the IOException logged below.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(result.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Log.e(TAG, "product info not stored: " + e);
                }
            }
        });
    }

    public void requestReviewStatus() {
        // The field changes only when an answer arrives, so a read before that still gets "".
        requestValue("/api/review-status", "reviewStatus", value -> reviewStatus = value);
    }

    public void requestPraiseRewardedParam() {
        requestValue("/api/praise-rewarded-param", "praiseRewardedParam", value -> praiseRewardedParam = value);
    }

    /** Stores the answer's value under key; a failed call or an answer without it keeps what was there. */
    private void requestValue(String path, String key, Consumer<String> store) {
        post(path, new Answer() {
            @Override
            public void onSuccess(String result) {
                // An answer that is not JSON gives null here and leaves the field unchanged.
                JSONObject json = parse(result);
                if (json != null && json.has(key)) {
                    store.accept(json.optString(key));
                }
            }
        });
    }

    /** Offers the update when the server's version is newer than the game's. */
    public void checkUpdate() {
        post("/api/update", new Answer() {
            @Override
            public void onSuccess(String result) {
                JSONObject json = parse(result);
                // The answer can arrive after the activity is gone, and the dialog needs a live
                // one.
                Activity activity = ModuleProvider.get().activity;
                if (json == null || activity == null || activity.isFinishing()) {
                    return;
                }
                String versionName = json.optString("versionName");
                String url = json.optString("url");
                // A missing versionName reads as all zeros, so it never counts as newer than a
                // non-negative version.
                if (compareVersions(versionName, application.versionName) <= 0) {
                    return;
                }
                // The window exists only once show() returns, so the full-screen flags are set
                // after it.
                GameUtils.hideWindowNavigationBar(new AlertDialog.Builder(activity)
                        .setTitle(R.string.game_api_update_title)
                        .setMessage(activity.getString(R.string.game_api_update_message, versionName))
                        .setPositiveButton(R.string.game_api_update_now, (dialog, which) -> GameUtils.openUrl(activity, url))
                        .setNegativeButton(R.string.game_api_update_later, null)
                        .show().getWindow());
            }
        });
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). */
    static int compareVersions(String a, String b) {
        // For example, "1.2" and "1.2.0" are equal, because a missing part counts as 0. "1.10"
        // against "1.9" compares 10 with 9.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int diff = Integer.compare(number(partsA, i), number(partsB, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        try {
            // A part that is not a number, such as "2b", or one too large for an int reads as 0.
            // Spaces around a part are ignored.
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject parse(String result) {
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            // The whole answer is logged so that a bad reply can be seen.
            Log.e(TAG, "bad answer: " + result);
            return null;
        }
    }

    private void post(String path, Answer answer) {
        // Every call sends the same three URL parameters, so the server can tell games and builds
        // apart.
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addUrlParams("package", application.getPackageName())
                .addUrlParams("version", application.versionName)
                .addUrlParams("channel", application.getCurrentChannel())
                .build();
        HttpUtils.getInstance().post(TAG, MetaDataUtils.getStringValue("FENVABEX_API_SERVER") + path, request, answer);
    }

    /** A failed call leaves what was there; the game keeps the bundled product info. */
    private abstract static class Answer implements StringCallback {
        @Override
        public void onFailure(Throwable e) {
            Log.w(TAG, "server call failed: " + e);
        }
    }
}
