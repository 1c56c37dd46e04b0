/*
 * Checks the static helpers of SGameJavaPlugins under Robolectric: CPU info, signing certificate,
 * app folders, reading an entry of the package file, notch height probes, restart and the
 * exact-alarm settings request. Device state is arranged through shadows and reflection before
 * each call, and the SecurityManager held before a test is put back after it.
 */
package com.zenbevio.androidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SGameJavaPluginsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SecurityManager securityManager = System.getSecurityManager();

    @After
    public void restoreSecurityManager() {
        System.setSecurityManager(securityManager);
    }

    @Test
    public void cpuInfoEndsWithHardware() {
        String info = SGameJavaPlugins.GetCPUInfoString();
        assertTrue(info, info.endsWith("&" + Build.HARDWARE));
        // Cuts the hardware name and its & from the end: for a Build.HARDWARE of 5 characters, the
        // last 6 go.
        String line = info.substring(0, info.length() - Build.HARDWARE.length() - 1);
        // What remains is either empty or a line mentioning hardware in any letter case.
        assertTrue(line, line.isEmpty() || line.toLowerCase().contains("hardware"));
    }

    @Test
    public void signatureIsTheEncodedCertificate() throws Exception {
        byte[] der;
        try (InputStream in = getClass().getResourceAsStream("/signature.der")) {
            der = in.readAllBytes();
        }
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The test certificate becomes the package's only signature, and GetSignature must return
        // its bytes unchanged.
        info.signatures = new Signature[]{new Signature(der)};

        assertArrayEquals(der, SGameJavaPlugins.GetSignature(app));
    }

    @Test
    public void pathsAreTheAppFolders() {
        app.getApplicationInfo().nativeLibraryDir = "/data/app/base/lib/arm64";
        assertEquals("/data/app/base/lib/arm64", SGameJavaPlugins.GetNativePath(app));
        assertEquals(app.getFilesDir().getPath(), SGameJavaPlugins.GetFilesDir(app));
        assertEquals(app.getCacheDir().getPath(), SGameJavaPlugins.GetCacheDir(app));
        assertEquals(new File(app.getFilesDir(), "save.dat").getPath(), SGameJavaPlugins.GetFileStreamPath(app, "save.dat"));
    }

    @Test
    public void findFileReadsAnEntryOfThePackageFile() throws Exception {
        byte[] content = new byte[20000];
        // Fills a 20000-byte entry with varying bytes so a short or shifted read fails the array
        // comparison.
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File apk = File.createTempFile("base", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/bin/data.bin"));
            zip.write(content);
        }
        Object packageInfo = ReflectionHelpers.getField(((ContextWrapper) app).getBaseContext(), "mPackageInfo");
        // Points the context's package file at the temporary zip so FindFile reads it.
        ReflectionHelpers.setField(packageInfo, "mAppDir", apk.getPath());

        assertArrayEquals(content, SGameJavaPlugins.FindFile(app, "assets/bin/data.bin"));
        assertNull(SGameJavaPlugins.FindFile(app, "assets/missing.bin"));
        // No open descriptor of this process may still refer to the package file once FindFile
        // returns.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(apk.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void notchHeightFollowsTheVendorProbes() {
        assertEquals(0, SGameJavaPlugins.NotchHeight(app));

        // A vendor screen feature makes NotchInScreen report a height of 68 with game padding
        // needed.
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        NotchInScreen oppo = new NotchInScreen(app);
        assertEquals(68, oppo.top_height);
        assertTrue(oppo.needSetGamePadding);

        // The feature is turned off so only the vendor notch property, set to 1, is present for
        // the next probe.
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", false);
        ShadowSystemProperties.override("ro.miui.notch", "1");
        NotchInScreen miui = new NotchInScreen(app);
        int statusBar = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        // This probe takes the system status bar height and needs no game padding.
        assertEquals(statusBar, miui.top_height);
        assertFalse(miui.needSetGamePadding);
    }

    @Test
    public void restartStartsTheLauncherAsNewTaskThenExits() {
        ComponentName launcher = new ComponentName(app, "com.zenbevio.androidplugin.UnityPlayerActivity");
        // Registered with a MAIN and LAUNCHER filter so the package manager can resolve the
        // launcher.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // checkExit turns System.exit into a SecurityException carrying the status so the test
        // keeps running; checkPermission allows everything else, including restoring the old
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });

        try {
            SGameJavaPlugins.RestartApp(app);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        int restart = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set; masking lets other flags be present too.
        assertEquals(restart, started.getFlags() & restart);
    }

    @Test
    public void exactAlarmSettingsOpenOnlyFromAnActivityWithoutPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SGameJavaPlugins.checkExactAlarmPermission(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without permission but with a plain Application context, nothing is started either.
        SGameJavaPlugins.checkExactAlarmPermission(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only an Activity without the permission starts the settings screen for result, with
        // request code 2 and this app's package as data.
        SGameJavaPlugins.checkExactAlarmPermission(activity);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.intent.getAction());
        assertEquals("package:" + app.getPackageName(), started.intent.getDataString());
    }
}
