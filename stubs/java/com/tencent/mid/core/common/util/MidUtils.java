package com.tencent.mid.core.common.util;

/**
 * Stand-in for the MID SDK's MidUtils (not served; the analytics service is not rebuilt): a mid
 * is valid when it is set and not "0".
 */
public class MidUtils {
    public static boolean isMidValid(String mid) {
        return mid != null && mid.length() != 0 && !"0".equals(mid);
    }
}
