/*
 * Runs a push-to-talk exchange over one MessagingManager alert, whose clips live in slot 1. The
 * talk button drives recording: onTalkStart checks the microphone permission and calls
 * sendVoiceEvent, a background thread reads 20 ms frames and hands each to MessagingManager.c7b09
 * while publishing a level for the button, and onTalkSend or onTalkCancel stops the thread and
 * finishes through MessagingManager.e0b2f. Playback uses one AudioStreamPlayer at a time whose
 * messages come back on the main thread through playerHandler, and the clip rows draw their
 * playing state from playingPtr and the player's position. getInstance and the on... methods let
 * other code report new alerts, clips and encryption changes.
 */
package app.brabedor.phone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brabedor.widgets.WaveformView;

import com.sipnetic.app.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Push-to-talk with one peer (a MessagingManager alert, its clips in slot 1): hold the button to
 * record, release to send, slide off to cancel; the button's hold limit sends what was recorded.
 * Clips play with their waveform; an incoming clip plays by itself while the screen is shown.
 * Started by the walkie-talkie notification and by MessagingManager with extras "id" (the alert)
 * and "locked" (show over the lock screen); the action "remove" dismisses the alert.
 */
public final class WalkieTalkieActivity extends AppCompatActivity
	implements WalkieTalkieButton.ButtonEventListener, WalkieTalkieButton.SoundLevelProvider,
	WaveformView.WaveformDataSource, WaveformView.WaveformListener
{
	/**
	 * 48 kHz; the recorder, its buffer sizes and sendVoiceEvent all use this rate with mono 16-bit
	 * PCM.
	 */
	private static final int SAMPLE_RATE = 48000;
	/**
	 * Request code passed with the microphone permission request in onTalkStart.
	 */
	private static final int REQUEST_RECORD_AUDIO = 1;

	/**
	 * Set in onCreate and cleared in onDestroy only by the same instance.
	 */
	private static WalkieTalkieActivity instance;

	private PhoneApplication app;
	private MessagingManager messagingManager;
	private MessagingManager.AlertState alert;
	private TextView titleView, addressView, hintView;
	private ImageView contactIcon, lockIcon;
	private RecyclerView list;
	private WalkieTalkieButton talkButton;
	private final ClipAdapter adapter = new ClipAdapter();
	private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * True between onResume and onPause, read through isInForeground.
	 */
	private boolean foreground;

	/**
	 * recording and soundLevel are shared with the record thread: the UI thread clears recording
	 * to end the loop, and the loop writes the level the button reads through getLevel.
	 */
	private volatile boolean recording;
	/**
	 * Level in dB relative to full scale; -90 is used for silence and whenever no recording runs.
	 */
	private volatile int soundLevel = -90;
	private Thread recordThread;

	private AudioStreamPlayer player;
	/**
	 * Event pointer of the clip being played, compared with each row's event.ptr to pick the row
	 * that shows progress; 0 after playback ends.
	 */
	private long playingPtr;
	/**
	 * Bound to the main looper, so player messages reach onPlayerMessage on the UI thread, where
	 * the adapter may be touched.
	 */
	private final Handler playerHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			onPlayerMessage(msg.what);
		}
	};

	static WalkieTalkieActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (PhoneApplication) getApplication();
		messagingManager = app.getMessagingManager();
		setContentView(R.layout.walkie_talkie);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.titleWalkieTalkie);
		toolbar.setNavigationOnClickListener(v -> finish());

		titleView = findViewById(R.id.walkieTitle);
		addressView = findViewById(R.id.walkieAddress);
		hintView = findViewById(R.id.walkieHint);
		contactIcon = findViewById(R.id.contactIcon);
		lockIcon = findViewById(R.id.encryptionStatusIcon);
		list = findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		talkButton = findViewById(R.id.talkButton);
		talkButton.setEventListener(this);
		talkButton.setSoundLevel(this);
		// Corner buttons: 1 call, 2 clear the clips, 3 encryption, 4 close.
		talkButton.setButtonImage(1, R.drawable.call);
		talkButton.setButtonImage(2, R.drawable.history);
		talkButton.setButtonImage(3, R.drawable.message);
		talkButton.setButtonImage(4, R.drawable.close);

		instance = this;
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent() pointing at the latest launch.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		int id = intent.getIntExtra("id", 0);
		if ("remove".equals(intent.getAction())) {
			// The notification was swiped away: the alert goes, the next one (if any) is shown.
			int[] removed = messagingManager.removeAlert(id);
			// removeAlert returns the next alert's id in element 1; null or 0 there means none is
			// left, and the screen closes.
			if (removed == null || removed[1] == 0) {
				finish();
				return;
			}
			id = removed[1];
		}
		// The screen is shown over the lock screen and switched on only when the launch asked for
		// it.
		if (intent.getBooleanExtra("locked", false)) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
		MessagingManager.AlertState opened = messagingManager.openAlertById(id);
		// An unknown id keeps the alert already shown; only a screen with nothing to show closes.
		if (opened == null) {
			if (alert == null)
				finish();
			return;
		}
		alert = opened;
		showAlert();
	}

	private void showAlert()
	{
		titleView.setText(alert.title);
		addressView.setText(alert.address);
		app.contacts.setSmallPicture(contactIcon, alert.targetType, 0);
		// The lock icon reflects slot 1, the slot whose clips this screen lists.
		setEncState(messagingManager.getSlotEncState(1), alert);
		adapter.notifyDataSetChanged();
		updateHint();
		scrollToEnd();
	}

	private void updateHint()
	{
		// The hint switches between the no-clips text and the hold-to-talk text by the row count.
		hintView.setText(adapter.getItemCount() == 0 ? R.string.msgWalkieNoClips : R.string.msgWalkieHoldToTalk);
	}

	private void scrollToEnd()
	{
		if (adapter.getItemCount() > 0)
			list.scrollToPosition(adapter.getItemCount() - 1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		foreground = true;
	}

	@Override
	protected void onPause()
	{
		foreground = false;
		// A recording still running when the screen goes away is ended through the button, and any
		// playback stops.
		if (recording)
			talkButton.endTalk(true, false);
		stopPlaying();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (instance == this)
			instance = null;
		// Any recording is stopped with abort set and its result is not sent.
		stopRecording(true);
		stopPlaying();
		super.onDestroy();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// The user is here: the screen need not be kept awake for the incoming clip any more.
		messagingManager.stopWalkieTimer();
	}

	boolean isInForeground()
	{
		return foreground;
	}

	boolean isRecording()
	{
		return recording;
	}

	boolean isPlaying()
	{
		return player != null && player.isRunning();
	}

	/** Another peer got an alert; the one shown stays. */
	void onAlertAdded()
	{
		// Only a screen with no alert adopts one: the first alert's contactId is opened.
		if (alert == null && messagingManager.getAlertCount() > 0) {
			alert = messagingManager.openAlertById(messagingManager.getAlert(0).contactId);
			if (alert != null)
				showAlert();
		}
	}

	/** A clip was appended at index (-1: not in the list shown); listShrank: clips were dropped. */
	void onMessageAdded(int index, boolean listShrank, MessagingManager.AlertState a)
	{
		// A clip for another contact is ignored while both this alert and a are known; a null on
		// either side lets it through.
		if (a != null && alert != null && a.contactId != alert.contactId)
			return;
		// A shrunken list or an unknown index reloads every row, since positions have shifted;
		// otherwise one insert is announced.
		if (listShrank || index == -1)
			adapter.notifyDataSetChanged();
		else
			adapter.notifyItemInserted(index);
		updateHint();
		scrollToEnd();
	}

	void onMessageUpdated(int index, MessagingManager.AlertState a)
	{
		adapter.notifyItemChanged(index);
	}

	void setEncState(int encState, MessagingManager.AlertState a)
	{
		MessagesActivity.showEncState(lockIcon, encState);
	}

	/** Plays a clip; an incoming one arrives here when the screen is shown. */
	void playMessage(long eventPtr)
	{
		// Any clip playing is stopped first, so only one player runs at a time.
		stopPlaying();
		short[] samples = MessagingManager.d6036(eventPtr);
		// Without samples nothing plays, and the stop above has already cleared the player.
		if (samples == null || samples.length == 0)
			return;
		playingPtr = eventPtr;
		player = new AudioStreamPlayer(samples);
		player.setHandler(playerHandler);
		player.start();
		// A full reload lets both the previous and the new playing row redraw.
		adapter.notifyDataSetChanged();
	}

	private void stopPlaying()
	{
		if (player != null) {
			// The field is dropped right after the stop request, so progress messages that still
			// arrive are ignored by onPlayerMessage.
			player.requestStop();
			player = null;
		}
	}

	/** 1: playback ended, 2: progress. */
	private void onPlayerMessage(int what)
	{
		if (what == 1) {
			// A clip heard to the end no longer counts as new.
			if (messagingManager.markEventRead(alert, playingPtr))
				adapter.notifyDataSetChanged();
			// playingPtr was needed by markEventRead above; both fields are reset only afterwards,
			// and the reload below drops the finished row's playing state.
			player = null;
			playingPtr = 0;
			adapter.notifyDataSetChanged();
		}
		else if (what == 2 && player != null)
			adapter.notifyDataSetChanged();
	}

	// -- the talk button

	@Override
	public void onTalkStart()
	{
		// Pressing talk counts as the user being here, as onUserInteraction does.
		messagingManager.stopWalkieTimer();
		// Without the microphone permission it is requested and the talk ends; post runs endTalk
		// after the button has finished handling the press.
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
			talkButton.post(() -> talkButton.endTalk(true, false));
			return;
		}
		// Playback stops before capture begins.
		stopPlaying();
		// A false return from sendVoiceEvent is reported as having no account, and the talk ends
		// the same deferred way.
		if (!messagingManager.sendVoiceEvent(SAMPLE_RATE, 1, AudioFormat.ENCODING_PCM_16BIT, 1)) {
			app.showNoAccountError(this, 1);
			talkButton.post(() -> talkButton.endTalk(true, false));
			return;
		}
		startRecording();
	}

	@Override
	public void onTalkSend()
	{
		// A send with no recording running, such as after a refused start, does nothing.
		if (!recording)
			return;
		PhoneApplication.AudioRecordResult result = stopRecording(false);
		// Only a result with a positive duration is sent, as a message with its path, 2, the
		// duration and 1.
		if (result != null && result.duration > 0)
			messagingManager.sendTextMessage(result.path, 2, result.duration, 1);
	}

	@Override
	public void onTalkCancel()
	{
		stopRecording(true);
	}

	@Override
	public void onTimeLimit()
	{
		// The hold limit was reached: what was recorded goes out.
		talkButton.endTalk(false, true);
	}

	@Override
	public void onButtonReleased(int id, WalkieTalkieButton button)
	{
		switch (id) {
		case 1:
			// Corner buttons act on slot 1, as MessagesActivity's actions do on slot 0.
			messagingManager.startSlotCall(this, 1);
			break;
		case 2:
			// The list and hint refresh only when clearAlertHistory reports it cleared.
			if (alert != null && messagingManager.clearAlertHistory(alert)) {
				adapter.notifyDataSetChanged();
				updateHint();
			}
			break;
		case 3:
			MessagesActivity.startOtr(this, 1);
			break;
		case 4:
			finish();
			break;
		}
	}

	@Override
	public int getLevel()
	{
		return soundLevel;
	}

	private void startRecording()
	{
		// recording is set before the thread starts, so the loop's first check already sees it.
		recording = true;
		recordThread = new Thread(this::recordLoop, "walkieTalkieRecord");
		recordThread.start();
	}

	/** Feeds the microphone to the engine until recording stops. */
	private void recordLoop()
	{
		// The recorder buffer holds at least 100 ms: 48000 / 10 samples × 2 bytes = 9600 bytes, or
		// the device minimum if larger.
		int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int size = Math.max(minSize, SAMPLE_RATE / 10 * 2);
		AudioRecord recorder;
		// If the recorder cannot be built or started the thread ends without feeding anything.
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			recorder.startRecording();
		} catch (RuntimeException ex) {
			return;
		}
		// 48000 / 50 = 960 samples, 20 ms per read.
		short[] buffer = new short[SAMPLE_RATE / 50];
		while (recording) {
			int read = recorder.read(buffer, 0, buffer.length);
			// A read of 0 or an error code is skipped, and reading goes on while recording stays
			// set.
			if (read <= 0)
				continue;
			// The buffer is reused for the next read, so each chunk passed on is its own copy, cut
			// to the samples read.
			short[] chunk = read == buffer.length ? buffer.clone() : java.util.Arrays.copyOf(buffer, read);
			MessagingManager.c7b09(chunk);
			long sum = 0;
			for (int i = 0; i < read; i++)
				sum += (long) chunk[i] * chunk[i];
			// The level is the chunk's RMS in dB against full scale 32768: rms 3277 gives
			// 20·log10(0.1) = -20; rms below 1, which includes all-zero input whose log would be
			// minus infinity, is set to -90.
			double rms = Math.sqrt((double) sum / read);
			soundLevel = rms < 1 ? -90 : (int) (20 * Math.log10(rms / 32768));
		}
		// The recorder is stopped and released on this thread once recording is cleared.
		recorder.stop();
		recorder.release();
	}

	private PhoneApplication.AudioRecordResult stopRecording(boolean abort)
	{
		// Returns null when no recording runs, so a second stop does nothing.
		if (!recording)
			return null;
		recording = false;
		if (recordThread != null) {
			try {
				// Waits up to one second for the loop to feed its last chunk and release the
				// microphone before e0b2f is called; an interrupted wait restores the thread's
				// interrupt flag.
				recordThread.join(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			recordThread = null;
		}
		soundLevel = -90;
		// abort is passed on to e0b2f; its result is what onTalkSend sends.
		return MessagingManager.e0b2f(abort);
	}

	// -- clips

	@Override
	public short[] loadSamples(long eventPtr, int numSamples)
	{
		// Waveform samples come straight from MessagingManager.ce1fa for the row's event pointer.
		return MessagingManager.ce1fa(eventPtr, numSamples);
	}

	@Override
	public void onEventTapped(WaveformView view, long eventPtr)
	{
		// Tapping the clip that is playing stops it; tapping any other clip plays it in its place.
		if (eventPtr == playingPtr && isPlaying())
			stopPlaying();
		else
			playMessage(eventPtr);
	}

	@Override
	public void onSeekRequested(long eventPtr, int position)
	{
		// Seeks apply only to the clip currently playing.
		if (eventPtr == playingPtr && player != null)
			player.seekTo(position);
	}

	private final class ClipAdapter extends RecyclerView.Adapter<ClipHolder>
	{
		@Override
		public int getItemCount()
		{
			// No rows until an alert is open; then the size of slot 1's event list.
			return alert == null ? 0 : messagingManager.getSlotEvents(1).size();
		}

		@Override
		public ClipHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new ClipHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.walkie_talkie_item, parent, false));
		}

		@Override
		public void onBindViewHolder(ClipHolder holder, int position)
		{
			PhoneApplication.CallEventPtr event = (PhoneApplication.CallEventPtr) messagingManager.getSlotEvents(1).get(position);
			PhoneApplication.MessageEventInfo info = event.getMessageInfo();
			// Type 4 is incoming, and its 0x40 flag marks it unheard with a dot after the time;
			// outgoing clips show the time alone.
			boolean incoming = info.type == 4;
			boolean unheard = (info.flags & 0x40) != 0;
			String text = timeFormat.format(new Date(info.time));
			holder.label.setText(incoming ? text + (unheard ? " •" : "") : text);
			holder.waveform.setData(event.ptr);
			// A row is playing only if it holds playingPtr and a player exists; every other row
			// shows progress 0 of 0.
			boolean playing = event.ptr == playingPtr && player != null;
			holder.waveform.setIsPlaying(playing);
			if (playing)
				holder.waveform.setProgress(player.getPosition(), player.getFrameCount());
			else
				holder.waveform.setProgress(0, 0);
		}
	}

	private final class ClipHolder extends RecyclerView.ViewHolder
	{
		final TextView label;
		final WaveformView waveform;

		ClipHolder(View itemView)
		{
			super(itemView);
			label = itemView.findViewById(R.id.clipTime);
			waveform = itemView.findViewById(R.id.waveform);
			// Each waveform draws its samples from this activity and reports taps and seeks back
			// to it.
			waveform.setDataSource(WalkieTalkieActivity.this);
			waveform.setEventListener(WalkieTalkieActivity.this);
		}
	}
}
