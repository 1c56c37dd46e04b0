/*
 * Runs each plug-in call once against inputs given as system properties and prints the results,
 * then starts the shader upload and replays Unity log lines so their records go to the collector.
 * The certificate and package file are set on the activity before any call, as GetSignature and
 * FindFile read them.
 */
package com.zenbevio.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Plays Unity's part: calls each job of the plug-in as Unity's scripts do and prints what comes
 * back. Input: -Dcert (DER file), -Dapk (zip) and -Dentry, -Dcollector (URL), -Ddevice, -Dunitylog
 * (Unity's log lines, one a line).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the device holds: the app's signing certificate and its installed package file.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[]{new Signature(Files.readAllBytes(Path.of(System.getProperty("cert"))))};
        Object packageInfo = ReflectionHelpers.getField(activity.getBaseContext(), "mPackageInfo");
        // Points the context's package file at the zip given by -Dapk.
        ReflectionHelpers.setField(packageInfo, "mAppDir", System.getProperty("apk"));

        System.out.println("GetCPUInfoString: " + SGameJavaPlugins.GetCPUInfoString());
        // The signature bytes are printed as Base64.
        System.out.println("GetSignature: " + Base64.getEncoder().encodeToString(SGameJavaPlugins.GetSignature(activity)));
        System.out.println("GetNativePath: " + SGameJavaPlugins.GetNativePath(activity));
        byte[] entry = SGameJavaPlugins.FindFile(activity, System.getProperty("entry"));
        // A missing entry prints null; otherwise the length and the bytes read as UTF-8.
        System.out.println("FindFile: " + (entry == null ? "null" : entry.length + " bytes: " + new String(entry, StandardCharsets.UTF_8)));
        System.out.println("NotchHeight: " + SGameJavaPlugins.NotchHeight(activity));
        System.out.println("GetFilesDir: " + SGameJavaPlugins.GetFilesDir(activity));
        System.out.println("GetCacheDir: " + SGameJavaPlugins.GetCacheDir(activity));
        System.out.println("GetFileStreamPath: " + SGameJavaPlugins.GetFileStreamPath(activity, "save.dat"));
        SGameJavaPlugins.checkExactAlarmPermission(activity);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Shows the settings request started for result, or nothing when none was made.
        System.out.println("checkExactAlarmPermission started: " + (started == null ? "nothing" : started.intent + " request " + started.requestCode));

        SGameJavaPlugins.UploadShaderVariant(System.getProperty("collector"), System.getProperty("device"));
        long deadline = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for a child process whose command line contains Unity:D; a
        // timeout does not fail here, and the log is replayed anyway.
        while (ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine().orElse("").contains("Unity:D"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        for (String line : Files.readAllLines(Path.of(System.getProperty("unitylog")))) {
            // Each line is written at debug level under the Unity tag, as the game's own log lines
            // would be.
            Log.d("Unity", line);
        }
        // Gives the upload thread time to post every record to the collector.
        Thread.sleep(3000);
    }
}
