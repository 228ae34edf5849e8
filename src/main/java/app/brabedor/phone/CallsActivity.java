/*
 * Runs the in-call screen for SIP calls: it loads the calls held by PhoneApplication, keeps one as
 * currentCall and the rest in the calls list shown by otherCallsList, and redraws parts of the
 * screen through refreshCallUi using CHECK_* bit flags. Events from other threads reach the
 * activity through the static CallHandler on the main looper, which forwards them to
 * activeInstance. setupButtons builds the round action buttons once, and placeButton and
 * removeButton then move them between rows as the call status, orientation and video mode change.
 * The activity also manages audio routing, proximity dimming or a proximity wake lock, the keypad
 * and panel animations, and the video views' surfaces. setupButtons and loadCalls must run in
 * onCreate before the first refreshCallUi, because refreshing reads the buttons array and
 * callAdapter.
 */
package app.brabedor.phone;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.brabedor.widgets.ActionCircleButton;
import app.brabedor.widgets.BlurShadowDrawable;
import app.brabedor.widgets.PhoneButtonRings;
import app.brabedor.widgets.PhoneButtons;
import app.brabedor.widgets.PipLayout;
import app.brabedor.widgets.PipView;
import app.brabedor.widgets.RelativeLayoutEx;
import app.brabedor.widgets.VideoView;

import com.sipnetic.app.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import app.util.ActionThrottle;
import app.util.ThemeAttrResolver;
import app.util.PermissionUtils;

public class CallsActivity extends AppCompatActivity implements ProximityMonitor.ProximityListener, DialpadUtils.DialpadListener
{
    /**
     * Bit flags for refreshCallUi, one bit per part of the screen; CHECK_ALL is 0xFF, the OR of
     * all eight bits, so it redraws every part.
     */
    private static final int CHECK_CALL_STATUS = 0x0001;
    private static final int CHECK_PEER = 0x0002;
    private static final int CHECK_PICTURE = 0x0004;
    private static final int CHECK_CALL_STATE = 0x0008;
    private static final int CHECK_VIDEO = 0x0010;
    private static final int CHECK_ENCRYPTION = 0x0020;
    private static final int CHECK_DIGITS = 0x0040;
    private static final int CHECK_ACCOUNT = 0x0080;
    private static final int CHECK_ALL = 0x00FF;

    /**
     * The refresh timer fires every 500 ms; the timer text changes only when the whole-second
     * count changes, so half-second ticks catch each second. AUTO_HIDE_TIMEOUT is the delay before
     * showNextCall after a call reaches status 1, and OPEN_PANEL_TIMEOUT is how long video-mode
     * controls stay up after the last touch.
     */
    private static final int STATUS_REFRESH_PERIOD = 500;
    private static final int AUTO_HIDE_TIMEOUT = 3500;
    private static final long OPEN_PANEL_TIMEOUT = 5000;

    /**
     * Message codes handled by CallHandler; each code fixes the payload: 1 carries a
     * CallStateMessage, 4 and 5 a VideoSizeMessage, 2 an int in arg1, 3 a CallEvent.
     */
    static final int MSG_CALL_FRAME_SIZE_VALUE = 1;
    static final int MSG_CALL_TYPE_VALUE = 2;
    static final int MSG_EVENT_VALUE = 3;
    static final int MSG_PIP_SIZE = 4;
    static final int MSG_VIDEO_ROTATION = 5;

    /**
     * Shared states for the keypad slide and the panel fade; the animation listeners check these
     * so that a cancelled or replaced animation does not run its end step.
     */
    private static final int ANIM_NONE = 0;
    private static final int ANIM_SHOW = 1;
    private static final int ANIM_HIDE = 2;

    /**
     * Stored in cameraRequestCode while a camera permission request is pending, so
     * onRequestPermissionsResult can match the answer.
     */
    private static final int CAMERA_REQUEST_CODE = 0x802;

    /** Toggle microphone mute */
    private static final int ACTION_MUTE = 0;
    /** Toggle speaker/phone/bluetooth routing */
    private static final int ACTION_AUDIO = 1;
    /** Toggle call hold */
    private static final int ACTION_HOLD = 2;
    /** Show call information */
    private static final int ACTION_INFO = 3;
    /** Toggle keypad */
    private static final int ACTION_KEYPAD = 4;
    /** Switch to alternate audio device */
    private static final int ACTION_AUDIO_ALT = 9;

    /**
     * Read by CallHandler, UriDialTimer and isInForeground; set in each onCreate and cleared only
     * when instanceCount drops to zero, so destroying an older instance does not clear a newer
     * one.
     */
    public static CallsActivity activeInstance;
    /**
     * Id of the call on screen; 0 means none, and onCallItemSelected sets -1 while it asks to
     * switch calls.
     */
    private static int currentCallId;
    private static int instanceCount;
    /**
     * Passed to Vibrator.vibrate with repeat index -1, so it plays once: wait 100 ms, vibrate 100
     * ms, pause 100 ms.
     */
    private static final long vibratePattern[] = {100, 100, 100};
    /**
     * Created when the class loads; its constructor binds it to the main looper whatever thread
     * loads the class.
     */
    static CallHandler handler = new CallHandler();

    private RelativeLayoutEx rootView;
    private LinearLayout accountLabelWrapper;
    private TextView largeStatusText;
    private ValueAnimator panelAnimator;
    private int screenWidth;
    private int pipSmallSide;
    private int screenHeight;
    private PhoneApplication phoneApp;
    private boolean addInfoShown;
    private LinearLayout buttonLayout1;
    private int mainButtonWidth;
    private VideoView localVideo;
    private boolean useSliderButtons;
    private LinearLayout mainButtonLayout;
    private LinearLayout otherCallsLabel;
    private int endButtonLeftMargin;
    /**
     * SystemClock.elapsedRealtime of the last touch in video mode; 0 means the automatic panel
     * hide is not armed.
     */
    private long lastTouchTime;
    private AlertDialog dialog;
    private PipLayout pipLayout;
    private SurfaceTexture mainSurfaceTexture;
    private ConstraintLayout.LayoutParams defaultNameLayoutParams;
    private LinearLayout buttonLayout3;
    private TextView emptyView;
    private LinearLayout addInfoPanel;
    private int shadowOffset;
    /**
     * The dialed-digits view's visibility from the layout, restored whenever no dialed number is
     * shown.
     */
    private int dialedDigitsVisibility;
    private boolean videoMode;
    /**
     * Drawable id now on the call-state label, or 0 for none; setLabelShadows uses it to rebuild
     * the icon with or without shadow.
     */
    private int callStateIcon;
    private boolean started;
    private VideoView smallVideo;
    private float shadowRadius;
    private LinearLayout advancedPanel;
    /**
     * Indexed like buttonIds and buttonIcons: 0 mute, 1 audio route, 2 hold, 3 security, 4 keypad,
     * 5 camera, 6 small hangup, 7 options, 8 swap camera. setupButtons fills every slot, but some
     * buttons stay detached until placeButton adds them to a row.
     */
    private ActionCircleButton[] buttons;
    private LinearLayout keypadLayout;
    private PowerManager.WakeLock wakeLock;
    private int textColor;
    private int defaultEndButtonLeftMargin;
    /**
     * Two view groups for RTP statistics, filled by CallInfoDialog.createDialog and written by
     * updateRtpStats while the info dialog is open.
     */
    private ViewGroup[] rtpStatsViews;
    private PhoneButtonRings phoneButtonRings;
    private ConstraintLayout.LayoutParams defaultInfoLayoutParams;
    private LinearLayout buttonLayout2;
    private Animation currentAnimation;
    private ActionCircleButton endCallButton;
    private SipCallState currentCall;
    private VideoView largeVideo;
    private CountDownTimer autoHideTimer;
    private boolean landscape;
    private TextView dialedDigits;
    private ProximityMonitor proximitySensor;
    private ConstraintLayout mainLayout;
    private ListView otherCallsList;
    private Runnable cameraPermissionCallback;
    private LinearLayout contactNameLayout;
    private VideoView remoteVideo;
    private CountDownTimer refreshTimer;
    /**
     * Nonzero only while a camera permission request is pending; a second request is refused until
     * the answer arrives.
     */
    private int cameraRequestCode;
    private ActionCircleButton mainButton;
    private BlurShadowDrawable stateIcon;
    /**
     * Becomes true on the first dimming, so a restore before any dimming does not write the
     * initial savedBrightness of -1 back.
     */
    private boolean brightnessChanged;
    private CallListAdapter callAdapter;
    private int hangupButtonWidth;
    private LinearLayout moreActionsPanel;

    private final int[] buttonIds = {
        R.id.btnCallMute,
        R.id.btnCallSpk,
        R.id.btnCallHold,
        R.id.btnCallSecurity,
        R.id.btnShowNumpad,
        R.id.btnCallCamera,
        R.id.btnCallSmallHangup,
        R.id.btnCallOptions,
        R.id.btnCallSwapCamera
    };

    private final int[] buttonIcons = {
        R.drawable.mute,
        R.drawable.speaker,
        R.drawable.hold,
        R.drawable.lock_open,
        R.drawable.dialpad,
        R.drawable.video,
        R.drawable.hangup,
        R.drawable.more_vert,
        R.drawable.flip_camera
    };

    private final int[] actionIds = {
        ACTION_INFO,
        ACTION_AUDIO_ALT,
        ACTION_MUTE,
        ACTION_HOLD,
        ACTION_KEYPAD
    };

    /**
     * Indices into buttons (options, swap camera, camera, small hangup) that the video-mode panel
     * animation fades and hides.
     */
    private final int[] hideableButtonIds = {7, 8, 5, 6};

    /**
     * Set by applyAudioRoute: currentAudioSpec is what button 1 shows, alternateAudioSpec backs
     * the ACTION_AUDIO_ALT entry, and nextAudioSpec is shown in the advanced panel for calls
     * isActiveState accepts.
     */
    private ButtonSpec currentAudioSpec = new ButtonSpec();
    private ButtonSpec alternateAudioSpec = new ButtonSpec();
    private ButtonSpec nextAudioSpec = new ButtonSpec();
    private final ButtonSpec earpieceSpec = new ButtonSpec(R.drawable.phone_audio, R.string.callsEarpiece);
    private final ButtonSpec speakerSpec = new ButtonSpec(R.drawable.speaker, R.string.callsSpeakerphone);
    private final ButtonSpec bluetoothSpec = new ButtonSpec(R.drawable.bluetooth, R.string.callsBluetooth);
    /**
     * Lock icon chosen by updateEncryptionIcon, kept so the info entry in the more-actions panel
     * matches button 3 even when that button is detached.
     */
    private int lockIconRes = R.drawable.lock_open;
    /**
     * Chooses what handleSecondaryAction does when the advanced panel is tapped: 1 security dialog
     * or info, 2 audio route, 3 call transfer, 0 nothing.
     */
    private int transferMode = 0;
    /**
     * Margin templates used by placeButton: 0 for the first button of buttonLayout1, 1 for other
     * horizontal-row buttons, 2 for buttonLayout3, 3 for vertical layouts; slot 3 is recorded only
     * in landscape.
     */
    private final Rect[] buttonMargins = new Rect[4];
    private int keypadAnimState = ANIM_NONE;
    /**
     * Guards opening SelectContactActivity from the transfer action; tryAcquire is given whether
     * no instance of that activity exists.
     */
    private final ActionThrottle contactPicker = new ActionThrottle();
    private int panelAnimState = ANIM_NONE;
    /**
     * SipCallState entries shown by otherCallsList through callAdapter; loadCalls leaves out calls
     * whose SIPCall state is 1.
     */
    private final ArrayList calls = new ArrayList<>();
    /**
     * -1 unknown, 0 dimmed by the proximity sensor, 1 normal; onProximityChanged ignores events
     * that repeat the current state.
     */
    private int brightnessState = -1;
    /**
     * Window brightness saved before dimming; -1 is the value WindowManager.LayoutParams uses for
     * the default brightness.
     */
    private float savedBrightness = -1.0f;

    /**
     * Remote video frame size posted from another thread; lineId lets onVideoFrameSize ignore
     * sizes for lines other than the current one.
     */
    private static final class CallStateMessage
    {
        int lineId;
        int height;
        int width;
    }

    /**
     * Size in pixels for MSG_PIP_SIZE and MSG_VIDEO_ROTATION; rotation is read only for the
     * latter.
     */
    private static final class VideoSizeMessage
    {
        int width;
        int rotation;
        int height;
    }

    /**
     * Runs on the main thread and forwards each message to activeInstance; when no activity exists
     * the message is dropped.
     */
    private static final class CallHandler extends Handler
    {
        // The video threads may be the first to load this class: the handler still runs on the
        // main thread.
        CallHandler()
        {
            super(android.os.Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Every case checks activeInstance because a message can arrive after the last
            // instance was destroyed and the field cleared.
            switch (msg.what) {
            case MSG_CALL_FRAME_SIZE_VALUE:
                if (activeInstance != null)
                    activeInstance.onVideoFrameSize((CallStateMessage)msg.obj);
                break;

            case MSG_PIP_SIZE:
                if (activeInstance != null) {
                    VideoSizeMessage vsizespec = (VideoSizeMessage)msg.obj;
                    activeInstance.setPipSize(vsizespec.width, vsizespec.height);
                }
                break;

            case MSG_VIDEO_ROTATION:
                if (activeInstance != null) {
                    VideoSizeMessage vsizespec = (VideoSizeMessage)msg.obj;
                    activeInstance.updateVideoOrientation(vsizespec.width, vsizespec.height, vsizespec.rotation);
                }
                break;

            case MSG_CALL_TYPE_VALUE:
                if (activeInstance != null) {
                    activeInstance.onReservedEvent(msg.arg1);
                }
                break;

            case MSG_EVENT_VALUE:
                if (activeInstance != null) {
                    activeInstance.handleEvent((CallEvent)msg.obj);
                }
                break;
            }
        }
    }

    private abstract static class CallEvent
    {
    }

    /**
     * True only between onStart and onStop of the current activeInstance.
     */
    static boolean isInForeground()
    {
        CallsActivity activity = activeInstance;
        return activity != null && activity.started;
    }

    /**
     * May be called from any thread: the size is wrapped in a CallStateMessage and handled later
     * on the main thread by onVideoFrameSize.
     */
    static void postVideoFrameSize(int lineId, int width, int height)
    {
        if (handler == null)
            return;
        CallStateMessage msg = new CallStateMessage();
        msg.lineId = lineId;
        msg.width = width;
        msg.height = height;
        handler.sendMessage(Message.obtain(handler, MSG_CALL_FRAME_SIZE_VALUE, msg));
    }

    /**
     * Wraps the local frame size and the rotation it was encoded with; updateVideoOrientation
     * compares that rotation with the display's.
     */
    static void postVideoRotation(int width, int height, int angle)
    {
        if (handler == null)
            return;
        VideoSizeMessage msg = new VideoSizeMessage();
        msg.width = width;
        msg.height = height;
        msg.rotation = angle;
        handler.sendMessage(Message.obtain(handler, MSG_VIDEO_ROTATION, msg));
    }

    /**
     * The event code travels in arg1, so no payload object is allocated.
     */
    static void postTypeEvent(int event_)
    {
        if (handler == null)
            return;
        handler.sendMessage(Message.obtain(handler, MSG_CALL_TYPE_VALUE, event_, 0));
    }

    private void handleEvent(CallEvent event_)
    {
    }

    private void onReservedEvent(int event_)
    {
    }

    /**
     * Icon and label pair for the audio route button; the no-argument constructor gives the same
     * values as speakerSpec, so the three mutable specs start as speaker.
     */
    private static final class ButtonSpec
    {
        final int iconRes;
        final int labelRes;

        ButtonSpec()
        {
            iconRes = R.drawable.speaker;
            labelRes = R.string.callsSpeakerphone;
        }

        ButtonSpec(int iconResId, int labelResId)
        {
            iconRes = iconResId;
            labelRes = labelResId;
        }
    }

    /**
     * Called with a button index from setupButtons: indices 0 to 2 coincide with the mute, audio
     * and hold actions, and 5 is the camera button; these get the checked color.
     */
    private static boolean isToggleAction(int actionId) {
        switch (actionId) {
        case ACTION_MUTE:
            return true;
        case ACTION_AUDIO:
            return true;
        case ACTION_HOLD:
            return true;
        case 5:
            return true;
        }

        return false;
    }

    public void onProximityError()
    {

    }

    /**
     * Ignores calls other than the one on screen and redraws only the status part; transferCall
     * calls it when a transfer ends the call.
     */
    void onCallEnded(int callId_arg)
    {
        if (currentCallId != callId_arg)
            return;
        refreshCallUi(currentCall, CHECK_CALL_STATUS);
    }

    /**
     * updateEncryptionIcon also ends with refreshCallState, so the state label and video are
     * refreshed too.
     */
    void onCallStateChanged(int callId_arg)
    {
        if (currentCallId != callId_arg)
            return;
        updateEncryptionIcon(currentCall);
    }

    /**
     * applyUpdate returns the CHECK_* flags for the fields that changed; while the call list is
     * shown nothing is redrawn, and the list-closing paths later refresh with CHECK_ALL.
     */
    void onCallUpdated(PhoneApplication.SIPCall call)
    {
        if (currentCall == null || call.id != currentCallId) {
            return;
        }
        int updateFlags_arg = currentCall.applyUpdate(call);
        if (otherCallsList.getVisibility() == View.GONE)
            refreshCallUi(currentCall, updateFlags_arg);
    }

    /**
     * Dialpad keys carry a Character tag; any other view is ignored. The character goes to
     * PhoneApplication.cf343, as hardware digit keys do in onKeyDown.
     */
    @Override
    public void onKeyPress(View target, boolean longTap)
    {
        Object tag = target.getTag();
        if (!(tag instanceof Character))
            return;
        PhoneApplication.cf343(((Character)tag).charValue());
    }

    /**
     * The list row position indexes calls directly, since callAdapter shows that list.
     */
    private void onOtherCallItemClick(AdapterView<?> parent, View view, int index, long id)
    {
        onCallItemSelected(index);
    }

    /**
     * The advanced panel's icon and text share this listener, so both trigger the action chosen by
     * transferMode.
     */
    private void onPanelClick(View view)
    {
        handleSecondaryAction();
    }

    /**
     * Shared listener for the action buttons, the main answer and hangup buttons and the buttons
     * inside list rows; list row buttons carry the call id as an Integer tag.
     */
    private void onButtonClick(View view)
    {
        int id = view.getId();

        switch (id) {
        case R.id.btnCallMute:
            onMuteClicked();
            break;

        case R.id.btnCallSpk:
            toggleSpeaker();
            break;

        case R.id.btnCallHold:
            toggleHold();
            break;

        case R.id.btnCallCamera:
            onCameraClicked();
            break;

        case R.id.btnShowNumpad:
            showKeypad();
            break;
        case R.id.btnCallAnswer:
            answerCurrentCall();
            break;
        case R.id.btnCallHangup:
        case R.id.btnCallSmallHangup:
            hangUpLine();
            break;
        case R.id.btnCallSecurity:
            onSecurityClicked();
            break;
        case R.id.btnCallOptions:
            toggleMoreActions();
            break;
        case R.id.btnOtherCallAnswer:
            answerOtherCall((Integer)view.getTag());
            break;
        case R.id.btnOtherCallHangup:
            hangUpOtherCall((Integer)view.getTag());
            break;
        case R.id.btnCallSwapCamera:
            trySwapCamera();
            break;
        }
    }

    /**
     * When switchCamera returns false the phone vibrates once as feedback instead of showing a
     * message.
     */
    private void trySwapCamera()
    {
        if (phoneApp.switchCamera())
            return;
        Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if (v != null)
            v.vibrate(vibratePattern, -1);
    }

    /**
     * True when the audio router has a connected device or the route is already 2; then
     * toggleSpeaker opens a three-route menu instead of flipping between two routes.
     */
    private boolean isAudioSwitchable(int audioMode_arg)
    {
        if (phoneApp.getAudioRouter().hasConnectedDevice()) {
            return true;
        }
        return audioMode_arg == 2;
    }

    /**
     * Dials a number taken from the launch URI; with a 4000 ms total and 4000 ms interval it only
     * fires onFinish, and onCreate calls onFinish directly when already registered.
     */
    private static class UriDialTimer extends CountDownTimer
    {
        private final String number;
        private final PhoneApplication phoneApp;

        UriDialTimer(String number, PhoneApplication app_arg)
        {
            super(4000, 4000);
            this.number = number;
            phoneApp = app_arg;
        }

        @Override
        public void onFinish()
        {
            // Without an account manager the call cannot get an account id, so error -23 is
            // reported; the activity used is activeInstance at the moment the timer fires.
            AccountManager manager = phoneApp.accountManager;
            if (manager == null)
                phoneApp.reportCallError(activeInstance, -23, 0);
            else
                phoneApp.startCall(activeInstance,
                    new PhoneApplication.CallTarget(number, manager.getSelectedId()));
        }

        @Override
        public void onTick(long millisUntilFinished)
        {

        }
    }

    /**
     * The call id comes from the list row's tag; a missing call or lineId -1 means no line to act
     * on. The line goes to PhoneApplication.c5621, the same call answerCurrentCall uses.
     */
    private void answerOtherCall(int callId_arg)
    {
        PhoneApplication.SIPCall call = phoneApp.getCallById(callId_arg);
        if (call == null || call.lineId == -1) {
            return;
        }
        PhoneApplication.c5621(call.lineId);
    }

    /**
     * Same as hangUpLine but for a call picked from the list: its line is passed to
     * PhoneApplication.ba76a.
     */
    private void hangUpOtherCall(int callId_arg)
    {
        PhoneApplication.SIPCall call = phoneApp.getCallById(callId_arg);
        if (call == null || call.lineId == -1) {
            return;
        }
        PhoneApplication.ba76a(call.lineId);
    }

    /**
     * Builds the answer and hangup buttons in mainButtonLayout and the nine action buttons,
     * records margin templates in buttonMargins, and stores the widths later used by
     * adjustEndButtonMargins; it relies on screenWidth, screenHeight, landscape and
     * useSliderButtons set earlier in onCreate.
     */
    private void setupButtons()
    {
        Resources r = getResources();
        float density = r.getDisplayMetrics().density;

        boolean tabletMode = ThemeAttrResolver.isTabletScreen(this);
        // The ripple color comes from the Widget_ActionButton style; 0x1f000000 is used if the
        // attribute is absent.
        TypedArray a = obtainStyledAttributes(R.style.Widget_ActionButton, new int[] { R.attr.rippleColor });
        int rippleColor_arg = a.getColor(0, 0x1f000000);
        a.recycle();

        int bkColor = r.getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorCallsActivityButton));
        int checkColor = r.getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorCallButtonCheck));
        int borderSize = r.getDimensionPixelSize(R.dimen.actionButtonBorder);
        float elevation = r.getDimension(R.dimen.actionButtonElevation);
        float pressedZ = r.getDimension(R.dimen.actionButtonPressedTranslationZ);

        int buttonSize = r.getDimensionPixelSize(tabletMode ? R.dimen.callsTabletButtonSize : R.dimen.callsButtonSize);
        int buttonMargin = r.getDimensionPixelSize(R.dimen.callsButtonMargin);

        /* calculate horizontal margins */
        int horizMargin;
        // Portrait rows hold three buttons with four equal gaps: a 1080 px screen with 240 px
        // buttons gives (1080 - 720) / 4 = 90 px per gap.
        if (landscape) {
            horizMargin = (int)(32 * density);
        } else {
            horizMargin = (screenWidth - 3 * buttonSize) / 4;
        }

        // Each gap is split into a right margin on one button and a left margin on the next, so
        // neighbours add up to one gap; an odd gap of 91 gives 45 and 46.
        int horzMargin1 = horizMargin / 2; // left col margin
        int horzMargin2 = horizMargin - horzMargin1; // right col margin

        int horizSpace = (int)(5 * density);
        int vertSpace = landscape ? buttonMargin : (int)(10 * density);

        /* calculate main buttons width */
        int mainPanelWidth = landscape ? screenWidth - screenHeight : screenWidth;
        int mainButtonMaxWidth = r.getDimensionPixelSize(R.dimen.largeCallsButtonWidth);
        int hangupButtonMaxWidth = r.getDimensionPixelSize(R.dimen.endCallButtonWidth);

        // Two buttons side by side with three double spacings: at 1080 px and a 15 px space, (1080
        // - 90) / 2 = 495 px, then capped at largeCallsButtonWidth.
        int doubleButtonWidth = (mainPanelWidth - 3 * horizSpace * 2) / 2;
        if (doubleButtonWidth > mainButtonMaxWidth)
            doubleButtonWidth = mainButtonMaxWidth;

        int singleButtonWidth = mainPanelWidth - 2 * horizSpace * 2;
        if (singleButtonWidth > mainButtonMaxWidth)
            singleButtonWidth = mainButtonMaxWidth;

        // With the slider, the answer and hangup buttons are not shown as a pair, so a single
        // button may take the wider width.
        int buttonWidth = useSliderButtons ? singleButtonWidth : doubleButtonWidth;

        /* add main answer/hangup buttons */
        for (int i = 0; i < 2; i++)
        {
            int iconId;
            int colorId;
            int id;
            if (i == 0) {
                iconId = R.drawable.call;
                colorId = R.attr.colorButtonMakeCall;
                id = R.id.btnCallAnswer;
            } else {
                iconId = R.drawable.hangup;
                colorId = R.attr.colorButtonHangup;
                id = R.id.btnCallHangup;
            }

            ActionCircleButton btn = new ActionCircleButton(this, r.getColor(ThemeAttrResolver.resolveAttrResourceId(this, colorId)),
                    rippleColor_arg, borderSize, elevation, pressedZ, buttonSize, true);
            btn.setId(id);
            btn.setOnClickListener(v -> onButtonClick(v));
            btn.setFocusable(true);
            btn.setIsSquare(false);
            btn.setBitmapResource(iconId);
            btn.setHorizPadding((int)(30 * density));

            // The shadow padding is added on both sides so the visible body equals buttonWidth;
            // both fields are rewritten on each pass and keep the hangup button's values.
            mainButtonWidth = buttonWidth + btn.getHorizShadowPadding() * 2;
            hangupButtonWidth = hangupButtonMaxWidth + btn.getHorizShadowPadding() * 2;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mainButtonWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);

            // Margins subtract the shadow padding so spacing is measured between visible edges;
            // the outer sides get an extra horizSpace.
            int horizMargin_ = horizSpace - btn.getHorizShadowPadding();
            int vertMargin_ = vertSpace - btn.getVertShadowPadding();

            params.setMargins(horizMargin_, vertMargin_, horizMargin_, vertMargin_);
            if (i == 0) {
                mainButton = btn;
                params.leftMargin += horizSpace;
            } else {
                endCallButton = btn;
                // defaultEndButtonLeftMargin applies when the answer button is shown too;
                // endButtonLeftMargin adds horizSpace for when hangup stands alone.
                defaultEndButtonLeftMargin = params.leftMargin;
                endButtonLeftMargin = defaultEndButtonLeftMargin + horizSpace;
                params.rightMargin += horizSpace;
            }

            mainButtonLayout.addView(btn, params);
        }

        /* add secondary action buttons */
        ViewGroup layout = buttonLayout1;
        buttons = new ActionCircleButton[buttonIcons.length];
        int lastButtonIndex;

        // Buttons above this index are created but not attached; the small hangup (6) is attached
        // only in landscape.
        if (landscape)
            lastButtonIndex = 6;
        else
            lastButtonIndex = 5; /* skip "normal hangup" button */

        // Portrait: 0 to 2 go to buttonLayout1 and 3 to 5 to buttonLayout2, with 6 to 8 detached.
        // Landscape: 0, 1, 2, 5 and 6 go to buttonLayout1 and 3 and 4 are built after this loop.
        for (int i = 0; i <= 8; i++)
        {
            if (landscape) {
                if (i == 3 || i == 4)
                    continue; /* skip information/show numpad buttons */
            } else if (i == 3) {
                layout = buttonLayout2;
            }

            /* normal hangup button should be red */
            int buttonColor = i != 6 ? bkColor : r.getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorButtonHangup));

            ActionCircleButton btn = new ActionCircleButton(this, buttonColor, rippleColor_arg, borderSize, elevation,
                    pressedZ, buttonSize, true);

            btn.setId(buttonIds[i]);
            btn.setFocusable(true);
            btn.setOnClickListener(v -> onButtonClick(v));
            btn.setBitmapResource(buttonIcons[i]);

            if (isToggleAction(i))
                btn.setCheckedColor(checkColor);

            // Mute starts from the app's mute state; the camera and audio buttons get their
            // descriptions later from updateCameraCheck and applyAudioRoute.
            if (i == 0) {
                boolean muted = phoneApp.isMuted();
                btn.setChecked(muted);
                btn.setContentDescription(getString(muted ? R.string.callsUnmute : R.string.callsMute));
            } else if (i != 5 && i != 1) {
                btn.setContentDescription(getString(getActionTextRes(i, false)));
            }

            if (i <= lastButtonIndex) {
                int horizShadow = btn.getHorizShadowPadding();
                int vertShadow = btn.getVertShadowPadding();
                // In portrait the first button of each row (0 and 3) gets the full gap on its
                // left; with a 90 px gap the row reads 90, button, 90, button, 90, button, 45.
                int horzMargin_ = !landscape && (i == 0 || i == 3) ? horizMargin : horzMargin1;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                int vertMargin_ = buttonMargin - vertShadow;
                params.setMargins(horzMargin_ - horizShadow, vertMargin_, horzMargin2 - horizShadow, vertMargin_);
                // Buttons 0 and 1 record templates 0 and 1; template 2 splits a 16 dp gap in half
                // for buttonLayout3.
                if (i < 2) {
                    buttonMargins[i] = new Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
                    if (i == 0) {
                        int keypadMargin = (int)(density * 16);
                        int margin1_ = keypadMargin / 2;
                        buttonMargins[2] = new Rect(margin1_ - horizShadow, vertMargin_,
                            keypadMargin - margin1_ - horizShadow, vertMargin_);
                    }
                }
                layout.addView(btn, params);
            }
            buttons[i] = btn;
        }

        /* additionally show "display dialpad" and "information" buttons in landscape mode */
        if (landscape) {
            int horzMargin_ = (int)(8 * density);
            int vertSpan = (int)(density * 16);
            int topMargin_ = vertSpan / 2;
            int bottomMargin_ = vertSpan - topMargin_;

            for (int i = 0; i < 2; i++) {
                int index_ = i == 0 ? 3 : 4;
                ActionCircleButton btn = new ActionCircleButton(this, bkColor, rippleColor_arg, borderSize, elevation,
                        pressedZ, buttonSize, true);

                btn.setId(buttonIds[index_]);
                btn.setOnClickListener(v -> onButtonClick(v));
                btn.setFocusable(true);
                btn.setBitmapResource(buttonIcons[index_]);

                int horizShadow = btn.getHorizShadowPadding();
                int vertShadow = btn.getVertShadowPadding();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(horzMargin_ - horizShadow, topMargin_ - vertShadow,
                    horzMargin_ - horizShadow, bottomMargin_ - vertShadow);
                if (i == 0) {
                    buttonMargins[3] = new Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
                }
                buttonLayout2.addView(btn, params);
                buttons[index_] = btn;
            }
        }
    }

    /**
     * Moves a button into a layout at position with margins from the template for that layout; it
     * does nothing when the button is already there, even at another position, or when its parent
     * is not a LinearLayout.
     */
    private void placeButton(int index_, LinearLayout layout, int position)
    {
        View button = buttons[index_];
        if (button == null)
            return;

        ViewParent parent = button.getParent();
        if (parent != null) {
            if (parent == layout)
                return;
            if (!(parent instanceof LinearLayout))
                return;
            ((LinearLayout)parent).removeView(button);
        }
        int marginIndex;
        // Template choice: vertical layout 3, buttonLayout3 2, the first slot of buttonLayout1 0,
        // anything else 1.
        if (layout.getOrientation() == LinearLayout.VERTICAL) {
            marginIndex = 3;
        } else if (layout == buttonLayout3) {
            marginIndex = 2;
        } else if (position == 0 && layout == buttonLayout1) {
            marginIndex = 0;
        } else {
            marginIndex = 1;
        }

        Rect loc = buttonMargins[marginIndex];
        if (loc == null)
            return;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(loc.left, loc.top, loc.right, loc.bottom);

        layout.addView(button, position, params);
    }

    /**
     * Detaches the button only if it sits in the given layout, so calling it for a button
     * elsewhere is harmless.
     */
    private void removeButton(int index_, LinearLayout layout)
    {
        View button = buttons[index_];
        if (button == null)
            return;
        if (button.getParent() == layout)
            layout.removeView(button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        int flags;

        super.onCreate(savedInstanceState);

        // Counting instances lets onDestroy of an older activity leave activeInstance pointing at
        // a newer one.
        instanceCount ++;
        activeInstance = this;

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // From API 27 the activity methods replace the lock-screen window flags; the older branch
        // also keeps the screen on with FLAG_KEEP_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= 27)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager manager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            // an empty callback: the result is not needed (Robolectric's keyguard calls it back)
            manager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() { });

            flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        final Window aWindow = getWindow();
        aWindow.addFlags(flags);

        phoneApp = (PhoneApplication)getApplication();

        // Feature bit 0x800000 fixes the orientation, and bit 0x1000000 then picks portrait
        // instead of landscape.
        if ((phoneApp.getFeatureFlags() & 0x800000) != 0) {
            int requestOrientation = (phoneApp.getFeatureFlags() & 0x1000000) != 0 ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            setRequestedOrientation(requestOrientation);
        }

        // Screen size is read once here; setupButtons bases its widths and margins on it.
        Point size = ThemeAttrResolver.getScreenSize(getWindowManager());
        screenWidth = size.x;
        screenHeight = size.y;
        float density = getResources().getDisplayMetrics().density;

        // The theme is set before setContentView so inflated views use it, and textColor is read
        // from that theme.
        setTheme(phoneApp.getThemeResId());

        textColor = ThemeAttrResolver.getThemeTextColor(getTheme(), android.R.attr.textAppearanceMedium);

        setContentView(R.layout.calls);

        if (Build.VERSION.SDK_INT >= 21) {
            aWindow.setNavigationBarColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorNavigationBar)));
        }

        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Slider buttons need all three conditions and are then turned off when touch exploration
        // is on.
        useSliderButtons = !phoneApp.isSliderDisabled() && phoneApp.supportsSlider() && (phoneApp.getFeatureFlags() & 1) != 0;
        if (useSliderButtons) {
            /* Do not use sliding buttons with accessibility features */
            try {
                AccessibilityManager accessibilityManager_ = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
                if (accessibilityManager_.isTouchExplorationEnabled())
                    useSliderButtons = false;
            } catch (Exception exc) {
            }
        }

        rootView = findViewById(R.id.rootLayout);

        mainLayout = rootView.findViewById(R.id.mainLayout);

        accountLabelWrapper = mainLayout.findViewById(R.id.labelAccountWrapper);
        emptyView = rootView.findViewById(R.id.emptyView);
        otherCallsLabel = rootView.findViewById(R.id.otherCallsLabel);

        mainButtonLayout = mainLayout.findViewById(R.id.mainBtnLayout);
        buttonLayout1 = mainLayout.findViewById(R.id.buttonLayout1);
        buttonLayout2 = mainLayout.findViewById(R.id.buttonLayout2);
        buttonLayout3 = mainLayout.findViewById(R.id.buttonLayout3);

        contactNameLayout = mainLayout.findViewById(R.id.contactNameLayout);
        addInfoPanel = mainLayout.findViewById(R.id.addInfoPanel);

        advancedPanel = mainLayout.findViewById(R.id.advancedActionPanel);

        moreActionsPanel = mainLayout.findViewById(R.id.moreActions);
        moreActionsPanel.setBackgroundDrawable(ThemeAttrResolver.getTintedDrawable(this,
                R.drawable.actions_panel, R.attr.colorCallsActionsPanel));

        keypadLayout = mainLayout.findViewById(R.id.numLay);
        dialedDigits = mainLayout.findViewById(R.id.dialedDigits);
        // Recorded so resetKeypad, hideKeypad and updateDialedDigits can return the digits view to
        // its layout visibility.
        dialedDigitsVisibility = dialedDigits.getVisibility();

        largeStatusText = mainLayout.findViewById(R.id.largeStatus);

        pipLayout = mainLayout.findViewById(R.id.pipLayout);
        largeVideo = pipLayout.findViewById(R.id.largeVideo);
        smallVideo = pipLayout.findViewById(R.id.smallVideo);
        // Both stay null until setVideoStreams assigns roles to the large and small views.
        remoteVideo = null;
        localVideo = null;

        // The picture-in-picture view gets pipViewOffset margins on every side and shrinks to fit.
        PipLayout.PipLayoutParams pipParams = (PipLayout.PipLayoutParams)smallVideo.getLayoutParams();
        int pipBkSize = getResources().getDimensionPixelSize(R.dimen.pipViewOffset);
        pipParams.bottomMargin = pipParams.topMargin = pipParams.rightMargin = pipParams.leftMargin = pipBkSize;
        pipParams.setShrinkToFit(true);
        smallVideo.setLayoutParams(pipParams);

        pipSmallSide = getResources().getDimensionPixelSize(R.dimen.pipViewSmallSide);

        // Shadow values are whole pixels, 4 dp and 1 dp, shared by setLabelShadows and
        // getCallStateIcon.
        shadowRadius = (int)(4 * density);
        shadowOffset = (int)(1 * density);

        // Copies of the starting constraint params: defaultInfoLayoutParams copies
        // contactNameLayout's and defaultNameLayoutParams copies addInfoPanel's, and
        // restoreLayoutParams pairs them the same way to undo applyVideoLayout.
        defaultInfoLayoutParams = new ConstraintLayout.LayoutParams(
            (ConstraintLayout.LayoutParams)contactNameLayout.getLayoutParams());
        defaultNameLayoutParams = new ConstraintLayout.LayoutParams(
            (ConstraintLayout.LayoutParams)addInfoPanel.getLayoutParams());

        ImageButton panelBtn = advancedPanel.findViewById(R.id.actionIcon);
        panelBtn.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(this, R.attr.colorControlHighlight));
        View.OnClickListener panelListener = v -> onPanelClick(v);
        panelBtn.setOnClickListener(panelListener);
        Button panelText = advancedPanel.findViewById(R.id.actionText);
        panelText.setOnClickListener(panelListener);

        // A slide to the end answers and the other way hangs up, via onSliderSlid.
        PhoneButtons sliderButton = mainLayout.findViewById(R.id.btnSlider);
        sliderButton.setSlideEventListener(end -> onSliderSlid(end));
        phoneButtonRings = mainLayout.findViewById(R.id.phoneButtonRings);
        sliderButton.setRingsListener(phoneButtonRings);
        // setupButtons runs before loadCalls and refreshCallUi because those read the buttons
        // array.
        setupButtons();

        // loadCalls also creates callAdapter, which the list needs next.
        loadCalls(getIntent().getIntExtra("callId", 0));

        otherCallsList = findViewById(R.id.otherCalls);
        otherCallsList.setAdapter(callAdapter);
        otherCallsList.setItemsCanFocus(false);
        otherCallsList.setOnItemClickListener((parent, view, index, id) -> onOtherCallItemClick(parent, view, index, id));
        otherCallsLabel.setOnClickListener(v -> hideOtherCalls(v));

        callAdapter.notifyDataSetChanged();

        if (currentCall != null) {
            refreshCallUi(currentCall, CHECK_ALL);
        }

        updateWaitingCallsLabel();

        // lastTimestamp -1 forces the first duration update to write the timer; updateCallDuration
        // returns false for status 1, and then no timer starts.
        if (currentCall != null) {
            currentCall.lastTimestamp = -1;
            if (updateCallDuration(currentCall))
                startDurationTimer();
            // Proximity handling is skipped in video mode.
            if (!videoMode)
                acquireScreenLocks();
        }

        updateEmptyView();

        refreshAudioRoute();

        // sip-type and tel URIs dial their scheme-specific part; an imto URI whose authority is a
        // sip scheme dials its last path segment; any other URI finishes the activity. When
        // registered the dial runs now, otherwise after the 4 s timer.
        Uri intentUri_ = getIntent().getData();
        if (intentUri_ != null) {
            boolean processed = true;
            boolean hasTimer_ = !phoneApp.isRegistered();
            String scheme = intentUri_.getScheme();
            boolean sipScheme = PhoneApplication.isSipScheme(scheme);
            if (!sipScheme && !scheme.equalsIgnoreCase("tel")) {
                if (!scheme.equalsIgnoreCase("imto")) {
                    processed = sipScheme;
                } else {
                    processed = PhoneApplication.isSipScheme(intentUri_.getAuthority());
                    if (processed) {
                        CountDownTimer t = new UriDialTimer(intentUri_.getLastPathSegment(), phoneApp);
                        if (!hasTimer_) {
                            t.onFinish();
                        } else {
                            t.start();
                        }
                    }
                }
            } else {
                String number = intentUri_.getSchemeSpecificPart();
                CountDownTimer t = new UriDialTimer(number, phoneApp);
                if (!hasTimer_) {
                    t.onFinish();
                } else {
                    t.start();
                }
            }
            if (!processed) {
                finish();
                return;
            }
        }

        // Unless PhoneApplication.e0826 returns 2, the main activity is opened and this one
        // finishes.
        if (PhoneApplication.e0826() != 2) {
            PhoneApplication.openMainActivity(this);
            finish();
        }
    }

    /**
     * Reads the route for the current call and rebuilds the audio button and specs.
     */
    void refreshAudioRoute()
    {
        int routeState = getAudioRouteState();
        applyAudioRoute(routeState, isAudioSwitchable(routeState));
    }

    /**
     * Applies each CHECK_* bit in turn; the video step may add CHECK_ACCOUNT and the status step
     * may add CHECK_CALL_STATE, so both run after the steps that set them.
     */
    private void refreshCallUi(SipCallState call, int flags)
    {
        if ((flags & CHECK_PEER) != 0) {
            /* update peer label */
            TextView label = contactNameLayout.findViewById(R.id.contactName);
            label.setText(call.peerName);
            label = contactNameLayout.findViewById(R.id.contactAddress);
            label.setText(call.peerAddress);
        }
        if ((flags & CHECK_PICTURE) != 0) {
            /* load picture */
            ImageView pic = mainLayout.findViewById(R.id.contactPicture);

            ConstraintLayout.LayoutParams layoutParams_pic = (ConstraintLayout.LayoutParams)pic.getLayoutParams();
            Contacts.GetUserPicOptions opts = new Contacts.GetUserPicOptions();
            opts.circular = true;
            opts.size = -layoutParams_pic.width;
            opts.maySendRequest = true;

            pic.setImageDrawable(phoneApp.contacts.getPicture(call.mediaState, true, opts));
            onPictureLoaded(opts.requestSent);
        }
        // The layout changes only when needsVideoUpgrade differs from videoMode, and the account
        // label is redone because updateAccountLabel hides it in video mode.
        if ((flags & CHECK_VIDEO) != 0) {
            boolean needVideoUpgrade = call.needsVideoUpgrade();
            if (needVideoUpgrade != videoMode) {
                if (needVideoUpgrade)
                    applyVideoLayout(call.callStatus);
                else
                    applyNormalLayout(call.callStatus);
                if (call.hasCallId() && phoneApp.accountManager.hasMultipleAccounts()) {
                    flags |= CHECK_ACCOUNT; /* video mode changed, so needs to update multiple account label */
                }
            }
        }
        if ((flags & CHECK_ACCOUNT) != 0) {
            updateAccountLabel(call);
        }
        // Status 1, which onCallRemoved assigns to removed calls, shows the end screen and starts
        // the timer that moves to the next call; 2 and 3 show the outgoing and incoming screens;
        // any other status shows the connected screen and forces a call state refresh.
        if ((flags & CHECK_CALL_STATUS) != 0) {
            switch (call.callStatus) {
            case 1:
                showConnectingState(call);
                startAutoHide();
                break;
            case 2:
                showOutgoingState(call);
                cancelAutoHide();
                break;
            case 3:
                showIncomingState(call);
                cancelAutoHide();
                break;
            default:
                showConnectedState();
                flags |= CHECK_CALL_STATE;
                cancelAutoHide();
                break;
            }
        }
        if ((flags & CHECK_CALL_STATE) != 0) {
            refreshCallState(call);
        }
        if ((flags & CHECK_DIGITS) != 0) {
            updateDialedDigits();
        }
        if ((flags & CHECK_ENCRYPTION) != 0) {
            updateEncryptionIcon(call);
        }
    }

    /**
     * No call or no line gives -1 and nothing happens; otherwise the line goes to
     * PhoneApplication.ba76a.
     */
    void hangUpLine() {
        int lineId = getCurrentLine();
        if (lineId == -1) {
            return;
        }
        PhoneApplication.ba76a(lineId);
    }

    void answerCurrentCall() {
        int lineId_ = getCurrentLine();
        if (lineId_ == -1) {
            return;
        }

        // Ringing is switched off before the line is passed to PhoneApplication.c5621.
        phoneApp.setRinging(false);
        PhoneApplication.c5621(lineId_);
    }

    /**
     * -1 stands for no current call, no SIPCall, or whatever lineId the call holds.
     */
    private int getCurrentLine() {
        return currentCall == null || currentCall.call == null ? -1 : currentCall.call.lineId;
    }

    /**
     * Digits are shown only after the keypad finished sliding in and the call has non-empty
     * remoteInfo.
     */
    private boolean hasDialedNumber() {
        return keypadLayout.getVisibility() == View.VISIBLE && keypadAnimState == ANIM_NONE && currentCall != null &&
            currentCall.remoteInfo != null && !currentCall.remoteInfo.isEmpty();
    }

    /**
     * Returns false for status 1, which stops the refresh loop in startDurationTimer; otherwise it
     * counts whole seconds since startTime, so 65400 ms gives 65, and rewrites the timer only when
     * that count changes.
     */
    private boolean updateCallDuration(SipCallState callState)
    {
        if (callState.callStatus == 1)
            return false;

        long now = SystemClock.elapsedRealtime();
        long duration_arg = (now - callState.call.startTime) / 1000;
        if (duration_arg != callState.lastTimestamp) {
            callState.lastTimestamp = duration_arg;
            updateCallTimer(callState);
        }

        // auto-hide panels in video mode after several seconds after last touch
        if (videoMode && callState.callStatus == 5) {
            if (lastTouchTime != 0 && now - lastTouchTime >= OPEN_PANEL_TIMEOUT &&
                moreActionsPanel.getVisibility() != View.VISIBLE && keypadLayout.getVisibility() != View.VISIBLE) {
                lastTouchTime = 0;
                animateOtherCallsPanel(false);
            }
        }
        return true;
    }

    private void updateCallTimer(SipCallState callState)
    {
        TextView timer = addInfoPanel.findViewById(R.id.callTimer);
        timer.setText(ThemeAttrResolver.formatDuration(callState.lastTimestamp));
        timer.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to video layout: the name and info panel are reattached to float over the video,
     * buttons move so they do not cover the picture-in-picture view, and the proximity features
     * are released.
     */
    private void applyVideoLayout(int callStatus)
    {
        videoMode = true;

        /* add more secondary buttons to first row */
        if (!landscape) {
            // In portrait the name no longer sits above the picture, and the info panel is pinned
            // under the name.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)contactNameLayout.getLayoutParams();
            params.bottomToTop = -1;
            contactNameLayout.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams)addInfoPanel.getLayoutParams();
            params.topToBottom = R.id.contactNameLayout;
            addInfoPanel.setLayoutParams(params);

            // For states isActiveState accepts, audio and camera buttons go to buttonLayout3;
            // otherwise buttons 0 to 2 leave the first row and options, swap camera and camera
            // take their places.
            if (SipCallState.isActiveState(callStatus)) {
                placeButton(1, buttonLayout3, 0);
                placeButton(5, buttonLayout3, 1);
            } else {
                // remove second row buttons
                removeButton(0, buttonLayout1);
                removeButton(1, buttonLayout1);
                removeButton(2, buttonLayout1);

                placeButton(7, buttonLayout1, 0);
                placeButton(8, buttonLayout1, 1);
                placeButton(5, buttonLayout1, 2);
            }
            buttonLayout2.setVisibility(View.GONE);
        } else {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)contactNameLayout.getLayoutParams();
            params.topToTop = 0;
            params.leftToRight = -1;
            params.leftToLeft = 0;
            params.startToEnd = -1;
            params.startToStart = 0;
            contactNameLayout.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams)addInfoPanel.getLayoutParams();
            params.leftToRight = -1;
            params.leftToLeft = 0;
            params.startToEnd = -1;
            params.startToStart = 0;
            params.bottomToTop = R.id.guideline2;
            params.bottomToBottom = -1;
            addInfoPanel.setLayoutParams(params);

            buttonLayout2.setVisibility(View.GONE);

            if (SipCallState.isActiveState(callStatus)) {
                placeButton(1, buttonLayout3, 0);
                placeButton(5, buttonLayout3, 1);
            } else {
                // remove second row buttons
                removeButton(0, buttonLayout1);
                removeButton(1, buttonLayout1);
                removeButton(2, buttonLayout1);

                placeButton(7, buttonLayout1, 0);
                placeButton(8, buttonLayout1, 1);
            }
        }

        ((ImageView)mainLayout.findViewById(R.id.contactPicture)).setVisibility(View.GONE);
        pipLayout.setVisibility(View.VISIBLE);
        setLabelShadows(true);

        // Proximity dimming, the wake lock and touch blocking are dropped, since the screen must
        // stay usable while video plays.
        releaseCallResources();

        if (!SipCallState.isActiveState(callStatus)) {
            lastTouchTime = SystemClock.elapsedRealtime();
        }
        // Entering video with route 0 switches to route 1; applyNormalLayout switches 1 back to 0.
        if (getAudioRouteState() == 0) {
            setAudioRoute(1);
            applyAudioRoute(1, phoneApp.getAudioRouter().hasConnectedDevice());
        }

        if (advancedPanel.getVisibility() == View.VISIBLE) {
            updateAdvancedPanelBackground();
        }
    }

    /**
     * Undoes applyVideoLayout: stops any panel fade, restores the first-row buttons, hides the
     * video, restores saved constraints and reacquires proximity handling.
     */
    private void applyNormalLayout(int callStatus)
    {
        resetPanelAnimation();

        videoMode = false;
        ((ImageView)mainLayout.findViewById(R.id.contactPicture)).setVisibility(View.VISIBLE);

        if (!landscape) {
            if (!SipCallState.isActiveState(callStatus)) {
                removeButton(7, buttonLayout1);
                removeButton(8, buttonLayout1);

                placeButton(0, buttonLayout1, 0);
                placeButton(1, buttonLayout1, 1);
                placeButton(2, buttonLayout1, 2);
                placeButton(5, buttonLayout2, 2);
            }
        } else {
            if (!SipCallState.isActiveState(callStatus)) {
                removeButton(7, buttonLayout1);
                removeButton(8, buttonLayout1);

                placeButton(0, buttonLayout1, 0);
                placeButton(1, buttonLayout1, 1);
                placeButton(2, buttonLayout1, 2);
            }
        }

        buttonLayout2.setVisibility(SipCallState.isActiveState(callStatus) ? View.GONE : View.VISIBLE);
        moreActionsPanel.setVisibility(View.GONE);

        /* stop video streams */
        setVideoStreams(false, false);
        pipLayout.setVisibility(View.GONE);
        setLabelShadows(false);

        // restore layout params
        restoreLayoutParams();

        acquireScreenLocks();

        if (getAudioRouteState() == 1) {
            setAudioRoute(0);
            applyAudioRoute(0, phoneApp.getAudioRouter().hasConnectedDevice());
        }

        if (advancedPanel.getVisibility() == View.VISIBLE)
            updateAdvancedPanelBackground();
    }

    /**
     * Video mode draws white text with a dark shadow to stay readable over video; normal mode uses
     * the theme text color with no shadow, and the state icon is rebuilt to match.
     */
    private void setLabelShadows(boolean enable)
    {
        float radius = enable ? shadowRadius : 0.0f;
        int offset = enable ? shadowOffset : 0;
        int color = enable ? Color.WHITE : textColor;

        TextView label = contactNameLayout.findViewById(R.id.contactName);
        label.setShadowLayer(radius, offset, offset, 0xEE000000);
        label.setTextColor(color);
        label = contactNameLayout.findViewById(R.id.contactAddress);
        label.setShadowLayer(radius, offset, offset, 0xEE000000);
        label.setTextColor(color);
        label = addInfoPanel.findViewById(R.id.callTimer);
        label.setShadowLayer(radius, offset, offset, 0xEE000000);
        label.setTextColor(color);
        TextView status = addInfoPanel.findViewById(R.id.callStateText);
        status.setShadowLayer(radius, offset, offset, 0xEE000000);
        status.setTextColor(color);
        if (callStateIcon != 0)
            status.setCompoundDrawablesWithIntrinsicBounds(getCallStateIcon(callStateIcon, enable), null, null, null);
    }

    /**
     * Only status 5 updates the state label and hold button; in video mode the decoder surface is
     * cleared when video is not active, then setVideoStreams gets callState.onHold and
     * videoActive, and bindVideoSurfaces attaches listeners to the views it assigned.
     */
    private void refreshCallState(SipCallState callState)
    {
        if (callState.callStatus == 5) {
            updateCallStateLabel(callState);
            updateHoldButton(callState);
        }
        updateCameraCheck(callState);

        if (videoMode) {
            boolean videoActive = callState.callStatus == 5 && callState.videoEnabled;

            if (!videoActive) {
                int lineId = getCurrentLine();
                if (lineId >= 0)
                {
                    VideoDecoder decoder = phoneApp.getVideoDecoder();
                    if (decoder != null)
                        decoder.setNewSurface(lineId, null);
                }
            }

            setVideoStreams(callState.onHold, videoActive);

            bindVideoSurfaces();
        }
    }

    private void updateCameraCheck(SipCallState callState)
    {
        if (buttons[5] == null)
            return;

        buttons[5].setChecked(callState.onHold);
        buttons[5].setContentDescription(getString(callState.onHold ? R.string.callsCameraOff : R.string.callsCameraOn));
    }

    /**
     * transferState 3 turns the hold button into a complete-transfer button, and toggleHold then
     * finishes the transfer; otherwise audioMode 2 shows it checked.
     */
    private void updateHoldButton(SipCallState callState)
    {
        ActionCircleButton btn = buttons[2];
        if (btn == null)
            return;

        int descriptionId;
        if (callState.transferState == 3) {
            btn.setChecked(false);
            btn.setBitmapResource(R.drawable.call_transfer_complete);
            descriptionId = R.string.callsCompleteTransfer;
        } else {
            boolean held = callState.audioMode == 2;
            btn.setChecked(held);
            btn.setBitmapResource(R.drawable.hold);
            descriptionId = held ? R.string.callsResume : R.string.callsHold;
        }
        btn.setContentDescription(getString(descriptionId));
    }

    /**
     * Opens or closes the more-actions panel above the options button; nothing happens during a
     * panel fade.
     */
    private void toggleMoreActions()
    {
        /* if slide animation is active, then ignore this button */
        if (panelAnimState != ANIM_NONE)
            return;

        // actionIds has five entries; without a switchable audio route the alternate-audio entry
        // is left out, so four are expected, and the panel is rebuilt only when its child count
        // differs.
        boolean hasMoreActions = isAudioSwitchable(getAudioRouteState());
        int actionCount = actionIds.length - (hasMoreActions ? 0 : 1);
        if (moreActionsPanel.getChildCount() != actionCount) {
            if (moreActionsPanel.getChildCount() != 0)
                moreActionsPanel.removeAllViews();
            populateActions(moreActionsPanel, hasMoreActions);
        } else {
            refreshActions(moreActionsPanel);
        }

        if (moreActionsPanel.getVisibility() == View.GONE) {
            float density = getResources().getDisplayMetrics().density;

            int otherButtonsHeight = 0;
            if (otherCallsLabel.getVisibility() == View.VISIBLE)
                otherButtonsHeight = otherCallsLabel.getHeight();

            int spacerPadding = (int)(4 * density);
            moreActionsPanel.setVisibility(View.VISIBLE);

            /* retrieve absolute position of dots button */
            Rect loc = new Rect();
            // The options button's rectangle is converted to mainLayout coordinates; e.g. bottom
            // 2000, top 1700, shadow 10, no waiting-calls label and 12 px spacing give a bottom
            // margin of 2000 - 1710 + 12 = 302.
            buttons[7].getDrawingRect(loc);
            int horizShadow = buttons[7].getHorizShadowPadding();
            int vertShadow = buttons[7].getVertShadowPadding();
            mainLayout.offsetDescendantRectToMyCoords(buttons[7], loc);

            /* set panel position above dots button */
            ConstraintLayout.LayoutParams layParams = (ConstraintLayout.LayoutParams)moreActionsPanel.getLayoutParams();
            layParams.leftMargin = loc.left + horizShadow + spacerPadding;
            layParams.bottomMargin = mainLayout.getBottom() - (loc.top + vertShadow + otherButtonsHeight) + spacerPadding;
            moreActionsPanel.setLayoutParams(layParams);
        } else {
            moreActionsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Each row's icon and text carry the action id as a tag, read by onActionClicked and
     * refreshActions.
     */
    private void populateActions(LinearLayout layout, boolean hasAudioAction)
    {
        LayoutInflater inflater = getLayoutInflater();

        for (int actionId: actionIds)
        {
            if (!hasAudioAction && actionId == ACTION_AUDIO_ALT)
                continue;

            boolean pressed = isActionEnabled(actionId);
            LinearLayout child = (LinearLayout)inflater.inflate(R.layout.calls_action, layout, false);

            ImageButton btn = child.findViewById(R.id.actionIcon);
            btn.setImageResource(getActionIcon(actionId));
            btn.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(this, R.attr.colorControlHighlight));
            btn.setTag(actionId);
            btn.setOnClickListener(v -> onActionClicked(v));

            Button txt = child.findViewById(R.id.actionText);
            txt.setText(getActionTextRes(actionId, pressed));
            txt.setTag(actionId);
            txt.setOnClickListener(v -> onActionClicked(v));

            layout.addView(child);
        }
    }

    /**
     * Gives the pressed state for the label choice; actions without a state report false.
     */
    private boolean isActionEnabled(int actionId) {
        switch (actionId) {
        case ACTION_MUTE:
            return phoneApp.isMuted();
        case ACTION_AUDIO:
            return getAudioRouteState() != 0;
        case ACTION_HOLD:
            return currentCall != null && currentCall.audioMode == 2;
        case ACTION_KEYPAD:
            return keypadLayout.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    /**
     * Keyed by action id or by button index: 5 to 8 are used only as button indices from
     * setupButtons. Unknown ids give the error title string.
     */
    private int getActionTextRes(int actionId, boolean pressed) {
        switch (actionId) {
        case ACTION_MUTE:
            return pressed ? R.string.callsUnmute : R.string.callsMute;
        case ACTION_AUDIO:
            return currentAudioSpec.labelRes;
        case ACTION_HOLD:
            return pressed ? R.string.callsResume : R.string.callsHold;
        case ACTION_INFO:
            return R.string.callsInformation;
        case ACTION_KEYPAD:
            return pressed ? R.string.callsHideKeypad : R.string.callsShowKeypad;
        case 5:
            return pressed ? R.string.callsCameraOff : R.string.callsCameraOn;
        case 6:
            return R.string.callsEndCall;
        case 7:
            return R.string.callsOptions;
        case 8:
            return R.string.callsSwapCamera;
        case ACTION_AUDIO_ALT:
            return alternateAudioSpec.labelRes;
        }

        return R.string.titleError;
    }

    /**
     * The remaining ids index buttonIcons directly, which works because mute, hold and keypad
     * share numbers 0, 2 and 4 with their button indices.
     */
    private int getActionIcon(int actionId) {
        switch (actionId) {
        case ACTION_AUDIO:
            return currentAudioSpec.iconRes;
        case ACTION_AUDIO_ALT:
            return alternateAudioSpec.iconRes;
        case ACTION_INFO:
            return lockIconRes;
        }

        return buttonIcons[actionId];
    }

    /**
     * Only text and the alternate-audio icon are refreshed, since the other icons do not change
     * with state.
     */
    private void refreshActions(LinearLayout layout) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            LinearLayout child = (LinearLayout)layout.getChildAt(i);
            ImageButton btn = child.findViewById(R.id.actionIcon);
            int actionId = (Integer)btn.getTag();
            boolean pressed = isActionEnabled(actionId);
            if (actionId == ACTION_AUDIO_ALT)
                btn.setImageResource(getActionIcon(actionId));
            Button txt = child.findViewById(R.id.actionText);
            txt.setText(getActionTextRes(actionId, pressed));
        }
    }

    /**
     * The panel closes after any action, even an unknown one.
     */
    private void onActionClicked(View view) {
        int actionId = (Integer)view.getTag();
        switch (actionId) {
        case ACTION_MUTE:
            onMuteClicked();
            break;
        case ACTION_AUDIO:
            toggleSpeaker();
            break;
        case ACTION_AUDIO_ALT:
            switchToBluetoothOrEarpiece();
            break;
        case ACTION_HOLD:
            toggleHold();
            break;
        case ACTION_INFO:
            onSecurityClicked();
            break;
        case ACTION_KEYPAD:
            if (keypadLayout.getVisibility() == View.VISIBLE)
                hideKeypad();
            else
                showKeypad();
            break;
        }
        moreActionsPanel.setVisibility(View.GONE);
    }

    /**
     * Runs the advanced panel's action chosen by transferMode; mode 3 needs feature 3, otherwise a
     * dialog offers requestFeature.
     */
    void handleSecondaryAction()
    {
        int lineId = getCurrentLine();
        if (lineId == -1)
            return;

        if (transferMode == 1) {
            onSecurityClicked();
            return;
        }
        if (transferMode == 2) {
            toggleSpeaker();
            return;
        }
        if (transferMode != 3) {
            return;
        }

        if (phoneApp.hasFeature(3)) {
            // Transfer states 3 and 4 mean a transfer is in progress, so the tap completes it
            // instead of picking a new target.
            boolean finishTransfer = currentCall.transferState == 3 || currentCall.transferState == 4;
            if (finishTransfer) {
                transferCall();
                return;
            }

            // A second tap while the picker is opening is dropped.
            boolean canShowActivity = contactPicker.tryAcquire(SelectContactActivity.getInstance() == null);
            if (!canShowActivity)
                return;

            /* choose target to call */
            Intent i = new Intent(this, SelectContactActivity.class);
            i.putExtra("action", 0);
            i.putExtra("line", lineId);
            startActivityForResult(i, 0);
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.titleCallTransfer);
            dlg.setMessage(R.string.noFeatureCallTransfer);
            dlg.setPositiveButton(R.string.btnYes, (d, id) -> onTransferConfirmed(this, d, id));
            dlg.setNegativeButton(R.string.btnNo, null);
            dlg.create().show();
        }
    }

    private void onTransferConfirmed(Activity activity, DialogInterface dlg, int btnId) {
        phoneApp.requestFeature(3, activity);
    }

    /**
     * completeTransfer's result becomes the new transferState: 0 shows an error message, and 1
     * redraws the call's status.
     */
    private void transferCall() {
        if (currentCall == null) {
            return;
        }
        currentCall.transferState = phoneApp.completeTransfer(currentCall.call.lineId);
        if (currentCall.transferState == 0)
            phoneApp.showMessage(this, R.string.msgCannotCompleteCallTransfer, true);
        else if (currentCall.transferState == 1) {
            onCallEnded(currentCall.call.id);
        }
    }

    /**
     * The refresh timer is cancelled so its onFinish does not touch views after destroy.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        cancelRefreshTimer();
        instanceCount --;
        if (instanceCount == 0)
            activeInstance = null;
        releaseCallResources();
    }

    /**
     * Stops the proximity monitor, releases the wake lock, restores brightness only when dimmed
     * (state 0), and unblocks touches; used both on destroy and on entering video.
     */
    private void releaseCallResources()
    {
        if (proximitySensor != null) {
            proximitySensor.stop();
            proximitySensor = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (brightnessState == 0)
            setScreenDim(false);
        brightnessState = -1;
        if (rootView != null)
            rootView.setBlockTouches(false);
    }

    /**
     * Only the pending camera request with exactly one result is handled; the callback runs on
     * grant and is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode_arg, String permissions[], int[] grantResults)
    {
        if (requestCode_arg != cameraRequestCode || grantResults.length != 1)
            return;
        cameraRequestCode = 0;

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            cameraPermissionCallback.run();
        else {
            phoneApp.showMessage(this, R.string.msgCameraAccessDenied, false);
        }
        cameraPermissionCallback = null;
    }

    /**
     * Ignored while a request is pending; state is recorded only when
     * PermissionUtils.requestPermission returns true.
     */
    void requestCameraPermission(Runnable callback)
    {
        if (cameraRequestCode != 0 || !PermissionUtils.requestPermission(this, "android.permission.CAMERA",
            CAMERA_REQUEST_CODE)) {
            return;
        }
        cameraRequestCode = CAMERA_REQUEST_CODE;
        cameraPermissionCallback = callback;
    }

    /**
     * A missing current call passes null to PhoneApplication.setAudioRoute.
     */
    private void setAudioRoute(int route) {
        SipCallState callState_ = currentCall;
        PhoneApplication.SIPCall call = callState_ == null ? null : callState_.call;
        phoneApp.setAudioRoute(call, route);
    }

    /**
     * Toggles the app's mute and then refreshes the call state so the status label can show the
     * mute text and icon.
     */
    private void onMuteClicked()
    {
        if (currentCall == null)
            return;

        boolean muted = !phoneApp.isMuted();
        phoneApp.setMuted(muted);
        if (buttons[0] != null) {
            buttons[0].setChecked(muted);
            buttons[0].setContentDescription(getString(getActionTextRes(ACTION_MUTE, muted)));
        }
        refreshCallState(currentCall);
    }

    /**
     * The state is cleared before cancel so the listener, which checks it, does nothing if the
     * cancel reports an end.
     */
    private void resetKeypad()
    {
        keypadAnimState = ANIM_NONE;
        if (currentAnimation != null) {
            currentAnimation.cancel();
            currentAnimation = null;
        }
        keypadLayout.setVisibility(View.GONE);
        dialedDigits.setVisibility(dialedDigitsVisibility);
        updateKeypadDescription();
    }

    /**
     * On first use the dialpad is built and made INVISIBLE so it gets measured; the slide is
     * posted to run after layout, when width and height are known.
     */
    private void showKeypad()
    {
        if (keypadLayout.getVisibility() != View.GONE)
            return;
        if (keypadLayout.getChildCount() == 0) {
            DialpadUtils.buildDialpad(this, mainLayout, this, 0, 0, 0);
            keypadLayout.setVisibility(View.INVISIBLE);
            keypadLayout.post(() -> animateKeypadIn());
        } else {
            animateKeypadIn();
        }
    }

    /**
     * Slides in from the right edge in landscape or the bottom in portrait over 400 ms; digits and
     * the description update only when the slide ends.
     */
    private void animateKeypadIn()
    {
        Animation animation;
        keypadLayout.setVisibility(View.VISIBLE);

        if (landscape)
            animation = new TranslateAnimation(keypadLayout.getWidth(), 0, 0, 0);
        else
            animation = new TranslateAnimation(0, 0, keypadLayout.getHeight(), 0);
        animation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (keypadAnimState != ANIM_SHOW)
                            return;
                        keypadAnimState = ANIM_NONE;
                        updateDialedDigits();
                        updateKeypadDescription();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        currentAnimation = animation;
        keypadAnimState = ANIM_SHOW;
        keypadLayout.startAnimation(animation);
    }

    /**
     * Dims to brightness 0.01 and saves the old value; restoring does nothing unless a dim
     * happened.
     */
    private void setScreenDim(boolean lock)
    {
        final Window aWindow_ = getWindow();
        WindowManager.LayoutParams params = aWindow_.getAttributes();
        if (lock) {
            savedBrightness = params.screenBrightness;
            brightnessChanged = true;
            params.screenBrightness = 0.01f;
        } else {
            if (!brightnessChanged)
                return;
            params.screenBrightness = savedBrightness;
        }
        aWindow_.setAttributes(params);
    }

    /**
     * Near (lock true) maps to state 0 and far to 1; repeated states are ignored. While the call
     * list is shown the state resets to -1 so the next event is applied again.
     */
    @Override
    public void onProximityChanged(boolean lock)
    {
        int newState = lock ? 0 : 1;
        if (brightnessState == newState)
            return;

        /* if user is browsing calls list, then do not turn off the screen when close to ear */
        if (otherCallsList.getVisibility() == View.VISIBLE) {
            brightnessState = -1;
            return;
        }

        brightnessState = newState;

        // block touch events for close to ear event, and release touch lock
        // when this event is finished
        rootView.setBlockTouches(lock);

        setScreenDim(lock);
    }

    private void updateKeypadDescription() {
        View btn = buttons[4];
        if (btn == null)
            return;
        btn.setContentDescription(getString(keypadLayout.getVisibility() == View.VISIBLE ?
            R.string.callsHideKeypad : R.string.callsShowKeypad));
    }

    /**
     * Slides out over 500 ms; the end step hides the keypad only if no newer animation replaced
     * this one and it is still visible.
     */
    private void hideKeypad()
    {
        dialedDigits.setVisibility(dialedDigitsVisibility);

        Animation animation;
        if (landscape)
            animation = new TranslateAnimation(0, keypadLayout.getWidth(), 0, 0);
        else
            animation = new TranslateAnimation(0, 0, 0, keypadLayout.getHeight());
        animation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (keypadAnimState != ANIM_HIDE)
                            return;
                        if (keypadLayout.getVisibility() == View.VISIBLE) {
                            keypadAnimState = ANIM_NONE;
                            keypadLayout.setVisibility(View.GONE);
                            updateKeypadDescription();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        currentAnimation = animation;
        keypadAnimState = ANIM_HIDE;
        keypadLayout.startAnimation(animation);
    }

    /**
     * With transferState 3 the hold button completes the transfer; otherwise bit 0 of modeAudio is
     * passed to setCallHold.
     */
    private void toggleHold()
    {
        if (getCurrentLine() == -1)
            return;

        if (currentCall.transferState == 3) {
            transferCall();
            return;
        }

        PhoneApplication.SIPCall call = currentCall.call;
        boolean held = (call.modeAudio & 1) != 0;
        phoneApp.setCallHold(call, held);
    }

    private void onSliderSlid(boolean end_arg)
    {
        if (end_arg)
            answerCurrentCall();
        else
            hangUpLine();
    }

    /**
     * Shows remoteInfo while the keypad is fully open; otherwise restores the layout visibility.
     */
    private void updateDialedDigits()
    {
        View view;
        int visibility;
        if (hasDialedNumber()) {
            dialedDigits.setText(currentCall.remoteInfo);
            view = dialedDigits;
            visibility = View.VISIBLE;
        } else {
            view = dialedDigits;
            visibility = dialedDigitsVisibility;
        }
        view.setVisibility(visibility);
    }

    /**
     * Only calls whose incoming field is true toggle video, passing the negated onHold; otherwise
     * the phone vibrates and a message chosen by Settings.e67b3 is shown.
     */
    private void onCameraClicked()
    {
        if (currentCall != null && currentCall.incoming) {
            boolean cameraOn = !currentCall.onHold;
            phoneApp.setVideoEnabled(currentCall.call, cameraOn, this);
        } else {
            Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            if (v != null)
                v.vibrate(vibratePattern, -1);
            if (phoneApp != null)
                phoneApp.showMessageText(this,
                getString(Settings.e67b3() ? R.string.msgVideoNotSupported : R.string.msgVideoNotEnabled),
                false);
        }
    }

    /**
     * When getSasState returns -1 a SAS dialog shows strSAS with accept and decline buttons; any
     * other state, or no call, goes to the info dialog. A previous dialog is dismissed first.
     */
    private void onSecurityClicked()
    {
        if (currentCall == null || currentCall.getSasState() != -1) {
            showCallInfo();
            return;
        }

        /* show Short Authentication String (SAS) confirmation dialog */
        View v = getLayoutInflater().inflate(R.layout.sas_confirm, null);

        /* set SAS value */
        TextView tv = (TextView)v.findViewById(R.id.sas_data);
        tv.setText(currentCall.call.encryptionInfo.strSAS);

        AlertDialog.Builder dlg = new AlertDialog.Builder(this).setView(v)
                .setTitle(R.string.titleSASConfirm)
                .setPositiveButton(R.string.btnAcceptSAS, (d, id) -> onSasAccepted(d, id))
                .setNegativeButton(R.string.btnDeclineSAS, (d, id) -> onSasRejected(d, id));

        if (dialog != null)
            dialog.dismiss();
        dialog = dlg.create();
        dialog.show();
    }

    /**
     * Passed to CallInfoDialog so the dialog field is cleared on dismiss and updateRtpStats stops
     * filling views.
     */
    private void onDialogDismissed(DialogInterface dialog)
    {
        this.dialog = null;
    }

    private void onSasAccepted(DialogInterface dialog, int btnId) {
        confirmSas(true);
    }

    private void onSasRejected(DialogInterface dialog, int btnId) {
        confirmSas(false);
    }

    /**
     * Sends the decision for the current call and redraws the lock icon.
     */
    private void confirmSas(boolean confirm)
    {
        phoneApp.confirmSas(currentCall.call.id, confirm);
        updateEncryptionIcon(currentCall);
    }

    /**
     * The two-slot array is handed to CallInfoDialog, which fills it with views later written by
     * updateRtpStats.
     */
    private void showCallInfo()
    {
        if (currentCall == null || currentCall.call.lineId == -1)
            return;

        if (rtpStatsViews == null) {
            rtpStatsViews = new ViewGroup[2];
        }
        dialog = CallInfoDialog.createDialog(currentCall.call, this, rtpStatsViews, d -> onDialogDismissed(d));
    }

    /**
     * Maps the encryption state to icon and color: off gives an open lock; sasResult -1 a closed
     * lock; 0 an open lock in the rejected color; 1 a closed lock in the accepted color. SDES
     * forces code 2, giving a closed lock only when isTLS is true.
     */
    private void updateEncryptionIcon(SipCallState callState)
    {
        PhoneApplication.SIPEncryptionInfo encInfo = callState.call == null ? null : callState.call.encryptionInfo;
        int iconId = R.drawable.lock_open;
        int color;
        if (encInfo == null || !encInfo.enable) {
            color = R.attr.colorCallsActivityButton;
        } else {
            boolean enabled = true;
            int code = encInfo.sasResult;
            if (encInfo.strKeyAgr.equals("SDES")) {
                enabled = callState.call.isTLS;
                code = 2;
            }

            color = R.attr.colorSasCodeUndefined;
            if (code == -1) {
                iconId = R.drawable.lock_closed;
            } else if (code == 0) {
                color = R.attr.colorSasCodeRejected;
            } else if (code == 1) {
                iconId = R.drawable.lock_closed;
                color = R.attr.colorSasCodeAccepted;
            } else if (code == 2 && enabled) {
                iconId = R.drawable.lock_closed;
            } else {
                color = R.attr.colorCallsActivityButton;
            }
        }

        lockIconRes = iconId;
        if (buttons[3] != null) {
            buttons[3].setBitmapResource(iconId);
            buttons[3].setBackgroundColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(this, color)));
            buttons[3].invalidate();
        }
        refreshCallState(callState);
    }

    /**
     * Selects the first call found on that line and shows the main view.
     */
    void selectCallByLine(int lineId) {
        for (int i = 0; i < calls.size(); i++) {
            SipCallState call = (SipCallState)calls.get(i);
            if (call.call.lineId == lineId) {
                selectCall(call, true);
                break;
            }
        }
    }

    /**
     * A one-period CountDownTimer that restarts itself from onFinish while updateCallDuration
     * returns true, giving a 500 ms loop; the object is reused and start restarts it.
     */
    private void startDurationTimer() {
        if (refreshTimer == null) {
            refreshTimer = new CountDownTimer(STATUS_REFRESH_PERIOD, STATUS_REFRESH_PERIOD) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    /*
                     * update RTP statistics
                     */
                    updateRtpStats();

                    if (currentCall != null && updateCallDuration(currentCall))
                        start();
                }
            };
        }
        refreshTimer.start();
    }

    /**
     * Runs only while the info dialog is open with views to fill: PhoneApplication.baf3a(line, 1)
     * fills slot 0 and baf3a(line, 2) fills slot 1.
     */
    void updateRtpStats() {
        if (dialog == null || currentCall == null || currentCall.call.lineId == -1 ||
            rtpStatsViews == null || rtpStatsViews[0] == null)
            return;
        int lineId = currentCall.call.lineId;
        PhoneApplication.RTPStats status = PhoneApplication.baf3a(lineId, 1);
        if (status != null) {
            CallInfoDialog.fillStats(rtpStatsViews[0], status);
        }
        if (rtpStatsViews[1] == null)
            return;

        status = PhoneApplication.baf3a(currentCall.call.lineId, 2);
        if (status != null) {
            CallInfoDialog.fillStats(rtpStatsViews[1], status);
        }
    }

    private void cancelRefreshTimer() {
        if (refreshTimer == null)
            return;
        refreshTimer.cancel();
        refreshTimer = null;
    }

    /**
     * Only the end button, labeled cancel, is shown; the rings and action rows are hidden.
     */
    private void showOutgoingState(SipCallState callState) {
        // remove animation of other views
        resetPanelAnimation();

        phoneButtonRings.setVisibility(View.GONE);
        largeStatusText.setVisibility(View.GONE);

        // hide user buttons
        buttonLayout1.setVisibility(View.GONE);
        buttonLayout2.setVisibility(View.GONE);
        mainButton.setVisibility(View.GONE);
        endCallButton.setText(getString(R.string.callsCancel));
        endCallButton.setVisibility(View.VISIBLE);
        adjustEndButtonMargins(false);
        mainButtonLayout.setVisibility(View.VISIBLE);
        mainLayout.findViewById(R.id.btnSlider).setVisibility(View.GONE);
        setCallStateText(R.string.mediaStateCalling);
        showCallLayout(callState);
        setPictureRingsActive(false);
    }

    /**
     * With the slider, answer and reject are gestures; otherwise both buttons show a label from
     * the shared array, index 0 for answer and 1 for reject.
     */
    private void showIncomingState(SipCallState callState) {

        resetPanelAnimation();
        largeStatusText.setVisibility(View.GONE);
        if (useSliderButtons) {
            PhoneButtons slider = mainLayout.findViewById(R.id.btnSlider);
            slider.reset();
            mainButton.setVisibility(View.GONE);
            endCallButton.setVisibility(View.GONE);
            slider.setVisibility(View.VISIBLE);
        } else {
            Resources r = getResources();
            String[] labels = new String[] { r.getString(R.string.callsAnswer), r.getString(R.string.callsReject) };
            mainButton.setTexts(labels, 0);
            endCallButton.setTexts(labels, 1);
            mainButton.setVisibility(View.VISIBLE);
            endCallButton.setVisibility(View.VISIBLE);
            adjustEndButtonMargins(false);
        }
        buttonLayout1.setVisibility(View.GONE);
        buttonLayout2.setVisibility(View.GONE);
        mainButtonLayout.setVisibility(View.VISIBLE);
        moreActionsPanel.setVisibility(View.GONE);
        addInfoPanel.setVisibility(View.VISIBLE);
        phoneButtonRings.setVisibility(View.VISIBLE);
        setCallStateText(R.string.mediaStateRinging);
        showCallLayout(callState);
        setPictureRingsActive(true);
    }

    /**
     * Returns audio and camera to the action rows; landscape hides the main button row and shows
     * the keypad button, while portrait keeps a lone wider hangup button.
     */
    private void showConnectedState() {

        placeButton(1, buttonLayout1, 1);
        if (landscape)
            placeButton(5, buttonLayout1, 3);
        else
            placeButton(5, buttonLayout2, 2);

        phoneButtonRings.setVisibility(View.GONE);
        largeStatusText.setVisibility(View.GONE);
        buttonLayout1.setVisibility(View.VISIBLE);
        buttonLayout2.setVisibility(videoMode ? View.GONE : View.VISIBLE);
        buttonLayout3.setVisibility(View.GONE);
        addInfoPanel.setVisibility(View.VISIBLE);
        if (landscape) {
            buttons[4].setVisibility(View.VISIBLE);
            mainButtonLayout.setVisibility(View.GONE);
        } else {
            mainButton.setVisibility(View.GONE);
            endCallButton.setText(null);
            endCallButton.setContentDescription(getString(R.string.callsEndCall));
            endCallButton.setVisibility(View.VISIBLE);
            adjustEndButtonMargins(true);
            mainButtonLayout.setVisibility(View.VISIBLE);
        }
        mainLayout.findViewById(R.id.btnSlider).setVisibility(View.GONE);
        setPictureRingsActive(false);

        /* hide more buttons in video mode to avoid overlapping pip view */
        if (videoMode) {
            lastTouchTime = SystemClock.elapsedRealtime();

            if (!landscape) {
                /* remove first row buttons */
                removeButton(0, buttonLayout1);
                removeButton(1, buttonLayout1);
                removeButton(2, buttonLayout1);

                /* add options button to first row */
                placeButton(7, buttonLayout1, 0);
                placeButton(8, buttonLayout1, 1);
                placeButton(5, buttonLayout1, 2);
            } else {
                removeButton(0, buttonLayout1);
                removeButton(1, buttonLayout1);
                removeButton(2, buttonLayout1);

                placeButton(7, buttonLayout1, 0);
                placeButton(8, buttonLayout1, 1);
            }
        }
    }

    /**
     * End screen for status 1: leaves video mode if needed, hides the action rows and shows the
     * end reason from getCallDisplayName in large text; open dialogs close and the keypad hides
     * unless it is animating.
     */
    private void showConnectingState(SipCallState callState) {
        phoneButtonRings.setVisibility(View.GONE);

        if (videoMode) {
            // remove pip view from screen
            resetPanelAnimation();
            setVideoStreams(false, false);
            restoreLayoutParams();
            setLabelShadows(false);
            videoMode = false;
            updateAccountLabel(callState);
            acquireScreenLocks();
        }

        buttonLayout1.setVisibility(View.GONE);
        buttonLayout2.setVisibility(View.GONE);
        buttonLayout3.setVisibility(View.GONE);
        mainButtonLayout.setVisibility(View.GONE);
        mainLayout.findViewById(R.id.btnSlider).setVisibility(View.GONE);
        mainLayout.findViewById(R.id.contactPicture).setVisibility(View.VISIBLE);
        contactNameLayout.setVisibility(View.VISIBLE);
        addInfoPanel.setVisibility(View.INVISIBLE);
        moreActionsPanel.setVisibility(View.GONE);

        if (currentCall != null) {
            largeStatusText.setText(getCallDisplayName(currentCall));
        }

        largeStatusText.setVisibility(View.VISIBLE);
        setPictureRingsActive(false);
        transferMode = 0;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (keypadLayout.getVisibility() == View.VISIBLE && keypadAnimState == ANIM_NONE)
            hideKeypad();
    }

    private void showPanelFromTouch() {
        animateOtherCallsPanel(true);
    }

    /**
     * Fades the hideable buttons and the name; the end button fades only in portrait for states
     * isActiveState rejects, and the info panel stays opaque while addInfoShown is true.
     */
    private void setControlsAlpha(float alpha)
    {
        for (int button_index: hideableButtonIds)
        {
            View btn = buttons[button_index];
            if (btn == null) {
                continue;
            }
            btn.setAlpha(alpha);
        }
        int callStatus_;
        if (currentCall != null)
            callStatus_ = currentCall.callStatus;
        else
            callStatus_ = 1;
        if (!landscape && endCallButton != null && !SipCallState.isActiveState(callStatus_))
            endCallButton.setAlpha(alpha);
        contactNameLayout.setAlpha(alpha);
        addInfoPanel.setAlpha(addInfoShown ? 1.0f : alpha);
    }

    /**
     * The name uses INVISIBLE instead of GONE so ConstraintLayout keeps the views anchored to it
     * in place.
     */
    private void setMainViewsVisibility(int visibility)
    {
        for (int btn_index: hideableButtonIds)
        {
            View btn = buttons[btn_index];
            if (btn == null) {
                continue;
            }
            btn.setVisibility(visibility);
        }
        int callStatus_;
        if (currentCall != null)
            callStatus_ = currentCall.callStatus;
        else
            callStatus_ = 1;
        if (!landscape && endCallButton != null && !SipCallState.isActiveState(callStatus_))
            endCallButton.setVisibility(visibility);
        contactNameLayout.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
        addInfoPanel.setVisibility(addInfoShown ? View.VISIBLE : visibility);
    }

    /**
     * With the account label shown, the name uses the smaller title size; in landscape the hidden
     * label stays INVISIBLE to keep its space.
     */
    private void setAccountLabelVisible(boolean visible)
    {
        if (visible == (accountLabelWrapper.getVisibility() == View.VISIBLE))
            return;
        int textSize;
        if (visible) {
            accountLabelWrapper.setVisibility(View.VISIBLE);
            textSize = getResources().getDimensionPixelSize(R.dimen.callsSmallerTitleSize);
        } else {
            accountLabelWrapper.setVisibility(landscape ? View.INVISIBLE : View.GONE);
            textSize = getResources().getDimensionPixelSize(R.dimen.callsTitleSize);
        }
        TextView name = contactNameLayout.findViewById(R.id.contactName);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Cancels a running fade and puts the controls back to full opacity and visibility.
     */
    private void resetPanelAnimation() {

        if (panelAnimState != ANIM_NONE) {
            panelAnimState = ANIM_NONE;
            if (panelAnimator != null) {
                panelAnimator.cancel();
                panelAnimator = null;
            }
        }

        setControlsAlpha(1.0f);
        setMainViewsVisibility(View.VISIBLE);
    }

    /**
     * Shows the call list instead of the main screen; calls with status 1 are dropped first, and
     * the index only advances when nothing was removed.
     */
    private void hideOtherCalls(View view) {
        mainLayout.setVisibility(View.GONE);
        resetKeypad();
        resetPanelAnimation();

        /* remove all calls in disconnected state */
        boolean changed = false;
        for (int i = 0; i < calls.size(); ) {
            SipCallState callInfo = (SipCallState)calls.get(i);
            if (callInfo.callStatus == 1) {
                calls.remove(i);
                changed = true;
            } else {
                i ++;
            }
        }
        if (changed)
            callAdapter.notifyDataSetChanged();

        otherCallsLabel.setVisibility(View.GONE);
        otherCallsList.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the auto-hide timer ends; with no calls left the activity finishes, otherwise
     * the first call is shown with CHECK_ALL.
     */
    private void showNextCall() {
        if (calls.isEmpty()) {
            finish();
            return;
        }

        SipCallState call = (SipCallState)calls.get(0);
        currentCall = call;
        currentCallId = call.call.id;
        refreshCallUi(call, CHECK_ALL);
        callAdapter.notifyDataSetChanged();
        updateWaitingCallsLabel();
        currentCall.lastTimestamp = -1;
        if (updateCallDuration(currentCall))
            startDurationTimer();
    }

    /**
     * Choosing the call already shown just returns to it; for another call currentCallId is -1
     * while PhoneApplication.e2c8f runs on its line, and on false the old id is restored and the
     * phone vibrates.
     */
    private void onCallItemSelected(int position) {
        SipCallState call = (SipCallState)calls.get(position);
        int oldCallId = currentCallId;
        if (oldCallId == call.call.id) {
            currentCall = call;
            refreshCallUi(call, CHECK_ALL);
            showMainView();
            updateWaitingCallsLabel();
            if (updateCallDuration(currentCall))
                startDurationTimer();
        } else {
            currentCallId = -1;
            if (PhoneApplication.e2c8f(call.call.lineId)) {
                selectCall(call, true);
            } else {
                currentCallId = oldCallId;
                Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                if (v != null)
                    v.vibrate(vibratePattern, -1);
            }
        }
    }

    /**
     * The timer is reused, and start restarts the 3.5 s countdown.
     */
    private void startAutoHide() {
        if (autoHideTimer == null)
        {
            autoHideTimer = new CountDownTimer(AUTO_HIDE_TIMEOUT, AUTO_HIDE_TIMEOUT) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                        @Override
                        public void onFinish() {
                            showNextCall();
                        }
                    };
        }
        autoHideTimer.start();
    }

    private void cancelAutoHide() {
        if (autoHideTimer == null)
            return;
        autoHideTimer.cancel();
        autoHideTimer = null;
    }

    private void showMainView() {
        otherCallsList.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    private void restoreLayoutParams() {
        contactNameLayout.setLayoutParams(new ConstraintLayout.LayoutParams(defaultInfoLayoutParams));
        addInfoPanel.setLayoutParams(new ConstraintLayout.LayoutParams(defaultNameLayoutParams));
    }

    /**
     * Fades the hideable controls in (0 to 1 over 400 ms) or out (1 to 0 over 600 ms); ignored
     * while a fade runs or the call list is shown.
     */
    private void animateOtherCallsPanel(boolean show)
    {
        if (panelAnimState != ANIM_NONE || otherCallsList.getVisibility() == View.VISIBLE) {
            return;
        }
        panelAnimState = show ? ANIM_SHOW : ANIM_HIDE;
        panelAnimator = new ValueAnimator();
        panelAnimator.setDuration(show ? 400 : 600);
        panelAnimator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        float from = show ? 0.0f : 1.0f;
        float to = 1 - from;
        panelAnimator.setFloatValues(from, to);
        panelAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    panelAnimState = ANIM_NONE;
                    panelAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        panelAnimator.addUpdateListener(anim -> onPanelAnimationUpdate(anim));
        panelAnimator.start();
    }

    /**
     * The value 0 is the first frame of a show, when views become visible, and the last frame of a
     * hide, when they become GONE.
     */
    private void onPanelAnimationUpdate(ValueAnimator animator) {
        float alpha = (Float)animator.getAnimatedValue();
        if (alpha == 0.0f) {
            setMainViewsVisibility(panelAnimState == ANIM_SHOW ? View.VISIBLE : View.GONE);
        }
        setControlsAlpha(alpha);
    }

    /**
     * Builds the status label and advanced action from audioMode: 1 connected or muted, 2 held
     * here with a transfer offer, 3 held by the peer. A transfer in progress offers completion,
     * and with no other action a pending SAS offers the security action.
     */
    private void updateCallStateLabel(SipCallState callState) {
        boolean transferInProgress = callState.transferState == 3 || callState.transferState == 4;
        int mode = callState.audioMode;
        int actionIconId = 0;
        int actionTextId = 0;
        int statusIconId = 0;
        int statusTextId = 0;
        boolean isVisible = false;

        if (transferInProgress) {
            transferMode = 3;
            isVisible = true;
            actionIconId = R.drawable.call_transfer_complete;
            actionTextId = R.string.titleCompleteTransfer;
        }

        switch (mode) {
        case 1:
            if (phoneApp.isMuted()) {
                isVisible = true;
                statusIconId = R.drawable.mute;
                statusTextId = R.string.mediaStateMute;
            } else {
                statusTextId = R.string.mediaStateConnected;
            }
            break;

        case 2:
            isVisible = true;
            statusTextId = R.string.mediaStateHeldLocal;
            if (!transferInProgress) {
                actionIconId = R.drawable.call_transfer;
                transferMode = 3;
                actionTextId = R.string.titleCallTransfer;
            }
            break;

        case 3:
            isVisible = true;
            statusTextId = R.string.mediaStateHeldRemote;
            break;
        }

        TextView status = addInfoPanel.findViewById(R.id.callStateText);

        if (statusTextId != 0) {
            Drawable iconDrawable = statusIconId == 0 ? null : getCallStateIcon(statusIconId, videoMode);
            status.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
            status.setText(statusTextId);
            status.setVisibility(View.VISIBLE);
            callStateIcon = statusIconId;
        } else {
            status.setVisibility(View.GONE);
            callStateIcon = 0;
        }

        // transferMode follows the chosen action: 3 transfer, 1 security, 0 none.
        if (actionTextId == 0 && callState.call.encryptionInfo != null && callState.getSasState() == -1) {
            transferMode = 1;
            isVisible = true;
            actionIconId = R.drawable.lock_closed;
            actionTextId = R.string.callsZrtp;
        }

        if (actionTextId == 0) {
            transferMode = 0;
        }

        setAdvancedAction(actionTextId, actionIconId, callState);

        if (callState.callStatus == 2 || callState.callStatus == 3) {
            isVisible = true;
        }

        // Only a change to visible shows the panel here; a change to hidden just clears
        // addInfoShown, which lets the panel fade take it.
        if (addInfoShown != isVisible) {
            addInfoShown = isVisible;
            if (isVisible) {
                addInfoPanel.setAlpha(1.0f);
                addInfoPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses the specs per route: 2 shows bluetooth with speaker as alternate; 1 shows speaker
     * with bluetooth as alternate when a device is connected; other routes show bluetooth or
     * speaker, and the next route is earpiece when a device is connected, otherwise speaker. With
     * a device the next label becomes the generic audio-device string.
     */
    private void applyAudioRoute(int mode, boolean hasBkDevice)
    {
        ButtonSpec current;
        boolean checked;

        if (mode == 2) {
            current = bluetoothSpec;
            alternateAudioSpec = speakerSpec;
            nextAudioSpec = current;
            checked = true;
        } else if (mode != 1) {
            current = hasBkDevice ? bluetoothSpec : speakerSpec;
            alternateAudioSpec = current;
            nextAudioSpec = hasBkDevice ? earpieceSpec : speakerSpec;
            checked = false;
        } else {
            current = speakerSpec;
            alternateAudioSpec = hasBkDevice ? bluetoothSpec : current;
            nextAudioSpec = hasBkDevice ? current : earpieceSpec;
            checked = true;
        }

        if (hasBkDevice) {
            nextAudioSpec = new ButtonSpec(nextAudioSpec.iconRes, R.string.callsAudioDevice);
        }

        // The button icon changes only when the icon differs, but the checked state is always set.
        if (currentAudioSpec.iconRes != current.iconRes) {
            ActionCircleButton buttonView = buttons[1];
            if (buttonView != null) {
                buttonView.setBitmapResource(current.iconRes);
                buttonView.setContentDescription(getString(current.labelRes));
            }
        }

        currentAudioSpec = current;
        ActionCircleButton button = buttons[1];
        if (button != null)
            button.setChecked(checked);

        if (currentCall != null && SipCallState.isActiveState(currentCall.callStatus) &&
            advancedPanel.getVisibility() == View.VISIBLE) {
            setAdvancedAction(nextAudioSpec.labelRes, nextAudioSpec.iconRes, null);
        }
    }

    /**
     * Label 0 hides the panel; the security label is replaced by the call's SAS string, so that
     * label needs a non-null call.
     */
    private void setAdvancedAction(int labelRes, int iconRes, SipCallState call)
    {
        int visibility;

        if (labelRes != 0) {
            ((ImageButton)advancedPanel.findViewById(R.id.actionIcon)).setImageResource(iconRes);
            String label = labelRes == R.string.callsZrtp ? call.call.encryptionInfo.strSAS : getString(labelRes);
            ((TextView)advancedPanel.findViewById(R.id.actionText)).setText(label);
            updateAdvancedPanelBackground();
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        advancedPanel.setVisibility(visibility);
    }

    /**
     * Video mode needs a tinted background behind the panel to stay readable over video; normal
     * mode has none.
     */
    private void updateAdvancedPanelBackground()
    {
        Drawable background = advancedPanel.getBackground();
        if (background == null && videoMode)
        {
            advancedPanel.setBackgroundDrawable(
                ThemeAttrResolver.getTintedDrawable(this, R.drawable.adv_action_panel, R.attr.colorCallsVideoLabelBackground));
        }
        else if (background != null && !videoMode)
             advancedPanel.setBackgroundDrawable(null);
    }

    int getAudioRouteState()
    {
        SipCallState state = currentCall;
        PhoneApplication.SIPCall call = state == null ? null : state.call;
        return phoneApp.getAudioRoute(call);
    }

    /**
     * With a switchable route a menu opens, anchored to the advanced panel for states
     * isActiveState accepts, otherwise to button 1. Without one, any nonzero route goes to 0, and
     * route 0 goes to 2 if the button shows bluetooth, else to 1.
     */
    void toggleSpeaker() {
        int route = getAudioRouteState();

        boolean hasBkDevice = isAudioSwitchable(route);
        if (hasBkDevice) {
            /* toggle "more" menu */
            View view;
            if (currentCall != null && SipCallState.isActiveState(currentCall.callStatus))
                view = advancedPanel.findViewById(R.id.actionIcon);
            else
                view = buttons[1];
            showAudioMenu(view);
            return;
        }

        int newRoute = 1;
        if (route != 0) {
            newRoute = 0;
        } else if (currentAudioSpec.iconRes == R.drawable.bluetooth) {
            newRoute = 2;
        }
        setAudioRoute(newRoute);
        applyAudioRoute(newRoute, false);
    }

    /**
     * Item ids equal route numbers 0, 1 and 2, so the callback passes the id to setAudioRoute; the
     * third item uses the active device name when the router gives one.
     */
    private void showAudioMenu(View anchor) {
        MenuBuilder menu = new MenuBuilder(this);
        MenuItem m;
        m = menu.add(Menu.NONE, 0, 0, R.string.callsEarpiece);
        setMenuIcon(m, R.drawable.phone_audio);
        m = menu.add(Menu.NONE, 1, 0, R.string.callsSpeakerphone);
        setMenuIcon(m, R.drawable.speaker);

        String bluetoothName = phoneApp.getAudioRouter().getActiveDeviceName();
        if (bluetoothName == null)
            bluetoothName = getString(R.string.callsBluetooth);
        m = menu.add(Menu.NONE, 2, 0, bluetoothName);
        setMenuIcon(m, R.drawable.bluetooth);

        MenuBuilder.Callback listener = new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu2, MenuItem item) {
                    int itemId = item.getItemId();
                    switch (itemId) {
                    default:
                        return false;
                    case 0:
                    case 1:
                    case 2:
                        setAudioRoute(itemId);
                        applyAudioRoute(itemId, isAudioSwitchable(itemId));
                        return true;
                    }
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            };
        menu.setCallback(listener);

        MenuPopupHelper popup = new MenuPopupHelper(this, menu, anchor);
        popup.setForceShowIcon(true);
        popup.show();
    }

    /**
     * Picks route 2 when the alternate spec shows bluetooth, otherwise route 1, and rebuilds the
     * specs as if a device were connected.
     */
    void switchToBluetoothOrEarpiece() {
        boolean bluetoothAvailable = alternateAudioSpec.iconRes == R.drawable.bluetooth;
        int newRoute = bluetoothAvailable ? 2 : 1;
        setAudioRoute(newRoute);
        applyAudioRoute(newRoute, true);
    }

    /**
     * Counts calls other than the current one: three calls give "+2" with the matching plural
     * text; none hides the label.
     */
    private void updateWaitingCallsLabel() {
        int pending = 0;
        for (Object obj: calls) {
            SipCallState s = (SipCallState)obj;
            if (s.call.id != currentCallId)
                pending++;
        }
        if (pending == 0) {
            otherCallsLabel.setVisibility(View.GONE);
            return;
        }

        TextView text = otherCallsLabel.findViewById(R.id.callCount);
        text.setText("+" + pending);
        otherCallsLabel.setVisibility(View.VISIBLE);
        text = otherCallsLabel.findViewById(R.id.infoText);
        text.setText(getResources().getQuantityString(R.plurals.callWaiting, pending));
    }

    /**
     * Updates the current call through onCallUpdated and the list copy with the same id; the
     * waiting label is left alone while the list is shown.
     */
    void onCallChanged(PhoneApplication.SIPCall call)
    {
        boolean liveModeActive = otherCallsList.getVisibility() == View.VISIBLE;
        onCallUpdated(call);

        for (int i = 0; i < calls.size(); i++)
        {
            SipCallState callInfo = (SipCallState)calls.get(i);
            if (callInfo.call.id != call.id)
                continue;
            callInfo.applyUpdate(call);
            callAdapter.notifyDataSetChanged();
            if (!liveModeActive)
                updateWaitingCallsLabel();
            break;
        }
    }

    /**
     * A removed current call becomes status 1 with its end info copied, and currentCallId becomes
     * 0. With the list shown, a new current call is found and the main view returns once fewer
     * than two calls remain.
     */
    void onCallRemoved(PhoneApplication.SIPCall call)
    {
        boolean listVisible = otherCallsList.getVisibility() == View.VISIBLE;

        if (currentCall != null && currentCallId == call.id) {
            currentCall.callStatus = 1;
            currentCall.lastStatus = call.lastStatus;
            currentCall.callDirection = call.callDirection;
            if (!listVisible)
                refreshCallUi(currentCall, CHECK_CALL_STATUS | CHECK_VIDEO);
            currentCallId = 0;
        }

        for (int i = 0; i < calls.size(); i++) {
            if (((SipCallState)calls.get(i)).call.id == call.id) {
                calls.remove(i);
                callAdapter.notifyDataSetChanged();
                break;
            }
        }

        if (listVisible) {
            if (currentCallId == 0)
                findCurrentCall();
            if (calls.size() < 2) {
                if (currentCall != null)
                    refreshCallUi(currentCall, CHECK_ALL);
                showMainView();
                updateWaitingCallsLabel();
                if (currentCall != null && updateCallDuration(currentCall))
                    startDurationTimer();
            }
        } else {
            updateWaitingCallsLabel();
        }
    }

    /**
     * Prefers the call on the active line, then the first listed call; with no calls the id
     * becomes 0.
     */
    private void findCurrentCall()
    {
        currentCall = null;
        int openLineId = phoneApp.getActiveLine();
        if (openLineId != -1) {
            PhoneApplication.SIPCall openCall = phoneApp.getCallByLine(openLineId);
            if (openCall != null) {
                Iterator iterator = calls.iterator();
                while (iterator.hasNext()) {
                    SipCallState callState = (SipCallState)iterator.next();
                    if (callState.call == openCall) {
                        currentCall = callState;
                        break;
                    }
                }
            }
        }

        if (currentCall == null && !calls.isEmpty())
            currentCall = (SipCallState)calls.get(0);

        if (currentCall != null)
            currentCallId = currentCall.call.id;
        else
            currentCallId = 0;
    }

    /**
     * Rebuilds calls from the app's calls. The previous currentCallId finds the call when no line
     * is active, and a call with state 1 can still become current, though it is not listed, when
     * it is that call or, with no such call, when its id equals callId.
     */
    private void loadCalls(int callId)
    {
        calls.clear();

        if (callAdapter == null)
            callAdapter = new CallListAdapter(this, R.layout.call_item,
                    calls, v -> onButtonClick(v));

        AbstractCollection<PhoneApplication.SIPCall> sipCalls = phoneApp.getCalls();
        int openLineId = phoneApp.getActiveLine();

        PhoneApplication.SIPCall openCall = openLineId == -1 ? null : phoneApp.getCallByLine(openLineId);

        /* find current call ID */
        if (openCall == null && currentCallId != 0)
        {
            for (PhoneApplication.SIPCall call: sipCalls)
            {
                if (call.id == currentCallId) {
                    openCall = call;
                    break;
                }
            }
        }

        for (PhoneApplication.SIPCall sipCall: sipCalls)
        {
            if (sipCall.state == 1)
            {
                if (openCall != null && sipCall == openCall || openCall == null && sipCall.id == callId)
                {
                    currentCall = new SipCallState();
                    currentCall.update(sipCall);
                }
                continue;
            }

            SipCallState callState = new SipCallState();
            callState.update(sipCall);
            calls.add(callState);

            if (openCall != null && sipCall == openCall)
                currentCall = callState;
        }

        if (currentCall == null && !calls.isEmpty())
        {
            currentCall = (SipCallState)calls.get(0);
        }

        if (currentCall != null)
            currentCallId = currentCall.call.id;
        else
            currentCallId = 0;

        callAdapter.setSelectedId(currentCallId);
    }

    /**
     * Only a PipView local view is resized; other views keep their layout.
     */
    private void setPipSize(int width, int height)
    {
        if (localVideo instanceof PipView) {
            PipView videoView = (PipView)localVideo;
            PipLayout.PipLayoutParams layout = (PipLayout.PipLayoutParams)videoView.getLayoutParams();
            layout.width = width;
            layout.height = height;
            videoView.setLayoutParams(layout);
            videoView.setVideoSize(width, height);
            videoView.updateVideoTransform();
        }
    }

    /**
     * Fits the local preview into the corner: with pipSmallSide 120, a 640x480 frame gives
     * 160x120; in a 1080x1920 area the limits are 540 wide and 480 high. The zero checks avoid
     * dividing by zero, and the size is applied through the handler.
     */
    private void layoutPipVideo(int frameWidth, int frameHeight)
    {
        if (handler == null)
            return;
        if (frameWidth == 0 || frameHeight == 0)
            return;

        int pipWidth = pipLayout.getWidth();
        int pipHeight = pipLayout.getHeight();
        if (pipWidth == 0 || pipHeight == 0)
            return;

        // start layout with predefined value for small side
        int w = pipSmallSide;
        int h = pipSmallSide;

        if (frameWidth > frameHeight) // calculate second side depending on aspect ratio
            w = frameWidth * w / frameHeight;
        else
            h = frameHeight * h / frameWidth;

        boolean landscape_ = pipWidth > pipHeight;
        int maxClientWidth = pipWidth / (landscape_ ? 4 : 2);
        int maxClientHeight = pipHeight / (landscape_ ? 2 : 4);

        if (w > maxClientWidth) {
            h = (h * maxClientWidth) / w;
            w = maxClientWidth;
        }
        if (h > maxClientHeight) {
            w = (w * maxClientHeight) / h;
            h = maxClientHeight;
        }

        VideoSizeMessage vsize = new VideoSizeMessage();
        vsize.width = w;
        vsize.height = h;
        handler.sendMessage(Message.obtain(handler, MSG_PIP_SIZE, vsize));
    }

    /**
     * When the display rotation differs from the encoded one, the encoder gets the new rotation
     * and its frame size replaces the posted size.
     */
    private void updateVideoOrientation(int width, int height, int encodedRotation)
    {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        VideoEncoder encoder = ((PhoneApplication)getApplication()).getVideoEncoder();

        if (encoder != null && rotation != encodedRotation) {
            encoder.setRotation(rotation);
            int[] encoderVideoSize = encoder.getFrameSize();
            if (encoderVideoSize != null) {
                width = encoderVideoSize[0];
                height = encoderVideoSize[1];
            }
        }

        if (localVideo != null)
        {
            if (localVideo instanceof PipView)
                layoutPipVideo(width, height);
            else
                localVideo.setVideoSize(width, height);
        }
    }

    /**
     * Passes the current preview texture, which may be null after release, to the encoder and
     * resizes the preview from the encoder's frame size.
     */
    private void updateEncoderSurface()
    {
        VideoEncoder encoder = phoneApp.getVideoEncoder();
        if (encoder != null) {
            encoder.setPreviewTexture(mainSurfaceTexture);
            if (localVideo instanceof PipView)
                applyPipSize(encoder);
        }
    }

    private void applyPipSize(VideoEncoder encoder)
    {
        int[] size = encoder == null ? null : encoder.getFrameSize();
        if (size != null) {
            layoutPipVideo(size[0], size[1]);
        }
    }

    /**
     * Sizes from another line are ignored, as is everything when no view shows remote video.
     */
    private void onVideoFrameSize(CallStateMessage resolution)
    {
        if (resolution.lineId != getCurrentLine())
            return;
        if (remoteVideo != null)
            remoteVideo.setVideoSize(resolution.width, resolution.height);
    }

    /**
     * Type 1 marks the local view and 2 the remote view; listeners are attached only when the type
     * changes, and the remote side is notified at once if its surface already exists.
     */
    private void bindVideoSurfaces()
    {
        if (localVideo != null && localVideo.getType() != 1) {
            localVideo.setType(1);
            localVideo.setSurfaceNotify(new MainSurfaceListener());
            mainSurfaceTexture = localVideo.getSurfaceTexture();
            updateEncoderSurface();
        }

        if (remoteVideo != null && remoteVideo.getType() != 2) {
            remoteVideo.setType(2);
            DecoderSurfaceListener callback = new DecoderSurfaceListener();
            remoteVideo.setSurfaceNotify(callback);

            // listener registered, but receiver may be already connected
            SurfaceTexture texture = remoteVideo.getTexture();
            Surface surface = remoteVideo.getSurface();
            if (surface != null && texture != null)
                callback.surfaceReady(texture, surface);
        }
    }

    /**
     * Replaces the large view with a new one at index 0 with the same params, so it stays below
     * the small view; used when it held the remote role (type 2) and must now show local video.
     */
    private void recreateLargeVideo()
    {
        PipLayout.PipLayoutParams params = (PipLayout.PipLayoutParams)largeVideo.getLayoutParams();
        pipLayout.removeView(largeVideo);
        largeVideo = new VideoView(this, null);
        largeVideo.setKeepScreenOn(true);
        pipLayout.addView(largeVideo, 0, params);
    }

    /**
     * Roles by arguments: (true, true) remote large and local small; (false, false) nothing;
     * (true, false) local large only; (false, true) remote large only. Hidden views are reset to
     * type 0.
     */
    private void setVideoStreams(boolean hasMainStream, boolean isPiPVisible)
    {
        boolean showLargeFrame = true;
        boolean showSmallFrame;

        remoteVideo = null;
        localVideo = null;

        if (hasMainStream && !isPiPVisible) {
            if (largeVideo != null && largeVideo.getType() == 2)
                recreateLargeVideo();
        }

        if (hasMainStream && isPiPVisible) {
            // large view shows remote video
            remoteVideo = largeVideo;
            // small visible view shows local video
            localVideo = smallVideo;
            showSmallFrame = true;
        } else if (!hasMainStream && !isPiPVisible) {
            // disable video on all windows
            showLargeFrame = false;
            showSmallFrame = false;
        } else {
            // determine single visible video view
            if (hasMainStream)
                localVideo = largeVideo;
            else
                remoteVideo = largeVideo;
            showSmallFrame = false;
        }

        if (showLargeFrame)
            largeVideo.setVisibility(View.VISIBLE);
        else
        {
            largeVideo.setVisibility(View.GONE);
            largeVideo.setType(0);
        }
        if (showSmallFrame)
            smallVideo.setVisibility(View.VISIBLE);
        else
        {
            smallVideo.setVisibility(View.GONE);
            smallVideo.setType(0);
        }
    }

    @Override
    public void onHideKeypad()
    {
        hideKeypad();
    }

    public void onDialpadOpen()
    {

    }

    /** The in-call keypad has no text keyboard: nothing to switch to. */
    @Override
    public void onSwitchToKeyboard()
    {
    }

    /** The in-call keypad has no call key: nothing to place. */
    @Override
    public void onCall()
    {
    }

    @Override
    public void onDialpadMenu(View anchor)
    {

    }

    @Override
    public void onDialpadReleaseBtn(View view)
    {

    }

    /**
     * In video mode a touch while controls are hidden fades them back after 100 ms, and every
     * touch resets the auto-hide clock.
     */
    @Override
    public void onUserInteraction()
    {
        if (videoMode) {
            long now = SystemClock.elapsedRealtime();
            if (contactNameLayout.getVisibility() != View.VISIBLE && panelAnimState == ANIM_NONE &&
                    otherCallsList.getVisibility() != View.VISIBLE) {
                mainLayout.postDelayed(() -> showPanelFromTouch(), 100);
            }
            lastTouchTime = now;
        }
    }

    /**
     * Digit, star and pound keys map to characters, e.g. KEYCODE_7 to '7', and go to
     * PhoneApplication.cf343; other keys use default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        char key;

        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            key = (char)('0' + keyCode - KeyEvent.KEYCODE_0);
        else if (keyCode == KeyEvent.KEYCODE_STAR)
            key = '*';
        else if (keyCode == KeyEvent.KEYCODE_POUND)
            key = '#';
        else
            return super.onKeyDown(keyCode, event);
        PhoneApplication.cf343(key);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 1, 0, R.string.actionAcceptSAS);
        menu.add(Menu.NONE, 2, 0, R.string.actionRejectSAS);
        menu.add(Menu.NONE, 3, 0, R.string.actionCallInfo);
        return true;
    }

    /**
     * SAS items appear when encryption is not SDES and sasResult is -1; the info item appears for
     * states isActiveState rejects. Returning false when nothing is shown keeps the menu closed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (currentCall == null)
            return false;
        PhoneApplication.SIPEncryptionInfo encInfo = currentCall.call == null ? null : currentCall.call.encryptionInfo;
        boolean visible = encInfo != null && !encInfo.strKeyAgr.equals("SDES") && currentCall.call.encryptionInfo.sasResult == -1;
        boolean activeMode = !SipCallState.isActiveState(currentCall.callStatus);

        menu.findItem(1).setVisible(visible);
        menu.findItem(2).setVisible(visible);
        menu.findItem(3).setVisible(activeMode);

        return visible || activeMode;
    }

    /**
     * Reloads the calls for the new intent; while the list is shown only its data changes.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        loadCalls(intent.getIntExtra("callId", 0));
        callAdapter.notifyDataSetChanged();

        if (otherCallsList.getVisibility() == View.VISIBLE)
            return;

        updateWaitingCallsLabel();
        updateEmptyView();
        if (currentCall != null) {
            refreshCallUi(currentCall, CHECK_ALL);
            currentCall.lastTimestamp = -1;
            if (updateCallDuration(currentCall))
                startDurationTimer();
            if (!videoMode)
                acquireScreenLocks();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        started = true;
    }

    /**
     * Closing the dialog and dropping the stats views stops updateRtpStats while hidden; started
     * feeds isInForeground.
     */
    @Override
    protected void onStop()
    {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            rtpStatsViews = null;
        }
        started = false;
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case 1:
            confirmSas(true);
            return true;
        case 2:
            confirmSas(false);
            return true;
        case 3:
            showCallInfo();
            return true;
        }
        return false;
    }

    /**
     * With the call list shown, Back returns to the current call instead of leaving.
     */
    @Override
    public void onBackPressed()
    {
        if (otherCallsList.getVisibility() == View.VISIBLE) {
            if (currentCall != null)
                refreshCallUi(currentCall, CHECK_ALL);
            showMainView();
            updateWaitingCallsLabel();
            if (currentCall != null && updateCallDuration(currentCall))
                startDurationTimer();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows emptyView when there is no current call, otherwise the main layout.
     */
    private void updateEmptyView()
    {
        View v;
        if (currentCall == null) {
            mainLayout.setVisibility(View.GONE);
            v = emptyView;
        } else {
            emptyView.setVisibility(View.GONE);
            v = mainLayout;
        }
        v.setVisibility(View.VISIBLE);
    }

    void onPictureLoaded(boolean needRefresh)
    {
    }

    /**
     * Makes call current and redraws it; with showCallsList true it also leaves the list,
     * refreshes the waiting label and restarts the timer.
     */
    private void selectCall(SipCallState call, boolean showCallsList) {
        currentCall = call;
        currentCallId = call.call.id;
        refreshCallUi(call, CHECK_ALL);

        callAdapter.setSelectedId(currentCallId);
        if (showCallsList) {
            showMainView();
            updateWaitingCallsLabel();
            if (updateCallDuration(currentCall))
                startDurationTimer();
        }
    }

    /**
     * For calls whose incoming field is true, audio and camera sit in buttonLayout3 and the
     * advanced panel hides; otherwise they return to the normal rows and the panel offers the next
     * audio route, with transferMode 2 so a tap toggles audio.
     */
    private void showCallLayout(SipCallState callState) {
        if (callState.incoming) {
            placeButton(1, buttonLayout3, 0);
            placeButton(5, buttonLayout3, 1);
            buttonLayout3.setVisibility(View.VISIBLE);
            advancedPanel.setVisibility(View.GONE);
        } else {
            placeButton(1, buttonLayout1, 1);
            if (landscape)
                placeButton(5, buttonLayout1, 3);
            else
                placeButton(5, buttonLayout2, 2);
            buttonLayout3.setVisibility(View.GONE);
            setAdvancedAction(nextAudioSpec.labelRes, nextAudioSpec.iconRes, null);
            transferMode = 2;
        }
    }

    /**
     * With both main buttons shown, hangup uses the default margin and shared width; alone, it
     * gets horizSpace more margin and, once connected, the hangup width. Layout is requested only
     * when something changed.
     */
    private void adjustEndButtonMargins(boolean connected)
    {
        if (mainButton == null || endCallButton == null || endCallButton.getVisibility() != View.VISIBLE)
            return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)endCallButton.getLayoutParams();
        if (params == null)
            return;
        int margin;
        int width;
        if (mainButton.getVisibility() == View.VISIBLE) {
            margin = defaultEndButtonLeftMargin;
            width = mainButtonWidth;
        } else {
            margin = endButtonLeftMargin;
            width = connected ? hangupButtonWidth : mainButtonWidth;
        }
        if (params.leftMargin == margin && params.width == width)
            return;
        params.leftMargin = margin;
        params.width = width;
        endCallButton.requestLayout();
    }

    private void setPictureRingsActive(boolean active)
    {
        if (active)
        {
            phoneButtonRings.startPulse(mainLayout.findViewById(R.id.contactPicture));
        } else
            phoneButtonRings.stopPulse();
    }

    /**
     * Feature bit 2 enables proximity handling; with bit 4, API 21 and a supported level, a
     * proximity wake lock turns the screen off. Otherwise ProximityMonitor reports to
     * onProximityChanged, which dims the screen and blocks touches. Neither is created twice.
     */
    private void acquireScreenLocks()
    {
        boolean needProx = false;
        if ((phoneApp.getFeatureFlags() & 2) != 0 && phoneApp.hasProximitySensor()) {
            final PowerManager pm = phoneApp.getPowerManager();
            if ((phoneApp.getFeatureFlags() & 4) != 0 && Build.VERSION.SDK_INT >= 21 &&
                pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "CallsActivity");
                    if (wakeLock != null)
                        wakeLock.acquire();
                }
            } else
                needProx = true;
        }
        if (needProx && proximitySensor == null) {
            proximitySensor = new ProximityMonitor();
            proximitySensor.start(this, this);
        }
    }

    /**
     * The account label shows only with several accounts outside video mode; flags bit 1 picks the
     * received icon instead of the made one.
     */
    private void updateAccountLabel(SipCallState call)
    {
        if (call.hasCallId() && phoneApp.accountManager.hasMultipleAccounts() && !videoMode) {
            TextView text = accountLabelWrapper.findViewById(R.id.labelAccountText);
            ImageView icon = accountLabelWrapper.findViewById(R.id.labelAccountIcon);

            text.setText(phoneApp.accountManager.getAccountName(call.call.id));
            int iconRes = (call.call.flags & 1) != 0 ? R.drawable.call_received : R.drawable.call_made;
            icon.setImageResource(iconRes);

            setAccountLabelVisible(true);
            return;
        }

        setAccountLabelVisible(false);
    }

    /**
     * Call flags bit 0x10 asks formatCallEndStatus to hide the caller id.
     */
    private String getCallDisplayName(SipCallState call)
    {
        boolean hideCid = call.call != null && (call.call.flags & 0x10) != 0;
        return phoneApp.formatCallEndStatus(call.lastStatus, call.callDirection, false, hideCid, call.transferState);
    }

    /**
     * Clears any icon left by updateCallStateLabel before showing fixed text.
     */
    private void setCallStateText(int stringId)
    {
        TextView statusView = addInfoPanel.findViewById(R.id.callStateText);
        statusView.setCompoundDrawables(null, null, null, null);
        statusView.setText(stringId);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Menu icons are wrapped and tinted with the theme's primary text color.
     */
    private void setMenuIcon(MenuItem item, int iconId)
    {
        Drawable icon = DrawableCompat.wrap(getResources().getDrawable(iconId));
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorTextPrimary)));
        item.setIcon(icon);
    }

    /**
     * Caches one drawable and reuses it while the id and blur mode match, so repeated refreshes do
     * not rebuild it.
     */
    private Drawable getCallStateIcon(int iconId, boolean videoMode_arg)
    {
        if (stateIcon != null && stateIcon.getResourceId() == iconId && stateIcon.hasBlur() == videoMode_arg)
            return stateIcon;

        stateIcon = new BlurShadowDrawable();
        stateIcon.setBitmapResource(getResources(), iconId);
        int color;
        if (videoMode_arg) {
            stateIcon.setShadow(shadowRadius, shadowOffset, shadowOffset, 0xEE000000);
            color = Color.WHITE;
        } else {
            stateIcon.setShadow(0, 0, 0, 0);
            color = textColor;
        }
        stateIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return stateIcon;
    }

    /**
     * Gives the remote view's surface to the decoder for the current line and hands it back
     * through setSavedSurface on release; with no line both do nothing.
     */
    private class DecoderSurfaceListener implements VideoView.SurfaceCallback
    {
        @Override
        public void surfaceReady(SurfaceTexture surfaceTexture, Surface surface)
        {
            int lineId = getCurrentLine();
            if (lineId < 0)
                return;

            VideoDecoder decoder = phoneApp.getVideoDecoder();
            if (decoder != null)
                decoder.setNewSurface(lineId, surface);
        }

        @Override
        public void surfaceReleased(SurfaceTexture surfaceTexture, Surface surface)
        {
            int lineId = getCurrentLine();
            if (lineId < 0)
                return;

            VideoDecoder decoder = phoneApp.getVideoDecoder();
            if (decoder != null)
                decoder.setSavedSurface(lineId, surface);
        }
    }

    /**
     * Tracks the local view's texture for the encoder; a release clears it only when it is the
     * texture in use, so a late release of an old texture does not detach a new one.
     */
    private class MainSurfaceListener implements VideoView.SurfaceCallback
    {
        @Override
        public void surfaceReady(SurfaceTexture surfaceTexture, Surface surface)
        {
            mainSurfaceTexture = surfaceTexture;
            updateEncoderSurface();
        }

        @Override
        public void surfaceReleased(SurfaceTexture surfaceTexture, Surface surface)
        {
            if (mainSurfaceTexture == surfaceTexture) {
                mainSurfaceTexture = null;
                updateEncoderSurface();
            }
        }
    }
}
