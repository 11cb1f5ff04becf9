/*
 * Gives the two picture folders and copies a remote file into the public one. The saved-pictures
 * folder is a fixed path under the shared Pictures directory, while the avatar folder sits in the
 * app's cache and is created on every request. DownloadFromUrlToSD streams the address into that
 * public folder, removes a partial file on any failure, and then asks the media scanner to index
 * the result.
 */
package com.jv.falcon.pro.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Where pictures are kept: the saved pictures folder and the avatar cache.
 */
public class ImageManager {

	/** Saved pictures and the camera's last shot. */
	public static final File FULL_PATH = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FalconPro/SavedPics");

	/** The avatar cache folder (files "thumb_" + screen name), created if missing; no trailing "/". */
	public static String getFilePath(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "avatars");
		// The result of mkdirs is ignored, so the path is returned even when the folder could not
		// be made.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Saves the address's content as FULL_PATH/fileName and shows it to the media scanner.
	 * Returns the seconds it took, or -1 when it failed.
	 */
	public static long DownloadFromUrlToSD(URL url, String fileName, Context ctx) {
		long start = System.currentTimeMillis();
		File file = new File(FULL_PATH, fileName);
		// The folder has to exist before FileOutputStream opens the file inside it.
		FULL_PATH.mkdirs();
		try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.e("Falcon", "DownloadFromUrlToSD " + url, e);
			// Removes whatever was written before the failure, so no truncated picture stays in
			// the gallery folder.
			file.delete();
			return -1;
		}
		// Only a completed copy is scanned, so it shows up in gallery apps without a rescan of the
		// whole storage.
		MediaScannerConnection.scanFile(ctx, new String[] { file.getPath() }, null, null);
		// Whole seconds by integer division: a 1800 ms download returns 1, and anything under a
		// second returns 0.
		return (System.currentTimeMillis() - start) / 1000;
	}
}
