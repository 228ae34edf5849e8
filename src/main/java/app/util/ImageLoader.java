/*
 * Decodes images from an absolute file path or a Uri string into Bitmaps that are downsampled and
 * turned upright by their EXIF orientation. Both loaders first fill holder.info through
 * readImageInfo, which decodes only the bounds and reads the orientation; a holder whose info is
 * already set reuses it without reading the file again. They then pick a power-of-two sample size
 * with calculateSampleSize, decode, and apply one Matrix that combines the remaining scale with
 * applyExifOrientation. The result is either a centred square crop or the whole image fitted
 * inside a box.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageLoader {

  public static class ImageInfo {

    public String mimeType;

    /**
     * Width and height as stored in the file, before the orientation is applied.
     */
    public int width;

    public int height;

    /**
     * ExifInterface orientation constant; ORIENTATION_NORMAL when there is no tag or EXIF cannot
     * be read.
     */
    public int orientation;

    public String getMimeType() { return mimeType; }

  }

  /**
   * The loaders write their output here. Because info is reused once set, it must be cleared
   * before loading a different file into the same holder.
   */
  public static class ImageHolder {

    public Bitmap bitmap;

    public ImageInfo info;

  }

  /**
   * A name starting with '/' is read as a file; anything else is parsed as a Uri and opened
   * through openFd. adoptFd takes over the raw descriptor, so closing the stream closes it. Any
   * exception gives null. With inJustDecodeBounds, only options gets filled.
   */
  private static Bitmap decodeBitmap(Context context, String fileName,
      BitmapFactory.Options options) {
    try {
      InputStream input;
      if(fileName.startsWith("/")) {
        input = new FileInputStream(fileName);
      } else {
        int fd = FileUriUtils.openFd(context, Uri.parse(fileName), "r");
        if(fd < 0) return null;
        ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
        input = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
      }
      Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
      input.close();
      return bitmap;
    } catch(Exception e) {
      return null;
    }
  }

  private static int calculateSampleSize(int target, int size) {
    // n0 and n1 are floor(log2) of each argument; a zero argument gives -1, and the sample size is
    // then 1.
    int n0 = 31 - Integer.numberOfLeadingZeros(target);
    if(n0 < 0) return 1;
    int n1 = 31 - Integer.numberOfLeadingZeros(size);
    if(n1 < 0) return 1;
    int c1 = n1 - n0;
    if(c1 <= 0) return 1;
    // Returns the largest power of two whose shifted size stays at or above target. Example with
    // target 200: size 1000 gives c1 2 and 1000>>2 is 250, so 4; size 700 gives 175, below 200, so
    // 2.
    if((size >> c1) >= target) return 1 << c1;
    return 1 << (c1 - 1);
  }

  public static ImageInfo readImageInfo(Context context, String fileName) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    decodeBitmap(context, fileName, options);
    // Non-positive out sizes mean the bounds decode failed, so no info is returned.
    if(options.outWidth <= 0 || options.outHeight <= 0) return null;
    ImageInfo info = new ImageInfo();
    info.mimeType = options.outMimeType;
    try {
      // EXIF is read from fileName directly, and any IOException falls back to normal orientation.
      ExifInterface exif = new ExifInterface(fileName);
      int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      info.orientation = orient;
    } catch (IOException ignored) {
      info.orientation = ExifInterface.ORIENTATION_NORMAL;
    }
    info.width = options.outWidth;
    info.height = options.outHeight;
    return info;
  }

  /**
   * Appends the transform that makes the image upright after whatever the matrix already holds, so
   * a caller's scale is applied first. Returns false for normal, undefined or unknown values, so
   * callers can skip a copy.
   */
  private static boolean applyExifOrientation(Matrix matrix, int orientation) {
    boolean touched = true;
    switch(orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
        matrix.postScale(-1.0F, 1.0F);
        break;
      }
      case ExifInterface.ORIENTATION_ROTATE_180: {
        matrix.postRotate(180.0F);
        break;
      }
      case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
        // Mirrored cases are a rotation followed by a horizontal mirror; for example,
        // FLIP_VERTICAL is a 180° turn then a horizontal flip.
        matrix.postRotate(180.0F);
        matrix.postScale(-1.0F, 1.0F);
        break;
      }
      case ExifInterface.ORIENTATION_TRANSPOSE: {
        matrix.postRotate(90.0F);
        matrix.postScale(-1.0F, 1.0F);
        break;
      }
      case ExifInterface.ORIENTATION_ROTATE_90: {
        matrix.postRotate(90.0F);
        break;
      }
      case ExifInterface.ORIENTATION_TRANSVERSE: {
        matrix.postRotate(-90.0F);
        matrix.postScale(-1.0F, 1.0F);
        break;
      }
      case ExifInterface.ORIENTATION_ROTATE_270: {
        matrix.postRotate(-90.0F);
        break;
      }
      default: touched = false;
    }
    return touched;
  }

  /**
   * Produces a square cut from the image centre, scaled so its side is reqWidth when either
   * dimension is larger than that. Smaller images are only cropped and turned, never enlarged.
   * Returns false when reading the info or decoding fails.
   */
  public static boolean loadCenterCrop(Context context, String fileName, int reqWidth, ImageHolder holder) {
    if(holder.info == null) {
      holder.info = readImageInfo(context, fileName);
      if(holder.info == null) return false;
    }
    int width = holder.info.width;
    int height = holder.info.height;
    Bitmap bitmap;
    Matrix matrix;
    if(width > reqWidth || height > reqWidth) {
      // Sampling is based on the shorter side, because that side becomes the edge of the square.
      int size = Math.min(width, height);
      int scale = calculateSampleSize(reqWidth, size);
      Log.v("ImageUtils", "loadCenterCrop: fileName=" + fileName
          + " width=" + holder.info.width
          + " height=" + holder.info.height
          + " orient=" + holder.info.orientation
          + " scale=" + scale
          + " type=" + holder.info.mimeType);
      BitmapFactory.Options options = null;
      // Null options decode at full size.
      if(scale != 1) {
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
      }
      bitmap = decodeBitmap(context, fileName, options);
      if(bitmap == null) return false;
      // sf maps the sampled short side, about size/scale, onto reqWidth. Example: 4000x3000 at
      // reqWidth 256 gives scale 8 and a decode of about 500x375; sf is 2048/3000≈0.683, so the
      // 375 square ends near 256.
      float sf = (float)(reqWidth * scale) / (float) size;
      matrix = new Matrix();
      matrix.setScale(sf, sf);
      applyExifOrientation(matrix, holder.info.orientation);
      int new_size = Math.min(bitmap.getWidth(), bitmap.getHeight());
      // The offsets centre the square on the long axis. The matrix acts on that cropped region, so
      // the orientation does not change which pixels are kept.
      Bitmap output = Bitmap.createBitmap(bitmap,
          (bitmap.getWidth() - new_size) >> 1, (bitmap.getHeight() - new_size) >> 1,
          new_size, new_size, matrix, true);
      // createBitmap can return its source itself, so only a distinct result allows recycling the
      // decode.
      if(output != bitmap) bitmap.recycle();
      holder.bitmap = output;
      return true;
    }
    bitmap = decodeBitmap(context, fileName, null);
    if(bitmap == null) return false;
    matrix = new Matrix();
    if(applyExifOrientation(matrix, holder.info.orientation)) {
      int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
      Bitmap output = Bitmap.createBitmap(bitmap,
          (bitmap.getWidth() - size) >> 1, (bitmap.getHeight() - size) >> 1,
          size, size, matrix, true);
      if(output != bitmap) bitmap.recycle();
      holder.bitmap = output;
      return true;
    }
    // An upright square image needs no copy.
    if(bitmap.getWidth() == bitmap.getHeight()) {
      holder.bitmap = bitmap;
      return true;
    }
    // Non-square upright images still get their centre square, with no matrix.
    int new_size = Math.min(bitmap.getWidth(), bitmap.getHeight());
    Bitmap output = Bitmap.createBitmap(bitmap,
        (bitmap.getWidth() - new_size) >> 1, (bitmap.getHeight() - new_size) >> 1,
        new_size, new_size, null, true);
    if(output != bitmap) bitmap.recycle();
    holder.bitmap = output;
    return true;
  }

  /**
   * Fits the whole upright image inside reqWidth by reqHeight while keeping its aspect ratio.
   * Images already within the box are only turned, never enlarged.
   */
  public static boolean loadKeepAspect(Context context, String fileName,
      int reqWidth, int reqHeight, ImageHolder holder) {
    if(holder.info == null) {
      holder.info = readImageInfo(context, fileName);
      if(holder.info == null) return false;
    }
    // Orientations 5 to 8 (TRANSPOSE through ROTATE_270) turn the image a quarter, so width and
    // height below are the displayed dimensions.
    boolean swapDimensions = ((holder.info.orientation >= ExifInterface.ORIENTATION_TRANSPOSE) &&
        (holder.info.orientation <= ExifInterface.ORIENTATION_ROTATE_270));
    int width, height;
    if(swapDimensions) {
      width = holder.info.height;
      height = holder.info.width;
    } else {
      width = holder.info.width;
      height = holder.info.height;
    }
    Bitmap bitmap;
    Matrix matrix;
    if(width > reqWidth || height > reqHeight) {
      int scaledWidth = reqWidth;
      // Fits to width first, then to height if the result is too tall. Example: displayed
      // 3000x4000 in a 1080x1080 box gives height 1440, which is too tall, so the target becomes
      // 810x1080.
      int scaledHeight = reqWidth * height / width;
      if(scaledHeight > reqHeight) {
        scaledWidth = reqHeight * width / height;
        scaledHeight = reqHeight;
      }
      int scale1 = calculateSampleSize(scaledWidth, width);
      int scale2 = calculateSampleSize(scaledHeight, height);
      Log.v("ImageUtils", "loadKeepAspect: scale1=" + scale1 + " scale2=" + scale2);
      // Each axis gets its own sample size and the larger one is used; in the example, 810 of 3000
      // and 1080 of 4000 both give 2.
      int scale = Math.max(scale1, scale2);
      Log.v("ImageUtils", "loadKeepAspect: fileName=" + fileName
          + " width=" + holder.info.width
          + " height=" + holder.info.height
          + " orient=" + holder.info.orientation
          + " scaledWidth=" + scaledWidth
          + " scaledHeight=" + scaledHeight
          + " type=" + holder.info.mimeType);
      BitmapFactory.Options options = null;
      if(scale != 1) {
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
      }
      bitmap = decodeBitmap(context, fileName, options);
      if(bitmap == null) return false;
      // sf is measured against the decoded bitmap, so sampling rounding is absorbed; after a
      // quarter turn, the decoded height becomes the displayed width. Example: a 4000x3000 file
      // with ROTATE_90 decodes to 2000x1500, so sf is 810/1500=0.54.
      float sf = (float)scaledWidth /
          (float)(swapDimensions ? bitmap.getHeight() : bitmap.getWidth());
      matrix = new Matrix();
      matrix.setScale(sf, sf);
      applyExifOrientation(matrix, holder.info.orientation);
      holder.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
          bitmap.getHeight(), matrix, true);
      if(holder.bitmap != bitmap) bitmap.recycle();
      return true;
    }
    bitmap = decodeBitmap(context, fileName, null);
    if(bitmap == null) return false;
    matrix = new Matrix();
    // With normal orientation, the decoded bitmap is returned without a copy.
    if(!applyExifOrientation(matrix, holder.info.orientation)) {
      holder.bitmap = bitmap;
      return true;
    }
    holder.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
        matrix, true);
    if(holder.bitmap != bitmap) bitmap.recycle();
    return true;
  }

}
