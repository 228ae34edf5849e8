/*
 * Drives camera capture into hardware video encoders and hands the encoded output to native code.
 * EncoderSession runs the capture thread, keeps up to two EncoderState encoders keyed by codec id,
 * and routes each frame to the matching one. Each frame is converted natively from NV21 into the
 * encoder's colour format and queued on a MediaCodec, and its output is drained into putFrame.
 * start must run before the other session calls, and stop shuts the session down and then releases
 * its encoders. A static block picks an AVC encoder once and reports its profile-level id to
 * native code.
 */
package app.brabedor.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Locale;
import app.util.PermissionUtils;
import app.util.CameraUtils;

@SuppressLint("NewApi")
class VideoEncoder {
	/**
	 * When Settings.b9d0a() is true and camera permission is granted, the native camera state goes
	 * up with 2; otherwise it goes down with 0.
	 */
	static void updateCameraState(ContextWrapper context) {
		if(Settings.b9d0a() && PermissionUtils.hasPermission(context, android.Manifest.permission.CAMERA))
			setCameraStateUp(2);
		else
			setCameraStateDown(0);
	}

	// picks the highest ranked profile, and for it the highest level that has a known level code
	@SuppressLint("InlinedApi")
	private static int selectAvcProfile(MediaCodecInfo.CodecCapabilities caps)
	{
		// Rank is profileFlags.length minus the profile's index, so ConstrainedBaseline ranks 5
		// and High ranks 1. Profiles missing from the list rank 0 and can never beat the starting
		// selRank of 0. Entries whose level has no code are skipped.
		int selProfile = 0;
		int selLevel = 0, selRank = 0;
		for(int i=0; i<caps.profileLevels.length; ++i) {
			MediaCodecInfo.CodecProfileLevel pl = caps.profileLevels[i];

			int vlvl = levelCode(pl.level);
			if(vlvl == 0)
				continue;

			int rank = 0;
			// A repeat of the selected profile only raises the level; an equal or lower level
			// falls into the else branch, gets the same rank and is dropped.
			if(pl.profile == selProfile && pl.level > selLevel)
				selLevel = pl.level;
			else {
				for(int j = 0;;) {
					if(j >= profileFlags.length)
						break;
					if(profileFlags[j] == pl.profile) {
						rank = profileFlags.length - j;
						break;
					}
					++j;
				}
				if(rank <= selRank)
					continue;
				selProfile = pl.profile;
				selLevel = pl.level;
				selRank = rank;
			}
		}

		// A result of 0 makes findEncoder reject this encoder.
		if(selProfile == 0 || selLevel == 0)
			return 0;

		return buildProfileLevelId(selProfile, selLevel);
	}

	/**
	 * Level constants are single-bit flags, so the trailing-zero count is a table index; an index
	 * of 20 or more, including 32 for a level of 0, yields 0.
	 */
	private static int levelCode(int level)
	{
		int i = Integer.numberOfTrailingZeros(level);
		if(i >= levelTable.length)
			return 0;
		return levelTable[i];
	}

	/**
	 * Earlier entries are preferred by selectAvcProfile.
	 */
	private static final int[] profileFlags = {
			MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline,
			MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
			MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
			MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh,
			MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
	};

	private static final byte[] levelTable = {
			10, 9, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62
	};

	/**
	 * Packs a profile code, a compatibility byte and a level code into three bytes;
	 * ConstrainedBaseline, for example, gives 0x42 in the top byte and 0xC0 in the middle one. Any
	 * profile not in the switch returns 0.
	 */
	private static int buildProfileLevelId(int profile, int level) {
		int profileIdc;
		int profileIop;
		int levelIdc;

		profileIop = 0;
		switch (profile) {
			case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
				profileIdc = 0x42;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline:
				profileIdc = 0x42;
				profileIop = 0xC0;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
				profileIdc = 0x4D;
				profileIop = 0x40;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
				profileIdc = 0x58;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
				profileIdc = 0x64;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
				profileIdc = 0x64;
				profileIop = 0xC;
				break;
			default:
				return 0;
		}

		levelIdc = levelCode(level);
		if(levelIdc == 0)
			return 0;
		// Level code 9 is accepted only with profile codes up to 0x58, where it adds 0x10 to the
		// middle byte; higher profiles reject it.
		if(levelIdc == 9) {
			if(profileIdc <= 0x58)
				profileIop |= 0x10;
			else
				return 0;
		}

		return profileIdc << 16 | profileIop << 8 | levelIdc;
	}

	/**
	 * Returns {width, height} of the preview as it appears after rotation, or null when no camera
	 * is open or either side is 0.
	 */
	int getFrameSize()[]
	{
		if(session == null || !session.isCameraOpen())
			return null;
		int s[] = new int[2];
		// width and height are swapped for rotated orientations
		if(session.getFrameRotation()%180 == 90) {
			s[0] = session.getPreviewHeight();
			s[1] = session.getPreviewWidth();
		}
		else {
			s[0] = session.getPreviewWidth();
			s[1] = session.getPreviewHeight();
		}
		if(s[0] == 0 || s[1] == 0)
			return null;
		return s;
	}

	boolean switchCamera()
	{
		return
				session != null &&
				session.swapCameras();
	}

	boolean isCapturing()
	{
		return
				session != null &&
				session.startPreview();
	}

	void setPreviewTexture(SurfaceTexture surface)
	{
		if(session == null)
			return ;
		session.setPreviewTexture(surface);
	}

	void setRotation(int frameRate)
	{
		if(session == null)
			return ;
		session.updateRotation(frameRate);
	}

	/**
	 * A running session makes this return 0 without reinitialising. On a nonzero result the
	 * session is dropped, so a later start can retry, and the thread starts only on success.
	 */
	int start(Context context, int qenc, int width, int height, int frs)
	{
		if(session != null)
			return 0;
		session = new EncoderSession();
		int r = session.initialize(context, qenc, width, height, frs);
		if(r != 0)
			session = null;
		else
			session.start();
		return r;
	}

	/**
	 * The rate reaches native code only while a session exists.
	 */
	void setFrameRate(int frameRate)
	{
		if(session != null)
			setEncoderFrameRate(frameRate);
	}

	/**
	 * The session is cleared after its encoders are released, so start can build a new one.
	 */
	void stop() 
	{
		if(session == null)
			return ;
		session.shutdown();
		for(EncoderState es : session.encoderStates) {
			if(es != null)
				es.release();
		}
		session = null;
	}

	/**
	 * Capture-thread subclass that owns the encoders and receives frame callbacks through the
	 * listener it installs in its constructor.
	 */
	private static class EncoderSession extends VideoCaptureThread implements FrameData.FrameListener
	{
		private final EncoderState encoderStates[];
		private final int camIds[];
		private int fw, fh, fr, rotation;

		EncoderSession()
		{
			// Two slots, so at most two codec ids encode at once.
			encoderStates = new EncoderState[2];
			getFrameCallback().setListener(this);
			// swapCameras exchanges these two entries to change the camera order.
			camIds = new int[] {1, 0};
			setCameraIds(camIds);
		}

		/**
		 * Adds display rotation in degrees to the sensor orientation, subtracting it when
		 * getCameraFacing() is 0. Example: sensor 0, display rotation 3, facing 0 gives -270,
		 * normalised to 90.
		 */
		private void updateRotation()
		{
			int rot = getSensorOrientation();
			rot += getDisplayRotation()*90 * (getCameraFacing() == 0 ? -1 : 1);
			rotation = (rot+360)%360;
		}

		/**
		 * Stores size and rate even for id 0 so onEventChanged can reuse them. An existing encoder
		 * with the same id counts as success, and no free slot means failure.
		 */
		@Override
		boolean createEncoder(int id, int width, int height, int frs)
		{
			fw = width;
			fh = height;
			fr = frs;

			if(id == 0)
				return true;

			int empty = -1;
			for(int i=0; i<encoderStates.length; ++i) {
				EncoderState es = encoderStates[i];
				if(es == null) {
					if(empty == -1)
						empty = i;
				}
				else if(es.getId() == id)
					return true;
			}

			if(empty == -1)
				return false;

			Settings.AppSettingsVideo vs = Settings.dc769();
			// Rounded down to whole thousands with a floor of 1000: 2500 becomes 2000 and 800
			// becomes 1000. EncoderState divides it by 1000 for the key-frame interval.
			int keyFrameRate = vs.keyFrameRate - vs.keyFrameRate%1000;
			if(keyFrameRate < 1000)
				keyFrameRate = 1000;
			int bitrate = estimateBitrate(vs.qenc, width, height, frs, keyFrameRate);
			Logger.fda57(10, 4, String.format(Locale.ROOT, "Using format=%d bitRate=%d qenc=%d width=%d height=%d fps=%d keyFrameRate=%d", id, bitrate, vs.qenc, width, height, frs, keyFrameRate));
			setEncoderFrameRate(frs);
			EncoderState es = new EncoderState(id, width, height, frs, bitrate, keyFrameRate);
			// A failed codec is not stored, so its slot stays free.
			if(!es.isCodecReady())
				return false;
			encoderStates[empty] = es;
			updateRotation();
			return true;
		}

		@Override
		public void onEventChanged(int codecId)
		{
			// Nothing is built for codec 0 or before createEncoder has recorded a size and rate.
			if(codecId == 0 || fw == 0 || fh == 0 || fr == 0)
				return ;
			// create an encoder for this codec with the last known parameters
			createEncoder(codecId, fw, fh, fr);
		}

		@Override
		void onEncoderReset()
		{
			updateRotation();
		}

		@Override
		public int getFlags() {
			return getFrameFlags();
		}

		@Override
		public void onFrame(int width, int height, int rotation) {
			CallsActivity.postVideoRotation(width, height, rotation);
		}

		/**
		 * Returns false if no camera was open or capture fails to restart after the swap.
		 */
		boolean swapCameras()
		{
			if(!isCameraOpen())
				return false;
			closeCamera();

			int id = camIds[0];
			camIds[0] = camIds[1];
			camIds[1] = id;
			setCameraIds(camIds);

			if(!startCapture())
				return false;

			// take care of the rotation
			updateRotation();
			return true;
		}

		@Override
		void consumeFrames(FrameData fd)
		{
			// The frame goes to the encoder whose id equals fd.getMode(); with no such encoder it
			// is dropped.
			int bf = fd.takeFlags(), codecId = fd.getMode();
			EncoderState state = null;
			for(EncoderState es : encoderStates) {
				if(es == null || es.getId() != codecId)
					continue;
				state = es;
				break;
			}
			if(state == null)
				return ;
			// flag 1: the frame size may change, flag 2: a key frame is requested
			if((bf & 1) != 0)
				state.resizeAllowed = true;
			// resizeAllowed stays set until drainAndEncode spends it on one codec recreation.
			state.encodeFrame(fd.getData(), fd.getLength(), getPreviewWidth(), getPreviewHeight(), rotation, fd.getTimestamp(), (bf & 2) != 0);
		}

		@Override
		void onEncoderConfigured(int w, int h, int fps)
		{
			// the capture thread hands over the encoder size and rate; the camera delivers NV21
			VideoEncoder.setCameraImageFormat(android.graphics.ImageFormat.NV21, w, h);
		}

		@Override
		void configureParameters(Camera.Parameters p)
		{
			p.setRecordingHint(true);
		}

		@Override
		void onCaptureFailed()
		{
			// Uses the same state-down call as the off branch of updateCameraState.
			VideoEncoder.setCameraStateDown(0);
		}
	}

	/**
	 * Wraps one MediaCodec for one codec id. The constructor leaves codec null on any failure,
	 * which isCodecReady reports.
	 */
	private static final class EncoderState {
		private MediaCodec codec;
		private MediaCodec.BufferInfo bufferInfo;
		private CodecSelection codecSelection;
		private byte[] outBuf;
		private byte[] frameBuffer;
		private int colorFormat;
		private boolean strideMatched;
		private boolean needsAlignment;
		private boolean resizeAllowed; // allows the next size change to recreate the codec
		private final int formatId;
		private int width, height, bitRate, frameRate, keyFrameIntervalSec;
		private boolean usesLegacyBuffers;
		private long lastTimestamp;

		EncoderState(int codecId, int width, int height, int frs, int br, int kfr)
		{
			// Below API 21 buffers come from the getInputBuffers and getOutputBuffers arrays
			// instead of the per-index getters.
			usesLegacyBuffers = Build.VERSION.SDK_INT < 21;
			formatId = codecId;
			String mime = mimeTypeFor(codecId);
			CodecSelection cs = findEncoder(mime);
			if(cs == null) {
				Log.e("VideoEncoder", "Supported encoder not found");
				return ;
			}
			if(mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC))
				Logger.fda57(10, 4, "Using ProfileLevelID "+Integer.toHexString(cs.profileLevelId));
			if(Logger.c57d9() >= 36) {
				for(int i = 0; i< cs.capabilities.colorFormats.length; ++i) {
					int f = cs.capabilities.colorFormats[i];
					Logger.fda57(36, 5, String.format(Locale.ROOT, "ColorFormat[%d] = %d (0x%X)", i, f, f));
				}
			}
			colorFormat = pickColorFormat(cs.capabilities);
			if(colorFormat == 0) {
				Logger.fda57(7, 3, "Supported color format not found");
				return ;
			}
			Logger.fda57(10, 4, "Using color format "+colorFormat);
			bufferInfo = new MediaCodec.BufferInfo();
			this.width = width;
			this.height = height;
			bitRate = br;
			frameRate = frs;
			keyFrameIntervalSec = kfr/1000;
			codecSelection = cs;
			createCodec(mime, cs);
		}

		private static String mimeTypeFor(int formatId)
		{
			// Id 18 selects VP8; any other id selects AVC.
			return formatId == 18 ? "video/x-vnd.on2.vp8" : MediaFormat.MIMETYPE_VIDEO_AVC;
		}

		/**
		 * Also used to rebuild after a resize, so lastTimestamp is reset and the new codec's
		 * timestamps start again at 0.
		 */
		private boolean createCodec(String mime, CodecSelection cs)
		{
			Log.v("VideoEncoder", "Creating encoder");

			lastTimestamp = -1;
			MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSec);
			strideMatched = false;

			try {
				codec = MediaCodec.createByCodecName(cs.encoderInfo.getName());
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				// A width that is not a multiple of 16 needs alignment unless API 23+ reports an
				// input stride.
				if((width & 0xF) != 0) {
					needsAlignment = true;
					if(Build.VERSION.SDK_INT >= 23) {
						// a known stride makes manual alignment unnecessary
						int stride = getIntOrDefault(codec.getInputFormat(), MediaFormat.KEY_STRIDE, 0);
						if(stride != 0) {
							// Width 180 rounds to (180+15)&~15 = 192, so strideMatched is true
							// only for a stride of 192.
							strideMatched = (((width + 0xF) & ~0xF) == stride);
							needsAlignment = false;
						}
					}
				}
				Logger.fda57(10, 4, "Using video encoder " + cs.encoderInfo.getName());
				codec.start();
			}
			catch(Exception e) {
				Logger.fda57(10, 3, "Failed to create video encoder for " + mime);
				e.printStackTrace();
				if (codec != null)
					codec.release();
				codec = null;
				// A zero size plus a null codec makes later drainAndEncode calls return false.
				width = height = 0;
				return false;
			}
			return true;
		}

		void release()
		{
			try {
				if (codec != null) {
					codec.stop();
					codec.release();
				}
				Log.i("VideoEncoder", "Closed");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			codec = null;
		}

		/**
		 * A missing key (the unboxing throws NullPointerException) or a non-integer value yields
		 * def.
		 */
		private static int getIntOrDefault(MediaFormat f, String name, int def)
		{
			try {
				return f.getInteger(name);
			}
			catch(NullPointerException npe) {
				return def;
			}
			catch(ClassCastException cce) {
				return def;
			}
		}

		private native void fixAlignment(int width, int height, int colorFormat);
		private native int convertFromNV21(int swidth, int sheight, byte[] in, int inSize, int rotation, int colorFormat, boolean convertNeeded);
		private static native void nativeClassInit();

		static {
			nativeClassInit();
		}

		boolean isCodecReady() {
			return codec != null;
		}

		/**
		 * Native code converts and rotates the NV21 frame into colorFormat and returns the byte
		 * count, with 0 meaning failure; the converted data is then read from outBuf.
		 */
		boolean encodeFrame(byte[] data, int length, int frameWidth, int frameHeight, int rotation, long frameTime, boolean forceKeyFrame)
		{
			int inputByteCount = convertFromNV21(frameWidth, frameHeight, data, length, rotation, colorFormat, strideMatched);
			if(inputByteCount == 0) {
				Log.e("VideoEncoder", "Conversion from NV21 failed");
				return false;
			}
			int outWidth, outHeight;
			// A rotation of 90 or 270 swaps the output sides.
			if(rotation % 180 == 90) {
				outWidth = frameHeight;
				outHeight = frameWidth;
			}
			else {
				outWidth = frameWidth;
				outHeight = frameHeight;
			}
			return drainAndEncode(outBuf, inputByteCount, outWidth, outHeight, frameTime, forceKeyFrame);
		}

		boolean drainAndEncode(byte input[], int mesize, int iWidth, int iHeight, long frameTime, boolean forceKeyFrame)
		{
			if(codec == null)
				return false;
			// Example: a 640x480 codec given a 480x640 frame without the resize flag rejects the
			// frame.
			if(iWidth != width || iHeight != height) {
				if(!resizeAllowed) {
					Log.w("VideoEncoder", String.format("size mismatch: frameWidth=%d frameHeight=%d width=%d height=%d", iWidth, iHeight, width, height));
					return false ;
				}
				// The flag is cleared first so only this one size change recreates the codec.
				resizeAllowed = false;
				release();
				width = iWidth;
				height = iHeight;
				if(codecSelection == null || !createCodec(mimeTypeFor(formatId), codecSelection))
					return false;
			}

			// Sync-frame requests need API 19, so older devices ignore forceKeyFrame.
			if(forceKeyFrame && Build.VERSION.SDK_INT >= 19) {
				Bundle params = new Bundle();
				params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
				codec.setParameters(params);
				Logger.fda57(10, 4, "<ENCODER> Forcing IDR");
			}

			ByteBuffer[] inputFrames = null, outputFrames = null;

			long timeStamp;
			// The first frame after codec creation sets the base, so its timestamp is 0 and later
			// ones are the difference divided by 1000.
			if(lastTimestamp < 0)
				lastTimestamp = frameTime;
			timeStamp = (frameTime-lastTimestamp)/1000; // relative to the first frame
			try {
				if (usesLegacyBuffers) {
					inputFrames = codec.getInputBuffers();
					outputFrames = codec.getOutputBuffers();
				}

				// A timeout of -1 blocks until an input buffer is free.
				int inputBufIndex = codec.dequeueInputBuffer(-1);
				if (inputBufIndex>= 0) {
					ByteBuffer inputBuffer;
					if (usesLegacyBuffers) {
						inputBuffer = inputFrames[inputBufIndex];
						inputBuffer.clear();
					} else {
						inputBuffer = codec.getInputBuffer(inputBufIndex);
					}

					// If the buffer size differs from the converted size but equals the size for
					// the width rounded to 16 (for example 192x120 for a 180x120 frame), the frame
					// is realigned natively. The flags then change so later frames convert with
					// the stride matched and skip this check.
					if(needsAlignment) {
						int rem = inputBuffer.remaining();
						if(rem != mesize) {
							String error = String.format("Input buffer size mismatch: %d, %d", rem, mesize);
							Log.e("VideoEncoder", error);
							// if the codec expects a 16-aligned width, realign the converted frame
							int bufferSize = CameraUtils.getYuvFrameSize(colorFormat, (iWidth + 0xF) & ~0xF, iHeight);
							if(bufferSize == rem) {
								Log.v("VideoEncoder", "Fixing alignment");
								fixAlignment(iWidth, iHeight, colorFormat);
								input = outBuf;
								strideMatched = true;
								needsAlignment = false;
								mesize = bufferSize;
							}
						}
					}

					inputBuffer.put(input, 0, mesize);
					codec.queueInputBuffer(inputBufIndex, 0, mesize, timeStamp, 0);
				}

				MediaCodec.BufferInfo bi = bufferInfo;
				// A zero timeout only polls: any negative status other than buffers-changed ends
				// the drain with true. Each output is copied into the reusable frameBuffer, passed
				// to putFrame with the codec id, then released.
				for (;;) {
					int outputBufIndex = codec.dequeueOutputBuffer(bi, 0);
					if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.i("VideoEncoder", "INFO_OUTPUT_BUFFERS_CHANGED");
						if (usesLegacyBuffers)
							outputFrames = codec.getOutputBuffers();
					}
					else if (outputBufIndex < 0)
						return true;
					 else {
						int outBitsSize   = bi.size;
						ByteBuffer outBuf;

						if (usesLegacyBuffers)
							outBuf = outputFrames[outputBufIndex];
						else
							outBuf = codec.getOutputBuffer(outputBufIndex);
						outBuf.position(bi.offset);
						outBuf.limit(bi.offset + outBitsSize);
						// The array grows only when an output is larger than any before it.
						byte outData[] = frameBuffer;
						if(outData == null || outBitsSize > outData.length)
							frameBuffer = outData = new byte[outBitsSize];

						outBuf.get(outData, 0, outBitsSize);
						VideoEncoder.putFrame(formatId, outData, outBitsSize);
						codec.releaseOutputBuffer(outputBufIndex, false);
					}
				}
			}
			catch(Exception e) {
				Log.e("VideoEncoder", "Exception in encodeFrame");
				e.printStackTrace();
			}
			return false;
		}

		int getId()
		{
			return formatId;
		}
	}

	/**
	 * One key frame costs (qenc*0.002222+0.04444) bits per pixel, and each other frame in the
	 * interval adds 40% of that; the sum is divided by the interval in seconds. Example: qenc 0,
	 * 640x480, 30 fps, interval 1000 gives 13652 + 29*0.4*13652, about 172014 bits per second.
	 */
	private static int estimateBitrate(int qenc, int width, int height, int frameRate, int keyFrameRate)
	{
		// frames between key frames
		int framesPerInterval = (int)((double)(frameRate * keyFrameRate) / 1000.0);
		double bits = (qenc * 0.002222 + 0.04444) * (double)(width * height);
		if(framesPerInterval > 1)
			bits += (framesPerInterval - 1) * bits * 0.4;
		return (int)(bits * 1000.0 / keyFrameRate);
	}

	private static native int getFrameFlags();
	private static native void setEncoderFrameRate(int fr);
	private static native void setProfileLevelId(int profileLevelId);
	private static native void setCameraImageFormat(int format, int width, int height);
	private static native void setCameraStateUp(int m);
	public static native void setCameraStateDown(int m);
	private static native boolean putFrame(int codecId, byte[] frameBytes, int bitsSize);
	private static native void nativeClassInit();

	static {
		nativeClassInit();
		if(Build.VERSION.SDK_INT >= 16) {
			CodecSelection cs = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
			if(cs != null)
				setProfileLevelId(cs.profileLevelId);
		}
	}

	/**
	 * Null when stopped.
	 */
	private EncoderSession session;

	/**
	 * profileLevelId is -1 for non-AVC types.
	 */
	private static final class CodecSelection {
		MediaCodecInfo encoderInfo;
		MediaCodecInfo.CodecCapabilities capabilities;
		int profileLevelId;
	}

	/**
	 * Returns the first encoder in MediaCodecList order that supports mimeType (case-insensitive)
	 * and whose capabilities can be read; AVC also needs a nonzero profile-level id. The first
	 * loop only logs, when Logger.c57d9() is at least 15.
	 */
	private static CodecSelection findEncoder(String mimeType)
	{
		int numCodecs = MediaCodecList.getCodecCount();
		if(Logger.c57d9() >= 15) {
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

				if (!codecInfo.isEncoder()) {
					continue;
				}

				String[] types = codecInfo.getSupportedTypes();
				String name = codecInfo.getName();
				for (String type : types)
					Logger.fda57(15, 4, String.format("Encoder: %s (%s)", type, name));
			}
		}

		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (String type : types) {
				if (type.equalsIgnoreCase(mimeType)) {
					MediaCodecInfo.CodecCapabilities caps;
					try {
						caps = codecInfo.getCapabilitiesForType(mimeType);
					}
					catch(Exception e) {
						continue;
					}
					int profileLevel;
					if(mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
						profileLevel = selectAvcProfile(caps);
						if(profileLevel == 0)
							continue;
					}
					else
						profileLevel = -1;

					CodecSelection cs = new CodecSelection();
					cs.encoderInfo = codecInfo;
					cs.capabilities = caps;
					cs.profileLevelId = profileLevel;
					return cs;
				}
			}
		}
		return null;
	}

	/**
	 * Planar scores 20, semi-planar 10 and the packed variants 5; any other format scores 0 and is
	 * never chosen.
	 */
	private static int colorFormatRank(int colorIndex)
	{
		switch(colorIndex) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				return 20;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				return 5;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				return 5;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				return 10;
			default:
				return 0;
		}
	}

	/**
	 * Ties keep the earlier format because equal ranks are skipped; [SemiPlanar, Planar] yields
	 * Planar, and a list with no ranked format yields 0.
	 */
	private static int pickColorFormat(MediaCodecInfo.CodecCapabilities caps)
	{
		int colorFormat = 0;
		int maxRank = 0;
		for(int i=0; i<caps.colorFormats.length; ++i) {
			int rank = colorFormatRank(caps.colorFormats[i]);
			if(rank <= maxRank)
				continue;
			maxRank = rank;
			colorFormat = caps.colorFormats[i];
		}
		return colorFormat;
	}
}
