/*
 * Gives ad classes a bounded, delayed retry. startRetry counts an attempt and posts onExecute
 * after the interval, cancelRetry resets the count and removes any pending post, and subclasses
 * override onExecute to do the reload.
 */
package com.fenvabex.ads;

import android.os.Handler;

/**
 * 支持重试机制的广告
 */
public abstract class AbstractRetryableAd {
    private Runnable retryTask = this::onExecute;

    private Handler mRetryHandler;
    private int currentRetryCount;
    private int maxRetryCount;
    private long retryInterval;
    private boolean retryTaskRunning;   // 在执行重试任务

    public AbstractRetryableAd() {
        // new Handler() binds to the constructing thread's Looper, so retries run on that thread.
        // The limits are read once, while this constructor runs.
        this.mRetryHandler = new Handler();
        this.maxRetryCount = getMaxRetryCount();
        this.retryInterval = getRetryInterval();
    }

    /**
     * 重试模式下执行任务 Execute the retry task
     */
    protected void onExecute() {
        retryTaskRunning = false;
    }

    /**
     * 开启重试
     */
    protected void startRetry() {
        // The check uses >, so with the default limit of 5 the counter goes from 0 to 6 and six
        // retries are posted before further calls return.
        if (currentRetryCount > maxRetryCount) {
            return;
        }
        currentRetryCount++;
        mRetryHandler.removeCallbacks(retryTask);
        mRetryHandler.postDelayed(retryTask, retryInterval);
        retryTaskRunning = true;
    }

    /**
     * 取消重试
     */
    protected void cancelRetry() {
        currentRetryCount = 0;
        mRetryHandler.removeCallbacks(retryTask);
        retryTaskRunning = false;
    }

    /**
     * 获取最大允许重试次数
     */
    protected int getMaxRetryCount() {
        return 5;
    }

    /**
     * 获取重试间隔
     */
    protected long getRetryInterval() {
        return 5000L;
    }

    /**
     * 是否达到最大重试次数
     */
    public boolean isReachMaxRetryTime() {
        return currentRetryCount > maxRetryCount;
    }

    public boolean isRetryTaskRunning() {
        return retryTaskRunning;
    }
}
