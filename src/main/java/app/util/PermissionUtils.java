/*
 * Checks and requests Android runtime permissions, treating every permission as granted and every
 * request as not issued below API 23. Callers describe the permissions they want as a bit mask.
 * getMissingPermissions turns the set bits into the names still not granted, which can be passed
 * to requestPermissions, and getDeniedMessageRes picks a string resource to show after a refusal.
 */
package app.util;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sipnetic.app.R;

public abstract class PermissionUtils {

  /**
   * Returns true when the request was issued; the outcome arrives later in the activity's
   * onRequestPermissionsResult under requestCode.
   */
  public static boolean requestPermission(Activity activity, String permission,
      int requestCode) {
    if (Build.VERSION.SDK_INT < 23) return false;
    activity.requestPermissions(new String[]{permission}, requestCode);
    return true;
  }

  public static boolean hasPermission(ContextWrapper activity, String permission) {
    if (Build.VERSION.SDK_INT < 23) return true;
    return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  // maps a single flag bit to its permission name
  private static String permissionForFlag(int flag) {
    // Only bits 1, 2, 4, 8 and 16 have names; any other value gives null, which
    // getMissingPermissions treats as nothing to ask for.
    switch(flag) {
      case 8: {
        return "android.permission.WRITE_EXTERNAL_STORAGE";
      }
      case 1: {
        return "android.permission.RECORD_AUDIO";
      }
      case 2: {
        return "android.permission.CAMERA";
      }
      case 4: {
        return "android.permission.READ_EXTERNAL_STORAGE";
      }
      case 16: {
        return "android.permission.BLUETOOTH_CONNECT";
      }
      default: return null;
    }
  }

  public static int getDeniedMessageRes(String permission) {
    switch(permission) {
      case "android.permission.RECORD_AUDIO":
        return R.string.msgRecordAccessDenied;

      case "android.permission.READ_MEDIA_IMAGES":
      case "android.permission.READ_EXTERNAL_STORAGE":
      case "android.permission.WRITE_EXTERNAL_STORAGE":
        return R.string.msgFileAccessDenied;

      case "android.permission.CAMERA":
        return R.string.msgCameraAccessDenied;
    }
    // Returns 0 for any permission without a message, including the BLUETOOTH_CONNECT name that
    // flag 16 produces.
    return 0;
  }

  public static String[] getMissingPermissions(Activity activity, int flags) {

    int remaining = flags;

    // READ_EXTERNAL_STORAGE exists only from API 16, so bit 4 is dropped before that.
    if(Build.VERSION.SDK_INT < 16) remaining &= ~4;

    int missingCount = 0;
    // The first pass clears bits that have no name or are already granted, leaving exactly the
    // missing ones in remaining. Bits above 16 are never examined.
    for(int t = 1; t <= 16; t <<= 1) {
      if((remaining & t) == 0) continue;
      String pName = permissionForFlag(t);
      if(pName == null || hasPermission(activity, pName)) {
        remaining ^= t;
      } else {
        ++missingCount;
      }
    }

    // Null, not an empty array, means nothing is missing.
    if(missingCount == 0) return null;

    String[] output = new String[missingCount];

    int index = 0;
    // The second pass fills names in ascending bit order. Example: flags 3 with only CAMERA
    // granted gives just "android.permission.RECORD_AUDIO".
    for(int t = 1; t <= 16; t <<= 1) {
      if((remaining & t) == 0) continue;
      output[index++] = permissionForFlag(t);
    }

    return output;
  }

  public static boolean requestPermissions(Activity activity, String[] permissions,
      int request_code) {
    if (Build.VERSION.SDK_INT < 23) return false;
    activity.requestPermissions(permissions, request_code);
    return true;
  }

}
