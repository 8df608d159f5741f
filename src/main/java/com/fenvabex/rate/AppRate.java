package com.fenvabex.rate;

import android.app.Activity;

import com.fenvabex.R;

import wj.utils.WJRate;

/**
 * The Google Play rate prompt, through WJRate: its rules at start, or at once when the game asks.
 */
public class AppRate {

    /** Counts this launch and shows the prompt when WJRate's rules allow it. */
    public static void start(Activity activity) {
        rate(activity).checkRatingOnStartup();
    }

    public static void showRateDialogImmediately(Activity activity) {
        rate(activity).promptForRating();
    }

    private static WJRate rate(Activity activity) {
        return WJRate.sharedRate(activity, "", activity.getString(R.string.game_api_rate_message),
                "market://details?id=" + activity.getPackageName(), false);
    }
}
