/*
 * Decides when to show an app-rating prompt and stores the user's answer in shared preferences.
 * Each counter and flag is stored under its key plus a suffix set from the app version in init.
 * checkRatingOnStartup counts each launch and measures whole days since a stored base date. It
 * calls promptForRating only when the device is online, the app is neither rated nor declined, at
 * least one day has passed and at least three launches are counted. The dialog's buttons mark the
 * app rated, restart the wait, or mark it declined.
 */
package wj.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import wj.utils.base.R;

public class WJRate {
    private static final int RATE_UNTIL_DAYS = 1;
    private static final int RATE_UNTIL_COUNT = 3;

    private static final String KEY_RATE_VERSION = "rateVersion";
    private static final String KEY_RATED = "rated";
    private static final String KEY_RATE_DECLINED = "rateDeclined";
    private static final String KEY_RATE_USES_COUNT = "rateUsesCount";
    private static final String KEY_RATE_BASE_USES_DAY = "rateBaseUsesDay";

    private Context context;
    private String title;
    private String msg;
    private String rateUrl;
    private String keySuffix;

    /**
     * Static, so it is shared by every instance; a new prompt from any instance replaces the one
     * shown before.
     */
    private static Dialog ratePromptDialog = null;

    private WJRate(){}

    private int getUsesCount(){
        return readValueInt(KEY_RATE_USES_COUNT, 0);
    }

    private void setUsesCount(int count){
        writeValueInt(KEY_RATE_USES_COUNT, count);
    }

    private int getUsesDays(){
        Date currentDate = new Date();
        Date baseDate = readValueDate(KEY_RATE_BASE_USES_DAY);
        // On the first call, or when the stored date can't be parsed, now becomes the base date,
        // so the count starts at 0 days.
        if (baseDate==null){
            setBaseUsesDay(currentDate);
            baseDate = currentDate;
        }
        // Milliseconds become fractional days, and the cast drops the fraction: 36 hours gives
        // 1.5, which becomes 1.
        return (int) (((((currentDate.getTime() - baseDate.getTime()) / 1000.0) / 60.0) / 60.0) / 24.0);
    }

    private void setBaseUsesDay(Date date){
        writeValueDate(KEY_RATE_BASE_USES_DAY, date);
    }

    private boolean isDeclined(){
        return readValueInt(KEY_RATE_DECLINED, 0)==1;
    }

    private void setDeclined(boolean declined){
        writeValueInt(KEY_RATE_DECLINED, declined?1:0);
    }

    private boolean isRated(){
        return readValueInt(KEY_RATED, 0)==1;
    }

    private void setRated(boolean rated){
        writeValueInt(KEY_RATED, rated?1:0);
    }

    private int readValueInt(String field, int def){
        // A missing key reads as "0" and parses to 0; def is used only when the stored text is not
        // an integer.
        String temp = readValueStr(field, "0");
        int res;
        try{
            res = Integer.parseInt(temp);
        }catch (NumberFormatException e){
            res = def;
        }
        return res;
    }

    private String readValueStr(String field, String def){
        return WJUtils.readSharedPreferences(field+keySuffix, def);
    }

    private void writeValueInt(String field, int value){
        writeValueStr(field, String.valueOf(value));
    }

    private void writeValueStr(String field, String value){
        WJUtils.writeSharedPreferences(field+keySuffix, value);
    }

    private void writeValueDate(String field, Date date){
        // Dates are kept as text in this fixed pattern so that readValueDate can parse them back
        // with the same pattern.
        writeValueStr(field, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
    }

    private Date readValueDate(String field){
        String str = readValueStr(field, "");
        if ("".equals(str))
            return null;

        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
        }catch (ParseException e){
            return null;
        }
    }

    /**
     * Static, so any caller can close the current prompt without an instance.
     */
    public static void hidePromptDialog(){
        if (ratePromptDialog!=null){
            ratePromptDialog.dismiss();
            ratePromptDialog = null;
        }
    }

    private void init(Context context, String title, String msg, String rateUrl, boolean isRateAllVersion){
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.rateUrl = rateUrl;

        String version = WJUtils.getThisAppVersionName();
        String localVersion = WJUtils.readSharedPreferences(KEY_RATE_VERSION);
        // If the stored version is "1.0" and the app is "1.1", a true flag makes the suffix "1.1",
        // so keys such as rated1.1 start fresh. A false flag keeps "1.0". An empty stored value
        // always takes the current version.
        if ("".equals(localVersion) || (!localVersion.equals(version) && isRateAllVersion)){
            localVersion = version;
            WJUtils.writeSharedPreferences(KEY_RATE_VERSION, localVersion);
        }
        keySuffix = localVersion;
        WJLog.LOGD("rateSuffix:"+keySuffix);
    }

    public static WJRate sharedRate(Context context, String title, String msg, String rateUrl, boolean checkAfterUpdate){
        WJRate rate = new WJRate();
        rate.init(context, title, msg, rateUrl, checkAfterUpdate);
        return rate;
    }

    public void checkRatingOnStartup(){
        int usesCount = getUsesCount();
        // The count is saved and the base date is set before the connectivity check, so offline
        // launches still count.
        setUsesCount(++usesCount);
        int days = getUsesDays();
        if (!WJUtils.isInternetConnected()) return;

        if (isRated()){
            WJLog.LOGD("rate is rated");
            return;
        }

        if (isDeclined()){
            WJLog.LOGD("rate is declined");
            return;
        }

        // Both limits must pass: the third launch after a full day prompts, but launches within
        // the first 24 hours only wait.
        if (days<RATE_UNTIL_DAYS){
            WJLog.LOGD("rate wait days");
            return;
        }

        if (usesCount<RATE_UNTIL_COUNT){
            WJLog.LOGD("rate wait count");
            return;
        }

        promptForRating();
    }

    public void promptForRating() {
        // Closes any earlier prompt so that only one is on screen.
        hidePromptDialog();
        WJLog.LOGD("rate show rate dialog");
        // An empty title is passed as null, so the dialog shows no title.
        ratePromptDialog = new AlertDialog.Builder(context).setTitle("".equals(title) ? null : title).setMessage(msg)
                .setPositiveButton(context.getResources().getString(R.string.rate_dialog_rateitnow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        setRated(true);
                        WJUtils.openURL(rateUrl);
                        WJLog.LOGD("rate openrateurl:"+rateUrl);
                    }
                }).setNeutralButton(context.getResources().getString(R.string.rate_dialog_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Restarts both the day count and the launch count, so the prompt needs
                        // another day and three more launches.
                        setBaseUsesDay(new Date());
                        setUsesCount(0);
                        setDeclined(false);
                        setRated(false);
                        WJLog.LOGD("rate remind me later");
                    }
                }).setNegativeButton(context.getResources().getString(R.string.rate_dialog_nothanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // A declined app stops checkRatingOnStartup, but a direct call to
                        // promptForRating still shows the dialog.
                        setDeclined(true);
                        WJLog.LOGD("rate set to declined");
                    }
                }).create();
        // The identity check stops a late dismissal of an old dialog from clearing the field after
        // it already holds a newer prompt.
        ratePromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // A closed prompt is let go, so it keeps no finished activity alive.
                if (ratePromptDialog == dialog) ratePromptDialog = null;
            }
        });
        ratePromptDialog.show();
    }
}
