/*
 * Tracks when an ad may show again: a cooldown since the last show, plus optional per-run and
 * per-day show counts. The daily count is persisted as JSON in the "game_ads" preferences. Callers
 * check isCDLimited and isPlayTimeLimited before showing and call refreshOnPlayFinish afterwards.
 * With -1 for both limits, counting and persistence are off.
 */
package com.fenvabex.ads;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fenvabex.utils.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计算冷却时间
 */
public class CDCalculator {
    private long mCDTime;   // in mills
    private long mLastShowTime;
    private static final String SP_TAG = "game_ads";
    private int mGameSingleTimeLimit;  // 单次运行内的展示次数上限
    private int mGameDayTimeLimit;  // 当天的展示次数上限
    private int mGameSingleTime;    // 单次运行内已展示次数
    private int mGameDayTime;   // 当天已展示次数

    public CDCalculator() {
        this(0L);
    }

    public CDCalculator(long duration) {
        this(duration, -1, -1);
    }

    public CDCalculator(long duration, int mGameSingleTimeLimit, int mGameDayTimeLimit) {
        mCDTime = duration;
        this.mGameDayTimeLimit = mGameDayTimeLimit;
        this.mGameSingleTimeLimit = mGameSingleTimeLimit;
        if (mGameSingleTimeLimit == -1 && mGameDayTimeLimit == -1) {
            return;
        }
        // The stored daily count is loaded only when at least one limit is set.
        getCurrentPlayTime();
    }

    /**
     * 读取当天的展示次数
     */
    private void getCurrentPlayTime() {
        try {
            String recordJsonStr = SPUtils.getInstance(SP_TAG).getString("inter_play_time");
            // A missing key or malformed JSON leaves the daily count at 0, and a record from an
            // earlier day is deleted instead of loaded.
            if (TextUtils.isEmpty(recordJsonStr)) return;
            JSONObject record = new JSONObject(recordJsonStr);
            int mGameDayTime = record.getInt("play_day_time");
            if (DateUtils.isToday(record.getLong("record_time"))) {
                this.mGameDayTime = mGameDayTime;
            } else {
                // 不是今天，就重置
                SPUtils.getInstance(SP_TAG).remove("inter_play_time");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存当天的展示次数
     */
    private void setCurrentPlayTime(int playDayTime) {
        try {
            long recordTime = System.currentTimeMillis();
            String recordJsonStr = SPUtils.getInstance(SP_TAG).getString("inter_play_time");
            if (!TextUtils.isEmpty(recordJsonStr)) {
                JSONObject playJson = new JSONObject(recordJsonStr);
                // An existing record keeps its first record_time, so the day is judged from when
                // counting started.
                recordTime = playJson.getLong("record_time");
            }
            // On a day change the old record is cleared, and the show that triggered this is
            // recorded as the new day's first.
            boolean needClearBuf = recordTime != 0 && !DateUtils.isToday(recordTime);
            if (needClearBuf) {
                mGameDayTime = 1;
                SPUtils.getInstance(SP_TAG).remove("inter_play_time");
                // After the removal, the recursive call finds no record, uses the current time and
                // writes a count of 1, ignoring playDayTime.
                setCurrentPlayTime(mGameDayTime);
            } else {
                JSONObject playJson = new JSONObject();
                playJson.put("record_time", recordTime);
                playJson.put("play_day_time", playDayTime);
                SPUtils.getInstance(SP_TAG).put("inter_play_time", playJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isCDLimited() {
        long now = System.currentTimeMillis();
        // mLastShowTime starts at 0, so nothing is limited before the first show. With a 30000 ms
        // cooldown, a show at t blocks until t+30000 inclusive.
        return (now - mLastShowTime) <= mCDTime;
    }

    /**
     * 此广告位是否被限制展示次数
     */
    public boolean isPlayTimeLimited() {
        // Example: limits 3 and 10 block after 3 shows in this run or 10 today. A -1 on either
        // limit means this never blocks.
        return mGameSingleTimeLimit >= 0 && mGameDayTimeLimit >= 0
                && (mGameSingleTime >= mGameSingleTimeLimit
                || mGameDayTime >= mGameDayTimeLimit);
    }

    public void refreshOnPlayFinish() {
        mLastShowTime = System.currentTimeMillis();
        // The cooldown timestamp is updated even when counting is off.
        if (mGameDayTimeLimit == -1 && mGameSingleTimeLimit == -1) {
            return;
        }
        mGameSingleTime++;
        mGameDayTime++;
        setCurrentPlayTime(mGameDayTime);
    }

    public void setCDTime(long cdTime) {
        mCDTime = cdTime;
    }
}
