/*
 * Static helpers that report screen density and size and check the device model against fixed
 * model strings. Screen size is read two ways: through the window manager's default display, which
 * yields 0 when that service is unavailable, or through the resource display metrics. The methods
 * share no state and can be called in any order.
 */
package com.fenvabex.widget.tool;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 设备信息
 */

public class DeviceTool
{
    /**
     * 获得屏幕密度
     * @param context Context
     * @return 屏幕密度
     */
    public static float getScreenDensity(Context context)
    {
        // Density is the dp-to-pixel factor, e.g. 2.0 means a 10 dp view spans 20 pixels.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }


    /**
     * 获取屏幕高度
     * @param context 上下文
     * @return 返回屏幕高度
     */
    public static int getScreenHeight(Context context)
    {
        // When getSystemService yields null, the method returns 0, so callers should treat 0 as an
        // unknown height.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
        {
            return 0;
        }
        else
        {
            return wm.getDefaultDisplay().getHeight();
        }
    }


    /**
     * 获取屏幕高度（取自资源的显示参数）
     * @param context 上下文
     * @return 返回屏幕高度
     */
    public static int getScreenHeights(Context context)
    {
        // Reads the resource display metrics instead of the window manager, so no null check is
        // needed.
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.heightPixels;
    }


    /**
     * 获取屏幕宽度
     * @param context 上下文
     * @return 返回屏幕宽度
     */
    public static int getScreenWidth(Context context)
    {
        // Same null handling as the height method: 0 means the width is unknown.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
        {
            return 0;
        }
        else
        {
            return wm.getDefaultDisplay().getWidth();
        }
    }


    /**
     * 获取屏幕宽度（取自资源的显示参数）
     * @param context 上下文
     * @return 返回屏幕宽度
     */
    public static int getScreenWidths(Context context)
    {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.widthPixels;
    }


    /**
     * 判断是否为Fire平板
     * @return 是否为Fire平板
     */
    public static boolean isFire89()
    {
        String diviceModel = Build.MODEL;
        // Each constant is placed before equals, so a null model gives false instead of throwing;
        // any one of the seven listed models returns true.
        if ("KFJWI".equals(diviceModel)
                || "KFJWA".equals(diviceModel)
                || "KFAPWA".equals(diviceModel)
                || "KFAPWI".equals(diviceModel)
                || "KFTHWA".equals(diviceModel)
                || "KFTHWI".equals(diviceModel)
                || "KFSOWI".equals(diviceModel))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public static boolean isFireKFJWI()
    {
        String diviceModel = Build.MODEL;
        // KFJWI is also one of the seven models in isFire89, so a true result here implies true
        // there.
        if ("KFJWI".equals(diviceModel))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
