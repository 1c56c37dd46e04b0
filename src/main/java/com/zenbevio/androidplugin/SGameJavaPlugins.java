/*
 * Static helpers that a host calls with an Android Context to read device and app details, fetch
 * bytes from the installed package archive, start a background upload, restart the app and check
 * the exact alarm permission. Each method stands alone and takes what it needs from its arguments;
 * the only shared state is the constant request code for the alarm settings screen.
 */
package com.zenbevio.androidplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SGameJavaPlugins {

    /**
     * Request code given to startActivityForResult, so the calling activity's result handler can
     * tell the exact alarm settings screen apart from other results.
     */
    private static final int REQUEST_CODE_EXACT_ALARM = 2;

    /**
     * Scans /proc/cpuinfo line by line, stops at the first line containing "hardware" in any case,
     * and returns that line joined to Build.HARDWARE by "&". With no such line the left part is
     * empty, giving for example "&qcom"; any exception gives "".
     */
    public static String GetCPUInfoString() {
        String cpuInfo = "";
        try {
            // 读取CPU信息
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            cpuInfo = localBufferedReader.readLine();
            while (true) {
                if (cpuInfo == null) {
                    cpuInfo = "";
                    break;
                }

                // Lowercasing first lets lines starting with "Hardware" match.
                if (cpuInfo.toLowerCase().indexOf("hardware") != -1) {
                    break;
                }
                cpuInfo = localBufferedReader.readLine();
            }

            localBufferedReader.close();

            return cpuInfo + "&" + Build.HARDWARE;
        } catch (Exception e) {
            System.out.printf(e.toString());
        }

        return "";
    }

    /**
     * Gets the signing data of this app's own package. Below Android R it returns the raw
     * signature bytes; from R on it parses them as an X.509 certificate and returns that
     * certificate's encoding, or null if parsing throws.
     */
    public static byte[] GetSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the first signature entry is used.
        byte[] sig = packageInfo.signatures[0].toByteArray();

        // R之前的版本直接返回签名
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return sig;
        }

        // R及之后返回X509证书的编码
        ByteArrayInputStream bais = new ByteArrayInputStream(sig);
        CertificateFactory certificateFactory = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return certificateFactory.generateCertificate(bais).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String GetNativePath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Opens the installed package file at the package code path as a zip and looks up the entry by
     * its exact path inside the archive, for example "assets/data.bin". It copies the entry into
     * memory in 8 KiB chunks and returns the bytes, or null if opening or reading throws.
     */
    public static byte[] FindFile(Context context, String filename) {
        String path = context.getPackageCodePath();
        // Try-with-resources closes the zip file on both the return and the exception path.
        try (ZipFile zipFile = new ZipFile(new File(path))) {
            ZipEntry zipEntry = zipFile.getEntry(filename);
            InputStream fis = zipFile.getInputStream(zipEntry);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            while (true) {
                int read = fis.read(buffer, 0, buffer.length);
                // A read of -1 means the entry has no more bytes.
                if (read == -1)
                    break;
                baos.write(buffer, 0, read);
            }

            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fills in the two fields, then runs the object on a new thread, so the caller returns at once
     * without waiting for that work.
     */
    public static void UploadShaderVariant(String url, String deviceName) {
        LogCatThread logcat = new LogCatThread();
        logcat.devicesName = deviceName;
        logcat.url = url;
        Log.d("Unity", "UploadShaderVariant:" + url);
        Thread thread = new Thread(logcat);
        thread.start();
    }

    /**
     * Reads top_height from the NotchInScreen instance returned for this context.
     */
    public static int NotchHeight(Context context) {
        return NotchInScreen.getInstance(context).top_height;
    }

    // 获取内部目录位置：/data/user/0/<包名>/files
    public static String GetFilesDir(Context context) {
        return context.getFilesDir().getPath();
    }

    // 获取内部目录位置：/data/user/0/<包名>/cache
    public static String GetCacheDir(Context context) {
        return context.getCacheDir().getPath();
    }

    // 获取内部文件位置：/data/user/0/<包名>/files/<name>
    public static String GetFileStreamPath (Context context, String name) {
        return context.getFileStreamPath(name).getPath();
    }

    // 重启应用
    public static void RestartApp(Context context) {
        // Builds a task-clearing intent for the app's launcher activity and starts it. The process
        // then exits with status 0, so the next start begins in a fresh process.
        Intent intent = context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent restartintent =
                Intent.makeRestartActivityTask(componentName);
        context.startActivity(restartintent);
        Runtime.getRuntime().exit(0);
    }

    // 检测精确闹钟权限
    // Android 12 新增检测 getSystemService(AlarmManager.class).canScheduleExactAlarms();
    public static void checkExactAlarmPermission(Context context) {
        // canScheduleExactAlarms exists only from API 31 (S), so on older versions the method
        // returns without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.d("CheckAlarmPermission", "AlarmManager服务未找到");
            return;
        }

        if (!alarmManager.canScheduleExactAlarms()) {
            // startActivityForResult needs an Activity, so any other Context is only logged.
            if (context instanceof Activity) {
                Log.d("CheckAlarmPermission", "没有精确闹钟权限，提示用户开启");
                Activity activity = (Activity) context;
                Intent intent = new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                // The package URI makes the settings screen open on this app's own entry.
                intent.setData(Uri.fromParts("package",
                        context.getPackageName(), null));
                activity.startActivityForResult(intent, REQUEST_CODE_EXACT_ALARM);
            } else {
                Log.d("CheckAlarmPermission",
                        "Context 不是 Activity，无法启动设置精确闹钟权限的界面");
            }
        } else {
            // 如果 canScheduleExactAlarms 返回 true，说明已经有权限，
            // 也可以直接进行设置精确闹钟的操作
            Log.d("CheckAlarmPermission", "已有权限，可以执行需要精确闹钟的操作");
        }
    }
}
