/*
 * Reads the display metrics of the context's resources to give the pixel size, the physical
 * diagonal and dp-to-px conversion.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class ScreenUtils {
    // [宽, 高] in px
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    // 屏幕对角线长度 (inches)
    public static double getDeviceMeasure(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double w = dm.widthPixels / dm.xdpi;
        double h = dm.heightPixels / dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to nearest, so 10 dp at density 2.75 gives 27.5 +
        // 0.5, which truncates to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
