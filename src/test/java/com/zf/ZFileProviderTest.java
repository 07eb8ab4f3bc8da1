/*
 * Checks that the manifest registers ZFileProvider under the package name plus .fileprovider. A
 * file in the cache folder must map to a content URI whose bytes read back through the content
 * resolver. A file outside the configured paths must be refused.
 */
package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZFileProviderTest {
    @Test
    public void filesUnderTheNamedPathsAreSharedThroughTheResolver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String authority = context.getPackageName() + ".fileprovider";
        // Resolving the authority through the package manager proves that the provider declared in
        // the manifest is this class.
        assertEquals(ZFileProvider.class.getName(), context.getPackageManager().resolveContentProvider(authority, 0).name);
        File shot = new File(context.getCacheDir(), "shots/a.png");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), new byte[] {7, 8});

        Uri uri = FileProvider.getUriForFile(context, authority, shot);
        // The cache directory is exposed under the path name cache, and the file keeps its
        // relative path shots/a.png after that segment.
        assertEquals("content://" + authority + "/cache/shots/a.png", uri.toString());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {7, 8}, in.readAllBytes());
        }
        // databases/x lies in the app's data folder but under no configured root, so getUriForFile
        // throws IllegalArgumentException.
        File outside = new File(context.getFilesDir().getParentFile(), "databases/x");
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(context, authority, outside));
    }
}
