package com.zf;

import android.app.Activity;
import android.content.res.AssetManager;

import com.zf3.core.ZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ZResourceLoader {
	
	public static final String TAG = "ZResourceLoader";
	
	static final String assets = "assets://";
	static final String internal = "internal://";
	static final String external = "external://";
	static final String absolute = "/";
	
	private AssetManager m_assetManager;
	private Activity m_activity;
	
	public ZResourceLoader()
	{
		// Requires the ServiceLocator to already hold an activity; its AssetManager is cached for
		// asset reads.
		m_activity = ServiceLocator.getInstance().getActivity();
		m_assetManager = m_activity.getAssets();		
	}

	private static InputStream getInputStream(Activity activity, AssetManager assetManager, String name) throws IOException
	{
	    InputStream in = null;
	    
	    // Internal and external lookups log an open failure and return null, while absolute and
	    // asset paths let the IOException propagate to the caller.
	    if (name.startsWith(internal) || name.startsWith(external)) {
	    	
	    	boolean internalStorage = name.startsWith(internal);
	    	
	    	// crop prefix
	    	if (internalStorage) {
		    	name = name.replace(internal, "");
	    	} else {
	    		name = name.replace(external, "");
	    	}
	    	
	    	File folder = null;
	    	
	    	if (internalStorage) {
	    		folder = activity.getFilesDir(); // data/data/package_name/files
	    	} else {
	    		folder = activity.getExternalFilesDir(null); // sdcard/Android/data/package_name/files
	    	}
	    	
            File file = new File(folder , name);
	    	
			try {
				in = new FileInputStream(file);
			} catch (Exception e) {
				ZLog.error(TAG, e.getMessage());
			}
	    }
		else if (name.startsWith(absolute))
		{
            File file = new File(name);

			in = new FileInputStream(file);
		}
	    else 
	    {
	    	if (name.startsWith(assets)) {
	    		// crop prefix	    		
	    		name = name.replace(assets, "");
	    	}
	    	
			in = assetManager.open(name);
		}
		return in;
		
	}

	/**
	 * Used in finally blocks; null is accepted, and close errors are printed rather than rethrown,
	 * so they never replace the method's result.
	 */
	private static void quietlyClose(Closeable input) {
        try {
            if (input != null)
                input.close();
        } catch (IOException ioe) {
			ioe.printStackTrace();
        }
	}
	
	/**
	 * Returns null instead of throwing if the cache directory cannot be resolved.
	 */
	public String getCachePath() {
		String path = null;
		
		try {
			path = m_activity.getCacheDir().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}	

	public String getInternalStoragePath() {
		String path = null;
				
		try {
			path = m_activity.getFilesDir().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}
	
	/**
	 * Free bytes on the volume that holds the cache directory; 0 when the lookup throws, which
	 * looks the same as a full disk.
	 */
	public long getFreeSpace()
	{
		long freeSpace = 0;
		
		try {
			freeSpace = m_activity.getCacheDir().getFreeSpace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return freeSpace;
	}
	
	public boolean isFileExists(String path)
	{
		// Starts as true, so asset and other unprefixed paths are reported as existing without any
		// check; only the external branch turns an exception into false.
		boolean result = true;
		
		if (path.startsWith(internal))
		{
			String subPath = path.replace(internal, "");
			File file = new File(m_activity.getFilesDir(), subPath);
			
			result = file.exists();
		}
		else if (path.startsWith(external))
		{
			String subPath = path.replace(external, "");
			
			try {
				
				File file = new File(m_activity.getExternalFilesDir(null), subPath);			
				result = file.exists();
			
			} catch(Exception e) {
				ZLog.error(TAG, e.getMessage());
				result = false;
			}
		}
		else if (path.startsWith("/"))
		{
			File file = new File(path);
			result = file.exists();
		}
		
		return result;
	}
	
	public String[] getFiles(String folderPath, String prefix, String extension) 
	{
		ArrayList<String> fileNames = new ArrayList<String>();
		
		// Only internal folders can be listed. A name must match both prefix and extension, and
		// empty strings match every name.
		if (folderPath.startsWith(internal)) {
			
			// crop data
			folderPath = folderPath.replace(internal, "");
			
	        File folder = new File(m_activity.getFilesDir(), folderPath);  
	        File[] files = folder.listFiles();
	        
	        // listFiles returns null for a missing or unreadable folder, which leads to the null
	        // result below.
	        if (files != null)
	        {
	            for (File file : files)
	            {
	                String fileName = file.getName();
	                if (fileName.startsWith(prefix) && fileName.endsWith(extension)) {
	                    fileNames.add(fileName);
	                }
	            }
	        }
		} else {
			ZLog.debug(TAG, "Folder not exists");
		}
		
		// No matches give null rather than an empty array, so callers must check for it.
		if (fileNames.size() == 0) {
			return null;
		}
		
		String[] fileNameArray = new String[fileNames.size()];
        fileNames.toArray(fileNameArray);
        
        return fileNameArray;
	}
	
	public byte[] loadData(String name) {
		InputStream in = null;
		try {
			in = getInputStream(m_activity, m_assetManager, name);
			
	        // Returns null on any failure, including a null stream from getInputStream. Reads to the
	        // end, since available() and a single read may give less than the whole.
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        byte[] buffer = new byte[8192];
	        // Example: a 20,000-byte file is read as 8192, 8192 and 3616 bytes before read returns
	        // -1.
	        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
            
		} catch (Exception e) {
			ZLog.debug(TAG, "Can't load data: " + name);	
			e.printStackTrace();
		}
		finally 
		{
			quietlyClose(in);
		}
		
		return null;
	}

	public void saveData(byte[] data, String path) {		
		OutputStream fos = null;
		try {
	 		boolean internalStorage = path.startsWith(internal); 
	    	
	    	if (internalStorage || path.startsWith(external)) {
	    		
	    		if (internalStorage) {
	    			// crop prefix
	    			path = path.replace(internal, "");
	    		} else {
	    			path = path.replace(external, "");
	    		}
	    		
	    		// For "saves/slot1.dat" this gives the folder "saves" and the file "slot1.dat".
	    		String workingFolder = path.substring(0, Math.max(path.lastIndexOf('/'), 0)); // "" for a file at the top
	    		String file = path.substring(path.lastIndexOf('/') + 1);
	    		
	    		File folder = null;
	    		
				if (internalStorage) {
		    		folder = m_activity.getFilesDir();
		    	} else {
		    		folder = m_activity.getExternalFilesDir(null);
		    	}
				
				folder = new File(folder, workingFolder);
				// mkdirs also creates missing parents; its result is ignored, so a folder that
				// could not be made surfaces as a FileNotFoundException from the stream below.
				folder.mkdirs();
				
	            File outputFile = new File(folder, file);
				
				fos = new BufferedOutputStream(new FileOutputStream(outputFile));		    			    		
	    	} else if (path.startsWith(absolute)) {
	    		fos = new BufferedOutputStream(new FileOutputStream(new File(path)));
	    	} else {
	    		ZLog.debug(TAG, "No rule for writing");
	    	}
	 		
            // For an unrecognised prefix fos is still null here, so this throws and the catch logs
            // the save as failed. An existing file is overwritten, not appended to.
            fos.write(data);
            fos.close();
            
		} catch (Exception e) {
			ZLog.debug(TAG, "Can't save data: " + path);	
			e.printStackTrace();
		}
		finally 
		{
			// Closes the file after a failed write too.
			quietlyClose(fos);
		}
	}

	public void remove(String path) {
		// Only internal and absolute paths are deleted; external paths fall through to the assets
		// message. The boolean result of File.delete is ignored.
		if (path.startsWith(internal)) {
			// crop prefix
			path = path.replace(internal, "");
			
			File file = new File(m_activity.getFilesDir(), path);
			file.delete();
		} else if (path.startsWith(absolute)) {
			File file = new File(path);
			file.delete();
		} else {
			ZLog.debug(TAG, "Can't remove anything from assets");	
		}
	}

	public void removeFolder(String path) {
		
		if (path.startsWith(internal)) {
			
			// crop data
			path = new File(m_activity.getFilesDir(), path.replace(internal, "")).getPath();
			
		} else if (!path.startsWith(absolute)) {
			ZLog.debug(TAG, "Can't remove anything from assets");	
			return;
		}
		
		File folder = new File(path);  
		
		// Deletes only the direct entries. A non-empty subdirectory is not removed, and in that
		// case the folder's own delete also fails without any report.
		if (folder.exists()) {
			File[] files = folder.listFiles();				
			for (File file : files) {                
				file.delete();
			}
			
			folder.delete();
		}
	}

	/**
	 * mkdirs also creates missing parent folders; external paths are refused in the same way as
	 * asset paths.
	 */
	public void createFolder(String path) {
		
		if (path.startsWith(internal)) {
			path = path.replace(internal, "");
			new File(m_activity.getFilesDir(), path).mkdirs();			
		} else if (path.startsWith(absolute)) {
			new File(path).mkdirs();
		} else {
			ZLog.debug(TAG, "Can't create anything in assets");	
		}
	}

}
