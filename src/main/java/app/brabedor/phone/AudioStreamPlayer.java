/*
 * Plays a buffer of 16-bit mono PCM at 48 kHz on its own thread by writing it in chunks to a
 * streaming AudioTrack. Other threads call seekTo, getPosition, isRunning and requestStop, which
 * share state with run under the object's lock. Positions seen from outside are milliseconds, and
 * inside they are sample offsets. Progress goes to the handler as message 2 for every 50 ms of
 * audio and as message 1 when the thread ends, so setHandler is needed before start.
 */
package app.brabedor.phone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

public class AudioStreamPlayer extends Thread
{
	private final short[] samples;

	// Positions are sample offsets; 48 samples make one millisecond at 48 kHz
	private int
		frameCount,
		playedFrames,
		seekTarget,
		framesUntilProgress;
	private boolean stopped;

	private Handler handler;

	AudioStreamPlayer (short[] samples)
	{
		super ();

		handler = null;
		stopped = false;

		this.samples = samples;
		// Holds the length in milliseconds, not samples: 96000 samples give 2000.
		frameCount = samples.length / 48;
		playedFrames = 0;
		seekTarget = -1;
		framesUntilProgress = 48000 / 20;
	}


	void seekTo (int position)
	{
		// Out-of-range positions are ignored without error. The seek is only recorded here, and
		// run applies it before its next chunk; for example, seekTo(1500) stores 72000.
		if (position >= frameCount)
			return;
		position *= 48;
		synchronized (this) {
			seekTarget = position;
			framesUntilProgress = 48000 / 20;
		}
	}


	int getPosition ()
	{
		int samplePos;
		synchronized (this) {
			// A pending seek is reported before run applies it, so the position jumps at once.
			samplePos = (seekTarget != -1) ? seekTarget : playedFrames;
		}
		return (samplePos / 48);
	}


	synchronized boolean isRunning ()
	{
		return (!stopped);
	}


	public int getFrameCount ()
	{
		return (frameCount);
	}


	synchronized void requestStop ()
	{
		stopped = true;
	}


	@Override
	public void run ()
	{
		try {
			Process.setThreadPriority (Process.THREAD_PRIORITY_URGENT_AUDIO);
			// 1920 samples is 40 ms. minBufSize is in bytes, so halving it gives samples; a larger
			// minimum such as 7680 bytes raises the chunk to 3840 samples and the track buffer to
			// 7680 bytes.
			int bufSize = 1920;
			int minBufSize = AudioTrack.getMinBufferSize (48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Log.v ("AudioStreamPlayer", "starting playback: len=" + samples.length + " duration=" + frameCount +
			       " bufSize=" + bufSize + " minBufSize=" + minBufSize);
			if ((minBufSize != AudioTrack.ERROR_BAD_VALUE) && (minBufSize != AudioTrack.ERROR) &&
			    ((minBufSize >> 1) > bufSize))
				bufSize = minBufSize >> 1;

			AudioTrack audio = new AudioTrack (AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2, AudioTrack.MODE_STREAM);
			audio.play ();

			for (;;) {
				synchronized (this) {
					if (stopped)
						break;
					if (seekTarget != -1) {
						playedFrames = seekTarget;
						seekTarget = -1;
					}
				}

				// Whatever is left after playedFrames, capped at one chunk, so the last write may
				// be shorter.
				int len = samples.length - playedFrames;
				if (len > bufSize)
					len = bufSize;

				int written = audio.write (samples, playedFrames, len);
				// On these write errors nothing is advanced and the same chunk is retried; any other
				// error ends playback.
				if ((written == AudioTrack.ERROR_INVALID_OPERATION) || (written == AudioTrack.ERROR_BAD_VALUE))
					continue;
				if (written < 0)
					break;

				synchronized (this) {
					playedFrames += written;
					if (playedFrames >= samples.length)
						break;

					// Progress notification every 50 ms of audio
					if ((framesUntilProgress -= written) <= 0) {
						framesUntilProgress += 48000 / 20;
						handler.sendEmptyMessage (2);
					}
				}
			}

			audio.stop ();
			audio.release ();

			synchronized (this) {
				stopped = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}

		if (handler != null)
			handler.sendEmptyMessage (1);
	}


	void setHandler (Handler h)
	{
		handler = h;
	}
}
