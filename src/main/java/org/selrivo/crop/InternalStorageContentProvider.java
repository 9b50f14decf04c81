/*
 * Content provider that exposes one fixed file in the app's internal files directory through a
 * file descriptor, whatever URI is asked for. Only openFile and getType do any work; query,
 * insert, update and delete return null or 0.
 */
package org.selrivo.crop;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * 没有SD卡时相机的输出文件: 内部存储的 xuanshang_temp.jpg
 */
public class InternalStorageContentProvider extends ContentProvider
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.star.xuanshang.crop/");
	public static final String TEMP_PHOTO_FILE_NAME = "xuanshang_temp.jpg";

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The uri is not examined, so every request opens the same file, and successive writes
		// overwrite each other.
		File file = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
		int pfdMode;
		// Any mode containing "w", such as "w" or "rw", opens read-write and creates and empties
		// the file first. Any other mode, including null, is read-only and throws
		// FileNotFoundException if the file does not exist yet.
		if (mode != null && mode.contains("w")) {
			pfdMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		} else {
			pfdMode = ParcelFileDescriptor.MODE_READ_ONLY;
		}
		return ParcelFileDescriptor.open(file, pfdMode);
	}

	@Override
	public String getType(Uri uri)
	{
		// Reports JPEG for every URI, in line with the fixed file name.
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
