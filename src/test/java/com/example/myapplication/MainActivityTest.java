/*
 * Robolectric tests for MainActivity, the installer screen. They drive its storage-permission
 * prompt, the choice between two APKs, the unknown-sources settings round trip and the extraction
 * it does in the background. Each test then checks the restored files, a preference flag, toasts,
 * and the install or delete intent the activity starts. setUp routes AsyncTask work to a paused
 * executor, so extraction runs only when a test calls finishWork. Each test builds a fresh
 * activity through start and reads dialogs, toasts and started intents through Robolectric
 * shadows.
 */
package com.example.myapplication;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import com.zaldelix.ctr2.f2p.google.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests expect this one package name everywhere: in the file provider authority, in the
     * preference key, and in the settings and delete URIs.
     */
    private static final String PKG = "com.zaldelix.ctr2.f2p.google";
    /**
     * The order matters: the permission request is compared with assertArrayEquals, so WRITE must
     * come before READ.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Work queued here runs only on runAll, so a test can check the screen before and after
     * extraction separately.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Sends AsyncTask work to the paused executor so that extraction waits for finishWork.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.addExternalDir("sdcard"); // shared storage, where getObbDir() lives
        // Tests start with the install-from-unknown-sources right held, so most go straight to
        // extraction. The settings test turns it off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Granting before the activity is built skips the reason prompt. setup() takes the activity
     * through create, start, resume and visible.
     */
    private MainActivity start(boolean granted) {
        if (granted)
            shadowOf(app).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Runs the extract task off the main thread, then its results on it. */
    private void finishWork() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the next started intent is the system install-package action. It returns the
     * APK's URI so the bytes can be read back.
     */
    private Uri installerAsked(MainActivity activity) {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        return install.getData();
    }

    /**
     * Opens the URI through the content resolver, so it has to be a content URI the app serves,
     * and returns all of its bytes.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void refusedStoragePermissionIsAskedForUntilGranted() {
        MainActivity activity = start(false);
        // With the permissions withheld, the first dialog must be the reason prompt, which is
        // recognised by its title.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_reason_title), shadowOf(prompt).getTitle());
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Request code 1 with both results -1 (denied). The prompt must stay up, and no newer
        // dialog may appear, which shows nothing was extracted.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{-1, -1});
        assertTrue(prompt.isShowing());
        assertEquals(prompt, ShadowDialog.getLatestDialog()); // no extraction yet

        // The permissions are granted in the shadow and also in the result array (0 means
        // granted), so the resumed flow gets as far as the installer intent.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        finishWork();
        installerAsked(activity);
    }

    @Test
    public void installRestoresDataAndHandsTheApkToTheSystemInstaller() throws Exception {
        MainActivity activity = start(true);
        finishWork();
        // The restore has three targets: internal files, the OBB folder, and the app's folder
        // under shared storage.
        assertTrue(new File(app.getDataDir(), "files/save.txt").isFile());
        assertTrue(new File(activity.getObbDir(), "cache.txt").isFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/" + PKG + "/files/data.txt").isFile());
        // The restore also sets a flag in the "savegame" preferences. Its key is the package name
        // plus 1917847, the same number the last test uses as the installed game's versionCode.
        assertTrue(app.getSharedPreferences("savegame", 0).getBoolean(PKG + "_1917847", false));

        Uri apk = installerAsked(activity);
        // The APK is served through the app's file provider from the "installer.example" folder on
        // shared storage. The last test turns that path into a file so the write fails.
        assertEquals("content://" + PKG + ".fileprovider/external/installer.example/install.apk", apk.toString());
        assertArrayEquals(app.getAssets().open("install.apk").readAllBytes(), read(apk));
        // When the installer is asked, the progress dialog's message view must still be visible
        // and must still show the extraction text.
        TextView status = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Extracting apk...", status.getText().toString());
        assertEquals(app.getString(R.string.install_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAModApkEachChoiceInstallsItsApk() throws Exception {
        // Packs an extra asset, install_mod.apk, into a zip and adds it as an asset path. The
        // activity then finds a second APK and offers a choice.
        File extra = new File(app.getCacheDir(), "mod.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(extra))) {
            zip.putNextEntry(new ZipEntry("assets/install_mod.apk"));
            zip.write("mod".getBytes());
        }
        app.getAssets().addAssetPath(extra.getPath());
        shadowOf(app).grantPermissions(STORAGE);
        // Runs the whole flow twice on fresh activities. Positive must install the mod APK and
        // negative the plain one, compared byte for byte.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            MainActivity activity = start(true);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.choose_message), shadowOf(choice).getMessage().toString());
            click(choice, button);
            finishWork();
            String asset = button == AlertDialog.BUTTON_POSITIVE ? "install_mod.apk" : "install.apk";
            assertArrayEquals(app.getAssets().open(asset).readAllBytes(), read(installerAsked(activity)));
        }
    }

    @Test
    public void unknownSourcesSettingIsAskedForThenTheInstallResumes() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = start(true);
        // Without the right, the activity must open the unknown-sources settings for its own
        // package and wait for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // -1 is RESULT_OK. The right is granted just before, so on this result the activity must
        // carry on to extraction.
        shadowOf(activity).receiveResult(settings, -1, null);
        finishWork();
        installerAsked(activity);
    }

    @Test
    public void installedGameAtTheCodesVersionAsksToUninstallTheInstaller() throws Exception {
        // Sets the restore flag and installs the package at version 1917847: the state after an
        // install that has already finished.
        app.getSharedPreferences("savegame", 0).edit().putBoolean(PKG + "_1917847", true).commit();
        PackageInfo game = app.getPackageManager().getPackageInfo(PKG, 0);
        game.versionCode = 1917847;
        shadowOf(app.getPackageManager()).installPackage(game);
        MainActivity activity = start(true);
        assertEquals(app.getString(R.string.delete_installer), ShadowToast.getTextOfLatestToast());
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PKG, delete.getDataString());
        assertTrue(activity.isFinishing());
        // No dialog appears at all: the activity toasts, asks to delete its own package and
        // finishes, with no prompt and no extraction.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void apkThatCannotBeWrittenReportsTheFailure() throws Exception {
        // An empty file sits where the installer.example folder should be, so the APK cannot be
        // written there. No installer intent may follow, and the toast must start with the failure
        // text.
        Files.write(new File(Environment.getExternalStorageDirectory(), "installer.example").toPath(), new byte[0]);
        MainActivity activity = start(true);
        finishWork();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.install_failed)));
    }
}
