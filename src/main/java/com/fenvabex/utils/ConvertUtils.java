package com.fenvabex.utils;

import com.fenvabex.modules.ModuleProvider;

public class ConvertUtils {

    /** dp to pixels at the screen's density, rounded. */
    public static int dip2px(float dp) {
        float density = ModuleProvider.get().getApplication().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest. For example, 5dp at density 1.5 is 7.5 +
        // 0.5 = 8px.
        return (int) (dp * density + 0.5f);
    }
}
