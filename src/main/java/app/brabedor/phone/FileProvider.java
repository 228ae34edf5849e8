/*
 * Serves files through content-scheme URIs whose authority is the package name plus ".provider"
 * and whose first path segment is either pictures or global. pictures is rooted at the app's
 * external pictures directory, and global is taken as an absolute path. buildUri makes these URIs,
 * and delete, getType and openFile each map a URI back to a File through resolveFile. attachInfo
 * must run first so that the pictures root is known. Queries return null, and inserts or updates
 * throw.
 */
package app.brabedor.phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.util.ThemeAttrResolver;

public class FileProvider extends ContentProvider{
	/**
	 * Holds the absolute path of the external pictures directory, or null when the platform
	 * reports none; attachInfo sets it.
	 */
	private String picturesRoot;

	/**
	 * Maps a ContentProvider open-mode string to ParcelFileDescriptor flags. Every mode except "r"
	 * also creates the file, and an unrecognized string gives 0.
	 */
	private static int parseOpenMode(String s){
		if("r".equals(s))
			return ParcelFileDescriptor.MODE_READ_ONLY;
		if("w".equals(s) || "wt".equals(s))
			return ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
		if("wa".equals(s))
			return ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_APPEND;
		if("rw".equals(s))
			return ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
		if("rwt".equals(s))
			return ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
		return 0;
	}

	/**
	 * Adds a slash between category and path only when path lacks a leading one, so pictures with
	 * a.jpg gives pictures/a.jpg and global with /data/x gives global/data/x. An empty path throws
	 * from charAt.
	 */
	public static Uri buildUri(Context ctx, String path, String category){
		if(path.charAt(0)!='/')
			category+="/";
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(ctx.getPackageName()+".provider")
			.path(category+path)
			.build();
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info){
		super.attachInfo(context, info);
		File pictures=context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		picturesRoot=pictures==null ? null : pictures.getAbsolutePath();
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs){
		File file=resolveFile(uri);
		// Reports one row on success and zero otherwise, which includes a file that did not exist.
		return file.delete() ? 1 : 0;
	}

	@Override
	public String getType(@NonNull Uri uri){
		File file=resolveFile(uri);
		String type=null;
		// The extension is lowercased before lookup so that JPG and jpg resolve alike; a missing
		// extension or an unknown type falls back to application/octet-stream.
		String ext=ThemeAttrResolver.getFileExtension(file.getPath());
		if(ext!=null){
			MimeTypeMap mtm=MimeTypeMap.getSingleton();
			type=mtm.getMimeTypeFromExtension(ext.toLowerCase());
		}
		if(type==null)
			type="application/octet-stream";
		return type;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values){
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public boolean onCreate(){
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException{
		File file=resolveFile(uri);
		int fmode=parseOpenMode(mode);
		return ParcelFileDescriptor.open(file, fmode);
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, @Nullable Bundle queryArgs, @Nullable CancellationSignal cancellationSignal){
		return null;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		return null;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs){
		throw new UnsupportedOperationException("No external updates");
	}

	/**
	 * Splits the URI path into a prefix segment and the rest, allowing one optional leading slash.
	 * For /pictures/a/b.jpg the second slash is at index 9, the prefix is pictures and the rest is
	 * a/b.jpg. A path with no slash after the prefix, such as /pictures, is rejected.
	 */
	File resolveFile(Uri uri){
		String path=uri.getPath();
		if(path==null)
			throw new IllegalArgumentException("Invalid URI");

		int slashStart=0;
		int slashEnd=path.indexOf('/');

		if(slashEnd==0){
			// path starts with a slash
			slashStart++;
			slashEnd=path.indexOf('/', 1);
		}

		if(slashEnd<0)
			throw new IllegalArgumentException("Invalid prefix");

		// Pictures paths are made canonical so that dot segments and links resolve before the
		// result must start with picturesRoot. Global paths only get a slash prepended, with no
		// such check.
		if(path.substring(slashStart, slashEnd).equals("pictures")){
			if(picturesRoot==null)
				throw new IllegalArgumentException("Pictures directory not available");
			File file=new File(picturesRoot, path.substring(slashEnd+1));
			File canonical;
			try{
				canonical=file.getCanonicalFile();
			}catch(IOException x){
				throw new IllegalArgumentException("Failed to resolve canonical path for "+file);
			}
			if(!canonical.getPath().startsWith(picturesRoot))
				throw new SecurityException("Resolved path jumped beyond configured root");
			return canonical;
		}else if(path.subSequence(slashStart, slashEnd).equals("global"))
			return new File("/"+path.substring(slashEnd+1));
		else
			throw new IllegalArgumentException("Invalid prefix");
	}
}
