package com.fenvabex.utils;

import wj.utils.WJLog;

/** The SDK's log under WJLog's tag. */
public class LogUtils {

    public static void D(String msg) {
        WJLog.LOGD(msg);
    }

    public static void E(String msg) {
        WJLog.LOGE(msg);
    }
}
