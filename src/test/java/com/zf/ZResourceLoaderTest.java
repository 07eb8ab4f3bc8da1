package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZResourceLoaderTest {
    Activity activity;
    ZResourceLoader loader;

    @Before
    public void engineCreatesTheLoader() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ServiceLocator gets its context here; the loader is created only after this call.
        ServiceLocator.getInstance().init(activity);
        loader = new ZResourceLoader();
    }

    @Test
    public void savesLoadsListsAndRemovesByPrefixedPath() throws Exception {
        byte[] data = {1, 2, 3};
        String absolute = activity.getCacheDir() + "/a.bin";
        // The same bytes are written through all four path forms so that each one can be read back
        // below.
        loader.saveData(data, "internal://saves/slot1.bin");
        loader.saveData(data, "external://saves/slot2.bin");
        loader.saveData(data, absolute);
        loader.saveData(data, "internal://top.bin"); // no folder
        assertArrayEquals(data, loader.loadData("internal://top.bin"));
        assertArrayEquals(data, loader.loadData("internal://saves/slot1.bin"));
        assertArrayEquals(data, loader.loadData("external://saves/slot2.bin"));
        assertArrayEquals(data, loader.loadData(absolute));
        assertArrayEquals(activity.getAssets().open("install.apk").readAllBytes(), loader.loadData("assets://install.apk"));
        assertArrayEquals(new String[] {"slot1.bin"}, loader.getFiles("internal://saves", "slot", ".bin"));

        assertTrue(loader.isFileExists("internal://saves/slot1.bin"));
        loader.remove("internal://saves/slot1.bin");
        assertFalse(loader.isFileExists("internal://saves/slot1.bin"));
    }

    @Test
    public void internalFoldersAreMadeAndRemovedInTheFilesFolder() {
        File folder = new File(activity.getFilesDir(), "a/b");
        // The nested folder is created in one call, parent included, under the files folder.
        loader.createFolder("internal://a/b");
        assertTrue(folder.isDirectory());
        loader.saveData(new byte[] {1}, "internal://a/b/f");
        // removeFolder deletes the folder even though a file was saved inside it.
        loader.removeFolder("internal://a/b");
        assertFalse(folder.exists());
        assertFalse(new File("a").exists()); // nothing in the working directory
    }

    @Test
    public void failuresGiveNullAndWriteNothing() {
        // A missing file gives null, not an exception, for the internal, assets and absolute
        // forms.
        assertNull(loader.loadData("internal://none.bin"));
        assertNull(loader.loadData("assets://none"));
        assertNull(loader.loadData("/none/none.bin"));
        // getFiles on a folder that was never created in this test returns null rather than an
        // empty array.
        assertNull(loader.getFiles("internal://saves", "slot", ".bin"));
    }
}
