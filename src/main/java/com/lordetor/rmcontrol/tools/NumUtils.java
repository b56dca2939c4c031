/*
 * Rounds half up through BigDecimal, so 2.345 at 2 decimals becomes 2.35, returned as a float.
 */
package com.lordetor.rmcontrol.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumUtils {
    /**
     * 四舍五入保留 decimals 位小数
     */
    public static float getFloatHanfUp(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }
}
