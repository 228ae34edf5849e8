/*
 * Turns a Uri into a filesystem path string and opens raw file descriptors for Uris.
 * getPathFromUri returns a file Uri's path directly; from API 25 it opens a read descriptor with
 * openFd and hands it to PhoneApplication.b0679. On older versions it decodes document ids from
 * the external storage, media and downloads providers, matching non-primary volume UUIDs found
 * through getStorageVolumes. Other content Uris fall back to reading the _data column of a query
 * through queryDataColumn.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.brabedor.phone.PhoneApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class FileUriUtils {

  /**
   * Evaluated once at class load; it selects the descriptor branch of getPathFromUri.
   */
  public static final boolean isApi25OrLater = (Build.VERSION.SDK_INT >= 25);

  /**
   * Returns a raw descriptor number, or -1 when the resolver returns null or throws anything.
   * Because the descriptor is detached, the caller owns it and must close or adopt it.
   */
  public static int openFd(Context context, Uri uri, String mode) {

    ContentResolver resolver = context.getContentResolver();

    int fd = -1;

    try {
      ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, mode);
      if(pfd != null) {
        // detachFd hands the descriptor out, so closing or collecting pfd no longer closes it.
        fd = pfd.detachFd();
      }
    } catch(Exception e) {
      // ignored
    }

    return fd;
  }

  /**
   * Probes read access by opening and closing at once; a failure is printed and reported as false.
   */
  public static boolean canOpenUri(Context context, Uri uri) {

    ContentResolver resolver = context.getContentResolver();

    try {
      ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
      if(pfd != null) {
        pfd.close();
        return true;
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  private static String getDocumentId(Uri uri) {
    try {
      // Non-document Uris make this throw IllegalArgumentException; the resulting null makes
      // splitOnce return null.
      return DocumentsContract.getDocumentId(uri);
    } catch(IllegalArgumentException e) {
      return null;
    }
  }

  private static String queryDataColumn(ContentResolver resolver, Uri uri, String selection,
      String[] selectionArgs) {

    // Only the _data column is requested, and only the first row is read.
    final String[] projection = {MediaStore.Images.Media.DATA};

    Cursor cursor = null;

    try {
      cursor = resolver.query(uri, projection, selection, selectionArgs, null);
      if(cursor != null && cursor.moveToFirst()) {
        // A provider without that column throws IllegalArgumentException here, which becomes null.
        // Other exceptions reach the caller, and the cursor is closed in every case.
        int column_index = cursor.getColumnIndexOrThrow(projection[0]);
        return cursor.getString(column_index);
      }
    } catch(IllegalArgumentException e) {
      // ignored
    } finally {
      if(cursor != null) cursor.close();
    }

    return null;
  }

  /**
   * Holds the UUID and mount path of one mounted, non-primary volume.
   */
  private static class StorageVolume {

    String uuid;

    String path;

  }


  /**
   * Calls the StorageManager volume methods by reflection: getStorageVolumes returns a List from
   * API 24, and getVolumeList returns an array before that. Each accessor is looked up once, from
   * the first element's class that needs it, and reused for the rest. Volumes that are not
   * mounted, are primary, or lack a path or UUID are skipped.
   */
  private static List getStorageVolumes(StorageManager sm) {

    ArrayList out = new ArrayList();

    try {

      List volumeList;

      if(Build.VERSION.SDK_INT >= 24) {

        Method method_getStorageVolumes =
            sm.getClass().getMethod("getStorageVolumes");

        volumeList = (List) method_getStorageVolumes.invoke(sm);

      } else {

        Method method_getVolumeList =
            sm.getClass().getMethod("getVolumeList");

        Object[] array = (Object[]) method_getVolumeList.invoke(sm);

        volumeList = new ArrayList();
        // A null array leaves the list empty.
        if(array != null) Collections.addAll(volumeList, array);
      }

      Method method_getState = null;
      Method method_isPrimary = null;
      Method method_getPath = null;
      Method method_getUuid = null;

      Iterator i = volumeList.iterator();
      while(i.hasNext()) {
        Object storageVolume = i.next();

        if(method_getState == null) {
          method_getState = storageVolume.getClass().getMethod("getState");
        }
        String state = (String) method_getState.invoke(storageVolume);
        // Both read-write and read-only mounts are kept.
        if(!"mounted".equals(state) && !"mounted_ro".equals(state)) continue;

        if(method_isPrimary == null) {
          method_isPrimary = storageVolume.getClass().getMethod("isPrimary");
        }
        boolean isPrimary = (boolean) method_isPrimary.invoke(storageVolume);
        // The primary volume is resolved through Environment in getPathFromUri instead.
        if(isPrimary) continue; // skip primary

        if(method_getPath == null) {
          method_getPath = storageVolume.getClass().getMethod("getPath");
        }
        String path = (String) method_getPath.invoke(storageVolume);
        if(path == null) continue;

        if(method_getUuid == null) {
          method_getUuid = storageVolume.getClass().getMethod("getUuid");
        }
        String uuid = (String) method_getUuid.invoke(storageVolume);
        if(uuid == null) continue;

        StorageVolume sv = new StorageVolume();
        sv.uuid = uuid;
        sv.path = path;
        out.add(sv);
      }

    } catch(Exception e) {
      // Any reflection failure discards partial results, so the caller sees an empty list.
      out.clear();
    }

    return out;
  }

  /**
   * Splits at the first delimiter only. Example: "primary:DCIM/a.jpg" gives "primary" and
   * "DCIM/a.jpg". Null input or no delimiter gives null.
   */
  private static String[] splitOnce(String input, char delimiter) {

    if(input == null) return null;

    int position = input.indexOf(delimiter);
    if(position < 0) return null;

    final String[] output = new String[2];
    output[0] = input.substring(0, position);
    output[1] = input.substring(position + 1);

    return output;
  }

  public static String getPathFromUri(Context context, Uri uri) {

    String scheme = uri.getScheme();
    if(scheme == null) return null;

    // The scheme is compared ignoring case.
    if(scheme.equalsIgnoreCase("file")) return uri.getPath();

    if(isApi25OrLater) {
      int fd = openFd(context, uri, "r");
      if(fd < 0) return null;
      // The true flag and the descriptor are passed through unchanged.
      return PhoneApplication.b0679(fd, true);
    }

    ContentResolver resolver = context.getContentResolver();

    // Because of the return above, this branch runs only on API 19 through 24.
    if(Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {

      String authority = uri.getAuthority();

      if("com.android.externalstorage.documents".equals(authority)) {
        String[] sp = splitOnce(getDocumentId(uri), ':');
        if(sp == null) return null;
        // Example: "primary:DCIM/a.jpg" resolves to the external storage directory plus
        // "/DCIM/a.jpg". The primary check ignores case, but the UUID match below does not.
        if("primary".equalsIgnoreCase(sp[0])) {
          return Environment.getExternalStorageDirectory() + "/" + sp[1];
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = getStorageVolumes(sm);
        for(StorageVolume volume : volumes) {
          if(volume.uuid.equals(sp[0])) {
            return volume.path + "/" + sp[1];
          }
        }
        // An id whose volume is not found gives null instead of falling through to the content
        // query.
        return null;
      }

      if("com.android.providers.media.documents".equals(authority)) {
        String[] sp = splitOnce(getDocumentId(uri), ':');
        if(sp == null) return null;
        Uri contentUri;
        // Example: id "image:42" queries the external images table with _id=42; other type
        // prefixes give null.
        if(sp[0].equals("image")) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if(sp[0].equals("video")) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if(sp[0].equals("audio")) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
          return null;
        }
        return queryDataColumn(resolver, contentUri, "_id=?", new String[] { sp[1] });
      }

      if("com.android.providers.downloads.documents".equals(authority)) {
        String id = getDocumentId(uri);
        if(id == null) return null;
        // A "raw:" id carries the path itself after its four-character prefix.
        if(id.startsWith("raw:")) return id.substring(4);
        Uri contentUri;
        try {
          // A numeric id is appended to the public downloads Uri; anything else gives null.
          contentUri = ContentUris.withAppendedId(
              Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
        } catch(NumberFormatException e) {
          return null;
        }
        return queryDataColumn(resolver, contentUri, null, null);
      }

      // other document providers are handled as plain content URIs below
    }

    if(scheme.equalsIgnoreCase("content")) {
      if("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
        // For this authority, the last path segment is returned as the path without a query.
        return uri.getLastPathSegment();
      }
      return queryDataColumn(resolver, uri, null, null);
    }

    // Schemes other than file and content give null below API 25.
    return null;
  }

}
