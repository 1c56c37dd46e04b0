/*
 * Detects a screen cutout at startup and records its size in pixels. Four device-specific probes
 * are tried in a fixed order, and the first one that reports a cutout supplies the size. The
 * probes use reflection into platform-private classes, a package-manager feature flag or a system
 * property. The reflective probes catch every exception and return false or zeros, so on other
 * devices the checks fall through and all fields stay zero. getInstance keeps one instance, built
 * from the first Context it is given.
 */
package com.zenbevio.androidplugin;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class NotchInScreen {

    public static final String TAG = "NotchInScreen";

    public static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;//是否有凹槽
    public static final int ROUNDED_IN_SCREEN_VOIO = 0x00000008;//是否有圆角

    /**
     * These stay 0 when no probe reports a cutout. Only the second probe sets needSetGamePadding
     * to true.
     */
    public int top_height = 0;
    public int top_width = 0;

    public int bottom_height = 0;
    public int bottom_width = 0;

    public boolean hasNotchInScreen = false;  //是否有刘海屏
    public boolean needSetGamePadding = false;

    private static NotchInScreen instance = null;

    private static Method mGetInt;

    /**
     * Order matters: once a probe reports a cutout, the later probes are not consulted. The size
     * array is ordered {top width, top height, bottom width, bottom height}.
     */
    public NotchInScreen(Context context) {

        int[] size = new int[]{0, 0, 0, 0};
        if (hasNotchInScreenHuawei(context)) {
            hasNotchInScreen = true;
            needSetGamePadding = false;
            size = getNotchSizeHuawei(context);
        } else if (hasNotchInScreenOppo(context)) {
            hasNotchInScreen = true;
            needSetGamePadding = true;
            size = getNotchSizeOppo(context);
        } else if (hasNotchInScreenVivo(context)) {
            hasNotchInScreen = true;
            needSetGamePadding = false;
            size = getNotchSizeVivo(context);
        } else if (hasNotchInScreenXiaomi(context)) {
            hasNotchInScreen = true;
            needSetGamePadding = false;
            size = getNotchSizeXiaomi(context);
        }

        if(hasNotchInScreen) {
            top_width = size[0];
            top_height = size[1];
            bottom_width = size[2];
            bottom_height = size[3];
        }

        Log.d(TAG, String.format("needSetGamePadding = %b, hasNotchInScreen=%b, {%d, %d, %d, %d}",
                needSetGamePadding, hasNotchInScreen, top_width, top_height, bottom_width, bottom_height));
    }

    /**
     * Every call returns the same instance, and the Context passed on later calls is ignored.
     */
    public static synchronized NotchInScreen getInstance(Context context) {
        if (NotchInScreen.instance == null) {
            synchronized (NotchInScreen.class) {
                if (NotchInScreen.instance == null) {
                    NotchInScreen.instance = new NotchInScreen(context);
                }
            }
        }

        return NotchInScreen.instance;
    }

    public enum ScreenType {
        LIUHAI,
        LOUKONG
    }

    // 华为判断是否刘海屏
    public static boolean hasNotchInScreenHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            Log.d(TAG, "huawei hasNotchInScreen Exception");
        } finally {
            Log.d(TAG, "huawei hasNotchInScreen:" + ret);
            return ret;
        }
    }


    // 华为获取刘海尺寸：width、height
    // int[0]值为刘海宽度
    // int[1]值为刘海高度
    public static int[] getNotchSizeHuawei(Context context) {
        int[] ret = new int[]{0, 0, 0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            int[] notchSize = (int[]) get.invoke(HwNotchSizeUtil);
            ret[0] = notchSize[0];
            ret[1] = notchSize[1];
        } catch (Exception e) {
            Log.d(TAG, "huawei getNotchSize Exception");
        } finally {
            return ret;
        }
    }


    //OPPO 判断是否有刘海
    public static boolean hasNotchInScreenOppo(Context context) {
        // No reflection is used here; this only checks for a system feature flag.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    //OPPO 获取刘海尺寸：width、height
    // int[0]值为刘海宽度
    // int[1]值为刘海高度
    public static int[] getNotchSizeOppo(Context context) {
        return new int[]{324, 68, 0, 0};
    }


    //VIVO 判断是否有刘海
    public static boolean hasNotchInScreenVivo(Context context) {
        // Asks isFeatureSupport about the NOTCH_IN_SCREEN_VOIO flag. Any exception leaves the
        // result false.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(ftFeature, NotchInScreen.NOTCH_IN_SCREEN_VOIO);
        } catch (Exception e) {
            Log.d(TAG, "vivo hasNotchInScreen Exception");
        } finally {
            Log.d(TAG, "vivo hasNotchInScreen:" + ret);
            return ret;
        }
    }

    //VIVO 获取刘海尺寸：width、height
    // int[0]值为刘海宽度
    // int[1]值为刘海高度
    public static int[] getNotchSizeVivo(Context context) {
        int height = dip2px(context, 50);
        int width = getScreenWidth(context);

        return new int[]{width, height, width, height};
    }


    //根据分辨率从dp的单位 转成为px(像素)
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    // 获取屏幕宽度
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // 获取屏幕高度
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // 小米判断是否刘海屏
    public static boolean hasNotchInScreenXiaomi(Context context) {
        // The device counts as having a cutout only when the property reads exactly 1. The default
        // of 0 covers both a missing property and a failed lookup.
        return getIntMethod("ro.miui.notch", 0) == 1;
    }

    /**
     * The reflective method is looked up once and kept in a static field. It is invoked with a
     * null receiver because getInt is static. Any failure returns defaultValue.
     */
    public static int getIntMethod(String key, int defaultValue) {
        int value = defaultValue;
        try {
            if (mGetInt == null) {
                Class<?> spClz = Class.forName("android.os.SystemProperties");
                mGetInt = spClz.getMethod("getInt", String.class, int.class);
            }
            value = (int) mGetInt.invoke(null, key, defaultValue);
        } catch (Exception e) {
            // fall back to the default value
        }
        return value;
    }

    // 小米获取刘海尺寸：width、height
    // int[0]值为刘海宽度
    // int[1]值为刘海高度
    public static int[] getNotchSizeXiaomi(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if(resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return new int[]{0, result, 0, 0};
    }

}
