/*
 * Walks the splash priority list, showing one source at a time. Each source gets this object as
 * its listener, and an error advances to the next key. onNext, called by a source or when the list
 * runs out, is forwarded to the listener set through setNextListener.
 */
package com.fenvabex.ads;

import com.fenvabex.ads.manager.AdManager;

/**
 * 开屏广告实现
 */
public class SplashMultipleAd extends BaseMultipleAd<AbstractGameSplash> implements IGameSplashAd, AbstractGameSplash.ISplashActionListener {
    private IGameSplashAd currentGameSplash;
    private String[] priority;
    /**
     * Never reset, so a later showSplash resumes after the last key already tried.
     */
    private int currentIndex;
    private AbstractGameSplash.ISplashActionListener mSplashActionListener;

    @Override
    public void destroySplash() {
        if (currentGameSplash != null) {
            currentGameSplash.destroySplash();
        }
    }

    @Override
    public void onError() {
        // 按优先级依次去看，如果有异常的直接看下一个
        // 最后所有都没有的话，进入下一步
        showSplashByPriority();
    }

    @Override
    public void onNext() {
        // 轮询结束走流程
        if (mSplashActionListener != null) {
            mSplashActionListener.onNext();
        }
    }

    public void setNextListener(AbstractGameSplash.ISplashActionListener listener) {
        this.mSplashActionListener = listener;
    }

    @Override
    public void showSplash() {
        String priorityStr = AdManager.get().getSplashRules().getSplashPriority();
        priority = priorityStr.split("\\|"); // 分割出数组
        showSplashByPriority();
    }

    protected void showSplashByPriority() {
        // priority is set only in showSplash, which must run first. Unregistered keys recurse
        // straight to the next entry.
        if (currentIndex < priority.length) {
            // 获取当前的轮询配置
            currentGameSplash = mMultipleAdContainer.get(priority[currentIndex++]);
            if (currentGameSplash != null) {
                currentGameSplash.showSplash();
                ((AbstractGameSplash) currentGameSplash).setNextListener(this);
            } else {
                showSplashByPriority();
            }

        } else {
            // 没有的时候进入下一步
            onNext();
        }

    }
}
