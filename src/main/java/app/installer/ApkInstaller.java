/*
 * Extracts bundled assets into place and then hands an APK file to the system package installer.
 * startExtraction fills an ExtractTask with the activity, asset list and options, then runs it:
 * onPreExecute shows a progress dialog, doInBackground unpacks any save and cache zip archives
 * found among the assets and copies the chosen APK asset to a fixed external-storage path, and
 * onPostExecute launches the install screen or reports the failure. Progress reaches the dialog
 * through onProgressUpdate, which picks its action from the number of arguments. A fully
 * successful restore sets a flag in the "savegame" preferences, under MainActivity.getSaveKey(),
 * which MainActivity reads at startup.
 */
package app.installer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.example.myapplication.MainActivity;
import com.zaldelix.ctr2.f2p.google.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ApkInstaller extends Activity {

    public ApkInstaller() {
    }

    /**
     * Matches by substring, not by equality, so a key also matches any asset name that merely
     * contains it; an empty array gives false.
     */
    public static boolean containsString(String[] strings, String key) {
        for (String s : strings)
            if (s.contains(key))
                return true;

        return false;
    }

    /*
     * Entry Point
     * */
    public static void startExtraction(Activity activityParam, AssetManager assets, boolean useModApk) {
        // The outer instance is created only so that the inner ExtractTask class can be
        // instantiated.
        ApkInstaller apkInstaller = new ApkInstaller();
        //Load files list
        try {
            // Every field must be set before execute(), because onPreExecute already uses activity
            // and doInBackground reads assets, assetFiles and useModApk; the arguments passed to
            // execute are not read by doInBackground.
            ExtractTask extractTask = apkInstaller.new ExtractTask();
            extractTask.activity = activityParam;
            extractTask.assets = assets;
            extractTask.assetFiles = assets.list("");
            extractTask.packageName = activityParam.getPackageName();
            // A package name with this fixed prefix switches restoreData to writing the cache into
            // the target package's obb folder instead of this app's own.
            extractTask.isInstaller = extractTask.packageName.startsWith("com.androeed.installer");
            if (extractTask.isInstaller)
                Toast.makeText(activityParam, activityParam.getString(R.string.delete_installer), Toast.LENGTH_LONG).show();
            extractTask.useModApk = useModApk;
            extractTask.execute(activityParam, activityParam.getAssets(), activityParam.getPackageName());
        } catch (Exception e) {
            // If the asset list cannot be read, the error is only logged and no task is started.
            Log.e(activityParam.getPackageName() + ":savemessages", "Message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the raw AsyncTask type, so the background result arrives as Object: either the
     * thrown Exception or the Integer 0.
     */
    public class ExtractTask extends AsyncTask {
        public ProgressDialog progressDialog;
        public Activity activity;
        public AssetManager assets;
        public String[] assetFiles;
        public String packageName;
        public boolean isInstaller = false;
        public boolean useModApk = false;

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the dialog stays up until onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(""); // a dialog shown without a message hides its message view
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Object o) {
            progressDialog.cancel();
            /*
             * Install Apk
             * */
            try {
                // A failure from doInBackground is rethrown here so that it takes the same catch
                // path, and the same toasts, as a failure while building the intent.
                if (o instanceof Exception) throw (Exception) o;
                Intent installIntent = new Intent();
                // From Android N on, the APK is passed as a content URI from the FileProvider
                // registered under "<packageName>.fileprovider", with a read grant so the
                // installer can open it; older versions get a plain file URI plus a MIME type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(activity, packageName + ".fileprovider", new File(getApkPath()));
                    installIntent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setData(apkUri);
                } else {
                    installIntent.setDataAndType(Uri.fromFile(new File(getApkPath())), getMimeType(getApkPath()));
                    installIntent.setAction(Intent.ACTION_VIEW);
                }
                activity.startActivity(installIntent);
                // The activity is finished right after the installer is started, so the toasts
                // below are shown while it is closing.
                activity.finish();

                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onProgressUpdate(Object... objs) {
            // The argument count selects the action: one value sets the progress, two reset the
            // bar and set its maximum, three set the message. Callers pad with nulls to reach a
            // count, e.g. onProgressUpdate(size, null) has length 2.
            if (objs.length == 1) {
                progressDialog.setProgress(((Integer) objs[0]).intValue());
            } else if (objs.length == 2) {
                progressDialog.setProgress(0);
                progressDialog.setMax(((Integer) objs[0]).intValue());
            } else if (objs.length == 3) {
                activity.runOnUiThread(() -> progressDialog.setMessage((String) objs[0])); // sent from the worker thread
            }
        }

        public final String getApkPath() {
            // A fixed file directly under the external storage root; writeApk creates its parent
            // folder and onPostExecute reads the same path back.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/installer.example/install.apk";
        }

        /**
         * Depth-first: children are removed before their folder, since File.delete only removes
         * empty directories.
         */
        public void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            }
            fileOrDirectory.delete();
        }

        public final void writeApk(InputStream ins, String targetFilePath) throws IOException {
            // The value from available() becomes the bar maximum and the divisor for the
            // percentage below.
            int size = ins.available();
            onProgressUpdate("Extracting apk...", null, null);
            onProgressUpdate(size, null);
            byte[] buffer = new byte[1024];
            int length;
            long try_to_copy = 0;
            int prev_progress_update = 0;

            File f = new File(targetFilePath);
            // An existing file is removed first, and the stream is opened with append set to
            // false, so no earlier content remains.
            if (f.exists())
                f.delete();

            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f, false)) {
                while ((length = ins.read(buffer)) > -1) {
                    out.write(buffer, 0, length);
                    try_to_copy += length;
                    // Integer percent of size, used only to throttle updates: with size 200000,
                    // after three 1024-byte reads try_to_copy is 3072, ttc is 1, which is above 0,
                    // so 3072 is published. At most one update is sent per percent step; the value
                    // sent is the byte count, which matches the maximum set above.
                    int ttc = (int) ((try_to_copy * 100) / size);
                    if (ttc > prev_progress_update) {
                        publishProgress((int) try_to_copy);
                        prev_progress_update = ttc;
                    }
                }
            }
        }

        /*
         * Extract zip files
         * */
        public final void extractZip(InputStream inputStream, String zipPath, String message) throws IOException {
            // Taken from available() on the compressed stream, yet it is compared below with
            // uncompressed entry bytes.
            int size = inputStream.available();
            onProgressUpdate(message, null, null);
            onProgressUpdate(size, null);
            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                while (true) {
                    ZipEntry zipFile = zipInputStream.getNextEntry();
                    if (zipFile == null)
                        break;
                    // Each entry path is resolved under zipPath; for a file entry only its parent
                    // folder is created, so archives without separate directory entries still
                    // extract.
                    File zipFileObj = new File(zipPath, zipFile.getName());
                    File zipFileFolder;
                    if (zipFile.isDirectory())
                        zipFileFolder = zipFileObj;
                    else
                        zipFileFolder = zipFileObj.getParentFile();

                    if (!(zipFileFolder.isDirectory() || zipFileFolder.mkdirs())) {
                        throw new FileNotFoundException("Failed to ensure directory: " + zipFileFolder.getAbsolutePath());
                    }

                    if (!zipFile.isDirectory()) {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(zipFileObj, false);
                             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                            int length;
                            // These counters are declared inside the per-entry block, so they
                            // restart at zero for each entry and the bar shows the current entry's
                            // byte count.
                            long try_to_copy = 0;
                            float prev_progress_update = 0;
                            byte[] buffer = new byte[1024];
                            while (true) {
                                length = zipInputStream.read(buffer);
                                if (length == -1)
                                    break;
                                try_to_copy += length;

                                float total_prog = (float) (try_to_copy * 100.0 / size);
                                // An update is sent only once progress has grown by more than a
                                // third of a percent since the last one, which limits the number
                                // of UI updates for large entries.
                                if (total_prog - 0.33d > prev_progress_update) {
                                    publishProgress((int) try_to_copy);
                                    prev_progress_update = total_prog;
                                }
                                bufferedOutputStream.write(buffer, 0, length);
                            }
                        }
                    }
                    zipInputStream.closeEntry();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                throw e; // the caller reports it and the restore is not marked done
            }

        }

        /*
         * Restore game progress
         * */
        public final void restoreData() {
            // Each archive is looked up by a name that an asset name only has to contain (see
            // containsString); an archive that is absent is skipped and leaves restored true.
            String external_zip_data_name = MainActivity.targetPackage + ".zip";
            boolean restored = true; // false once any part fails, so the restore is not marked done
            if (isInstaller) {
                //Если имеется кэш игры, то очистить папку obb целевого пакета и распаковать кэш в эту же папку
                if (containsString(assetFiles, external_zip_data_name)) {
                    try {
                        // The target's obb path is derived from this app's own by swapping the
                        // package name, e.g. ".../Android/obb/<packageName>" becomes
                        // ".../Android/obb/<targetPackage>"; the old folder is removed before
                        // extracting so no stale files remain.
                        String external_data_dist = activity.getObbDir().getAbsolutePath().replace(packageName, MainActivity.targetPackage) + "/";
                        File externalData = new File(external_data_dist);
                        deleteRecursive(externalData);
                        extractZip(assets.open(external_zip_data_name), external_data_dist, "Restoring cache...");
                    } catch (Exception e) {
                        Log.e(packageName, external_zip_data_name + ": Message: " + e.getMessage());
                        e.printStackTrace();
                        onProgressUpdate("Can't restore external cache", null, null);
                        restored = false;
                    }
                }
            } else {
                //Если имеется архив сохранения, то распаковать его в папку "/data/data/package"
                String internal_save_zip_name = "QnOhmQzJSBIVpgiCANDAIXFxtVkAghAhaQFropfAaPkmr";
                if (containsString(assetFiles, internal_save_zip_name)) {

                    try {
                        // The save archive is unpacked straight into this app's own data
                        // directory.
                        extractZip(assets.open(internal_save_zip_name), activity.getApplicationInfo().dataDir, "Restoring save...");
                    } catch (Exception e) {
                        Log.e(packageName, internal_save_zip_name + ": Message: " + e.getMessage());
                        e.printStackTrace();
                        onProgressUpdate("Can't restore save", null, null);
                        restored = false;
                    }

                }

                //Если имеется кэш игры, то очистить папку obb приложения и распаковать кэш в эту же папку
                if (containsString(assetFiles, external_zip_data_name)) {
                    try {
                        // Here the cache goes into this app's own obb folder, again after clearing
                        // it.
                        String external_data_dist = activity.getObbDir().getAbsolutePath() + "/";
                        File externalData = new File(external_data_dist);
                        deleteRecursive(externalData);
                        extractZip(assets.open(external_zip_data_name), external_data_dist, "Restoring cache...");
                    } catch (Exception e) {
                        Log.e(packageName, external_zip_data_name + ": Message: " + e.getMessage());
                        e.printStackTrace();
                        onProgressUpdate("Can't restore external cache", null, null);
                        restored = false;
                    }
                }
            }

            // Распаковать внешние данные в "/Android/data/package"
            String zip_name_markedly = "okTjDXImdthRoQgzckBbvZarOKiDZtmSGvhzgxecYnmLJXBOUbmAlPBP";
            if (containsString(assetFiles, zip_name_markedly)) {
                try {
                    // Runs in both modes, and the target folder is not cleared first, so existing
                    // files stay unless the archive overwrites them.
                    String external_data_dist = Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.targetPackage + "/";
                    extractZip(assets.open(zip_name_markedly), external_data_dist, "Restoring external data...");
                } catch (Exception e) {
                    Log.e(packageName, zip_name_markedly + ": Message: " + e.getMessage());
                    e.printStackTrace();
                    onProgressUpdate("Can't restore external data", null, null);
                    restored = false;
                }
            }

            // The flag is written only if every attempted archive succeeded; MainActivity checks
            // it on its next start to decide whether installing is finished.
            SharedPreferences prefs = activity.getSharedPreferences("savegame", Context.MODE_PRIVATE);
            if (restored)
                prefs.edit().putBoolean(MainActivity.getSaveKey(), true).apply();
        }

        @Override
        public Object doInBackground(Object[] objs) {
            try {
                // restoreData catches its own errors, so a failed restore does not stop the APK
                // copy; only an exception from opening or writing the APK asset ends up as the
                // result.
                restoreData();
                String asset_name;
                if (useModApk) {
                    asset_name = "install_mod.apk";
                } else {
                    asset_name = "install.apk";
                }
                try (InputStream ins = assets.open(asset_name)) {
                    writeApk(ins, getApkPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
            return 0;
        }

        /**
         * Takes the text after the last dot, here "apk" from getApkPath(), and looks it up in the
         * platform MIME table; an unknown or empty type falls back to "application/octet-stream".
         */
        private String getMimeType(String url) {
            String type = null;
            try {
                String extension = url.substring(url.lastIndexOf(".") + 1);
                if (extension != null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    if (mime != null) {
                        type = mime.getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }
            } catch (Exception e) {
                type = null;
            }

            if (type == null || type.length() == 0)
                type = "application/octet-stream";

            return type;
        }

    }
}
