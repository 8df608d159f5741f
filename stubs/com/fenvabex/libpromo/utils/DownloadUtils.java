package com.fenvabex.libpromo.utils;

/**
 * Stand-in for the maker's promo ad library (not rebuilt): the library cleans up the files that
 * its ads downloaded. The stand-in downloads nothing, so there is nothing to clean.
 */
public class DownloadUtils {
    public static void cleanUpDownloadDic() {
    }
}
