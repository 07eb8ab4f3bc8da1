/*
 * Launch screen that decides whether to install and gathers the permissions needed before calling
 * ApkInstaller. At startup it checks the "savegame" flag written by ApkInstaller together with the
 * installed version of targetPackage; if both match it asks the user to uninstall this app.
 * Otherwise it obtains storage permission on Android M and later, then permission to install
 * unknown apps on Android O and later, and finally starts the extraction, offering a choice when a
 * mod APK asset exists. The permission and settings callbacks call startInstall again, so the
 * install proceeds once each request is granted.
 */
package com.example.myapplication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import app.installer.ApkInstaller;

import com.zaldelix.ctr2.f2p.google.R;

import jx.custom.Message;

public class MainActivity extends Activity {
    /**
     * Static so that ApkInstaller can read it; it is assigned in onCreate, which must run before
     * getSaveKey or the installer use it.
     */
    public static String targetPackage;
    public static int versionCode;
    public Activity activity;
    public AlertDialog permissionDialog;
    public String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static String getSaveKey() {
        // Ties the restore flag to one package and version, e.g. targetPackage + "_1917847", so a
        // different version counts as not restored.
        return targetPackage + "_" + versionCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        // These must be assigned before getSaveKey() is called just below.
        targetPackage = "com.zaldelix.ctr2.f2p.google";
        versionCode = 1917847;

        //Check game data install
        boolean hasSaveGame = false;
        SharedPreferences prefs = getSharedPreferences("savegame", Context.MODE_PRIVATE);
        // Both conditions are required: the flag from a successful restore and an installed target
        // whose versionCode equals the expected one; a missing package leaves hasSaveGame false.
        if (prefs.getBoolean(getSaveKey(), false)) {
            PackageManager manager = this.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(targetPackage, 0);
                if (info.versionCode == versionCode)
                    hasSaveGame = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        //If game data installed delete this installer
        if (hasSaveGame) {
            Toast.makeText(this, getString(R.string.delete_installer), Toast.LENGTH_LONG).show();
            // Opens the system uninstall screen for this app itself, then returns early, so
            // Message.Start is not reached on this path.
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When permission is missing, hasStoragePermission shows the prompt and
                // onRequestPermissionsResult later calls startInstall.
                if (hasStoragePermission()) {
                    startInstall();
                }
            } else {
                startInstall();
            }
        }
        Message.Start(this);
    }

    public void startInstall() {
        // Without install permission on Android O and later, the settings screen is opened with
        // request code 1234 and this method returns; onActivityResult then calls it again, which
        // re-checks the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 1234);
            return;
        }

        final AssetManager assets = activity.getAssets();
        String[] assetFiles = new String[0];
        try {
            assetFiles = assets.list("");
            // When a mod APK asset is present, the user picks between the two APKs and the dialog
            // buttons start the extraction, so the return skips the default call.
            if (ApkInstaller.containsString(assetFiles, "install_mod.apk")) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.choose_message)).setCancelable(false).setPositiveButton(R.string.choose_button_mod, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApkInstaller.startExtraction(activity, assets, true);
                    }
                }).setNegativeButton(R.string.choose_button_original, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApkInstaller.startExtraction(activity, assets, false);
                    }
                }).create().show();
                return;
            }
        } catch (Exception e) {
            Log.e(getPackageName() + ":savemessages", "Message: " + e.getMessage());
            e.printStackTrace();
        }

        // Reached when no mod APK exists or the asset list failed, and always installs the regular
        // APK.
        ApkInstaller.startExtraction(MainActivity.this, assets, false);
    }

    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // The dialog is built once and reused on later calls; its button asks for both storage
            // permissions with request code 1.
            if (permissionDialog == null) {
                permissionDialog = new AlertDialog.Builder(this).setTitle(R.string.permission_reason_title).setMessage(Html.fromHtml(this.getString(R.string.permission_reason_message))).setCancelable(false).setPositiveButton(R.string.permission_reason_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(storagePermissions, 1);
                        }
                        dialog.dismiss();
                    }
                }).create();
            }
            showPermissionPrompt();
            return false;
        }
    }

    public void showPermissionPrompt() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Shown only while at least one of the two storage permissions is still missing.
            permissionDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (requestCode == 1234) startInstall();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                boolean hasPermissions = true;

                // Any storage permission that is denied brings the explanation dialog back, and
                // the install waits; startInstall runs only when no denial is found.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            hasPermissions = false;
                            showPermissionPrompt();
                        }
                    }
                }

                if (hasPermissions) {
                    startInstall();
                }
                break;
        }
    }
}
