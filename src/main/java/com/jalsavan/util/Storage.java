package com.jalsavan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.jalsavan.App;
import com.jalsavan.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Files of the app: the generated category pictures (external storage, folder
 * "jalsavan_categories" in Pictures, the folder SS10 empties on a language change)
 * and the shop's button images (internal storage).
 */
public class Storage {

	private static final String CATEGORIES_DIRECTORY_NAME = "jalsavan_categories";
	private static final String INTERNAL_IMAGES_DIRECTORY_NAME = "images";

	// ***** category pictures (external storage) *****************

	/**
	 * The stored picture of a category, or null when there is none.
	 *
	 * @param groupId
	 * @param categoryId
	 * @param suffix "activated", "big", "" or null (both the inactive picture)
	 */
	public static File retrieveCategoryPicFromExternalStorage(int groupId, int categoryId, String suffix) {
		File dir = getCategoriesDirectory(false);
		if (dir == null) return null;

		File file = new File(dir, getCategoryFileName(groupId, categoryId, suffix));
		if (file.exists() && file.length() > 0) return file;
		return null;
	}

	/**
	 * Store the picture of a category as PNG.
	 */
	public static synchronized void saveCategoryPicToExternalStorage(Bitmap bitmap, int groupId, int categoryId, String suffix) {
		if (bitmap == null) return;

		File dir = getCategoriesDirectory(true);
		if (dir == null) {
			L.debug("no storage for the category pictures");
			return;
		}
		writeBitmap(bitmap, new File(dir, getCategoryFileName(groupId, categoryId, suffix)));
	}

	private static String getCategoryFileName(int groupId, int categoryId, String suffix) {
		String name = "category_" + groupId + "_" + categoryId;
		if (suffix != null && suffix.length() > 0) name += "_" + suffix;
		return name + ".png";
	}

	// the public pictures folder (as SS10 expects), else the app's own external or internal folder
	private static File getCategoriesDirectory(boolean create) {
		File dir = null;
		try {
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (pictures != null) dir = new File(pictures, CATEGORIES_DIRECTORY_NAME);
		} catch (RuntimeException e) {
			L.debug(e.toString());
		}
		if (usable(dir, create)) return dir;

		Context ctx = App.contextOfApplication;
		if (ctx == null) return null;

		File external = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir = external != null ? new File(external, CATEGORIES_DIRECTORY_NAME) : null;
		if (usable(dir, create)) return dir;

		dir = new File(ctx.getFilesDir(), CATEGORIES_DIRECTORY_NAME);
		if (usable(dir, create)) return dir;
		return null;
	}

	private static boolean usable(File dir, boolean create) {
		if (dir == null) return false;
		if (!dir.isDirectory() && !(create && dir.mkdirs())) return false;
		return dir.canWrite();
	}

	// ***** images (internal storage) *****************************

	/**
	 * The file name of a path or URL ("" when there is none).
	 */
	public static String getFileNameFromPath(String path) {
		if (path == null) return "";

		String name = path;
		try {
			String last = Uri.parse(path).getLastPathSegment();
			if (last != null) name = last;
		} catch (RuntimeException e) {
			L.debug(e.toString());
		}
		int cut = name.indexOf('?');
		if (cut >= 0) name = name.substring(0, cut);
		cut = name.indexOf('#');
		if (cut >= 0) name = name.substring(0, cut);
		name = name.substring(name.lastIndexOf('/') + 1);
		name = name.substring(name.lastIndexOf('\\') + 1);

		if (name.equals(".") || name.equals("..")) return "";
		return name;
	}

	/**
	 * A file stored with saveImageToInternalStorage, or null when there is none.
	 */
	public static File retrieveFileFromInternalStorage(Context ctx, String fileName) {
		if (ctx == null || fileName == null || fileName.length() == 0) return null;

		File file = new File(getInternalImagesDirectory(ctx), fileName);
		if (file.exists() && file.length() > 0) return file;
		return null;
	}

	/**
	 * Store an image as PNG in the app's internal storage.
	 */
	public static synchronized void saveImageToInternalStorage(Context ctx, Bitmap bitmap, String fileName) {
		if (ctx == null || bitmap == null || fileName == null || fileName.length() == 0) return;

		File dir = getInternalImagesDirectory(ctx);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			L.debug("cannot create " + dir);
			return;
		}
		writeBitmap(bitmap, new File(dir, fileName));
	}

	/**
	 * Delete the stored images except the named ones.
	 */
	public static synchronized void deleteFilesExcept(Context ctx, List<String> fileNames) {
		if (ctx == null) return;

		File[] files = getInternalImagesDirectory(ctx).listFiles();
		if (files == null) return;

		for (File file : files) {
			if (file.isFile() && (fileNames == null || !fileNames.contains(file.getName()))) {
				L.debug("delete " + file.getName());
				file.delete();
			}
		}
	}

	private static File getInternalImagesDirectory(Context ctx) {
		return new File(ctx.getFilesDir(), INTERNAL_IMAGES_DIRECTORY_NAME);
	}

	// ***** helpers ***********************************************

	// write to a temporary file first, so that a reader never gets half a picture
	private static void writeBitmap(Bitmap bitmap, File file) {
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			out = null;
			if (!written || !tmp.renameTo(file)) {
				L.debug("cannot save " + file);
				tmp.delete();
			}
		} catch (IOException e) {
			L.debug(e.toString());
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					L.debug(e.toString());
				}
			}
		}
	}
}
