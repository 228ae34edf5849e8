/*
 * Camera helpers on the legacy android.hardware.Camera API, plus frame sizes for MediaCodec color
 * formats. The methods open a camera by preferred facing, pick a preview fps range and a preview
 * size, compute display rotation, and compute YUV 4:2:0 frame byte counts. The two choose methods
 * only write into the Camera.Parameters passed in, and the caller applies it to the camera. Every
 * member is static and no state is shared.
 */
package app.util;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.util.Log;

import java.util.List;

public abstract class CameraUtils
{
  private static final String tag="CameraUtils";

  /**
   * Facings are tried in faceValues order, and for each facing every camera index is tried in
   * turn; the first camera that opens is returned. cameraInfo is filled as a side effect, so on
   * success it describes the returned camera. Returns null when nothing opens or faceValues is
   * empty.
   */
  public static Camera openCameraByFacing(Camera.CameraInfo cameraInfo, int[] faceValues)
  {
    Camera camera=null;
    int ncams=Camera.getNumberOfCameras();

    for(int ic=0; ic<faceValues.length; ic++)
      for(int i=0; i<ncams; i++)
      {
        Camera.getCameraInfo(i, cameraInfo);
        if(cameraInfo.facing==faceValues[ic])
        {
          try
          {
            camera=Camera.open(i);
          }
          catch(RuntimeException e)
          {
            camera=null;
            Log.w(tag, "Can't open camera "+i+": "+e.getMessage());
          }
          if(camera!=null)return(camera);
        }
      }

    return(camera);
  }

  /**
   * Sets a preview fps range on parameters and returns that range's upper bound. Supported ranges
   * are reported as fps times 1000, so targetFps must use the same scale.
   */
  public static int chooseFpsRange(Camera.Parameters parameters, int targetFps)
  {
    List<int[]> list=parameters.getSupportedPreviewFpsRange();

    int minDiff=Integer.MAX_VALUE;
    int selInd=-1;

    int ind=0;
    for(int[] range: list)
    {
      int min=range[0];
      int max=range[1];
      if(min==max && min==targetFps)
      {
        Log.i(tag, "Using exact fps value: "+targetFps);
        parameters.setPreviewFpsRange(targetFps, targetFps);
        return(targetFps);
      }

      // Only ranges whose minimum does not exceed the target are candidates; the winner is the one
      // whose max is closest to the target. Example: target 30000 with ranges [7000,30000] and
      // [24000,31000] gives diffs 0 and 1000, so [7000,30000] is chosen.
      if(targetFps>=min)
      {
        int diff=max-targetFps;
        if(diff<0)diff=-diff;

        if(diff<minDiff)
        {
          minDiff=diff;
          selInd=ind;
        }
      }

      ind++;
    }

    // The closest candidate is accepted only within 2000 (2 fps). selInd is set whenever minDiff
    // drops, so it is valid here.
    if(minDiff<=2000)
    {
      int[] range=list.get(selInd);
      Log.i(tag, "Using fps range: "+range[0]+" - "+range[1]);
      parameters.setPreviewFpsRange(range[0], range[1]);
      return(range[1]);
    }

    // The fallbacks treat the first list entry as the lowest range and the last as the highest,
    // and they need a non-empty list.
    int[] range;
    range=(int[])list.get(0);
    if(targetFps<range[0])
    {
      Log.w(tag, String.format("Requested fps %d is less than minimum %d, using range %d - %d", targetFps,
       range[0], range[0], range[1]));
      parameters.setPreviewFpsRange(range[0], range[1]);
      return(range[1]);
    }

    range=(int[])list.get(list.size()-1);
    if(targetFps>range[1])
    {
      Log.w(tag, String.format("Requested fps %d is greater than maximum %d, using range %d - %d", targetFps,
       range[1], range[0], range[1]));
      parameters.setPreviewFpsRange(range[0], range[1]);
      return(range[1]);
    }

    // The target lies inside the supported span but nothing is close to it, so the first range is
    // used.
    range=(int[])list.get(0);
    Log.w(tag, String.format("Requested fps %d cannot be used, using range %d - %d", targetFps, range[0], range[1]));
    parameters.setPreviewFpsRange(range[0], range[1]);
    return(range[1]);
  }

  /**
   * displayRotation counts quarter turns (0–3). Front cameras get the mirrored result. Example:
   * rotation 1 (90°) with orientation 270 on a front camera gives (360-(360%360))%360 = 0; a back
   * camera with orientation 90 gives (90-90+360)%360 = 0.
   */
  public static int computeDisplayRotation(int displayRotation, int cameraOrientation, int cameraFacing)
  {
    int degrees=displayRotation*90;
    return(cameraFacing==Camera.CameraInfo.CAMERA_FACING_FRONT ? (360-((degrees+cameraOrientation)%360))%360 :
     (cameraOrientation-degrees+360)%360);
  }

  /**
   * Both the target and each candidate are put in landscape form (longer side first), so
   * orientation does not matter. Distance is the squared difference of each side; ties keep the
   * earlier size. Returns false only for an empty list. Example: target 720x1280 becomes 1280x720,
   * so 1280x720 scores 0.
   */
  public static boolean chooseBestPreviewSize(Camera.Parameters parameters, int width, int height)
  {
    Log.d(tag, String.format("Choosing preview size to match: %dx%d", width, height));

    List<Camera.Size> list=parameters.getSupportedPreviewSizes();

    int d;
    int tmp;
    int minDiff=-1;
    Camera.Size bestSize=null;
    if(width<height) {tmp=width; width=height; height=tmp;}
    for(Camera.Size size: list)
    {
      Log.i(tag, String.format("Supported preview size: %dx%d", size.width, size.height));

      int w=size.width;
      int h=size.height;
      if(w<h) {tmp=w; w=h; h=tmp;}

      d=w-width;
      w=d*d;
      d=h-height;
      w+=d*d;

      if(minDiff<0 || w<minDiff)
      {
        minDiff=w;
        bestSize=size;
      }
    }

    if(minDiff<0)return(false);
    Log.i(tag, String.format("Best preview size: %dx%d", bestSize.width, bestSize.height));
    parameters.setPreviewSize(bestSize.width, bestSize.height);
    return(true);
  }

  public static int getYuvFrameSize(int imageFormat, int width, int height)
  {
    switch(imageFormat)
    {
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
        // full-size luma plane plus half-size chroma data
        int size=width*height;
        // Example: 640x480 gives 307200 + 153600 = 460800 bytes; any format not listed returns 0.
        return(size+(size>>1));

      default:
        return(0);
    }
  }
}
