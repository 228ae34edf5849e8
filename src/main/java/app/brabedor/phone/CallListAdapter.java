/*
 * Binds a list of SipCallState items to call rows, one row per call, each showing the peer name
 * and address, a status label, a contact picture and answer and hangup buttons. When a row view is
 * first inflated, addCallButtons builds both buttons in code, adds them to mainBtnLayout and saves
 * two margin sets in fields. getView then shows the answer button only for status 3 and moves the
 * hangup button between those saved margins. Both buttons share one click listener and carry the
 * call id as their tag. setSelectedId highlights the row whose call id matches.
 */
package app.brabedor.phone;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.brabedor.widgets.ActionCircleButton;

import com.sipnetic.app.R;

import java.util.ArrayList;
import app.util.ThemeAttrResolver;

class CallListAdapter extends ArrayAdapter
{
    /**
     * Taken from the PhoneApplication instance and used only to load each row's contact picture.
     */
    private final Contacts              contacts;
    /**
     * One listener serves every answer and hangup button in every row.
     */
    private final View.OnClickListener  clickListener;
    /**
     * A row gets the highlight background only when its call id equals this value; it starts at
     * -1.
     */
    private       int                   selectedId = -1;

    // Hangup button margins with the answer button shown (answer*) and hidden (hangup*).
    private       int                   answerLeftMargin, answerTopMargin, hangupLeftMargin, hangupTopMargin;

    /**
     * The application context must be a PhoneApplication, or the cast below throws
     * ClassCastException.
     */
    CallListAdapter(Context ctx, int layoutItem, ArrayList items, View.OnClickListener listener)
    {
        super(ctx, layoutItem, items);

        contacts = ((PhoneApplication)ctx.getApplicationContext()).contacts;
        clickListener = listener;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // The backing list must hold only SipCallState objects, or this cast throws.
        final SipCallState state = (SipCallState)getItem(i);

        // Buttons are added only to newly inflated rows, so recycled rows never get a second pair.
        if (view == null)
        {
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.call_item, viewGroup, false);
            // This call also fills the four margin fields read below. The adapter's first row is
            // always inflated, so the fields are set before any recycled row reuses them.
            addCallButtons(view);
        }

        ((TextView)view.findViewById(R.id.otherCallLabelLarge)).setText(state.peerName);
        ((TextView)view.findViewById(R.id.otherCallLabelSmall)).setText(state.peerAddress);

        final TextView callStatus = (TextView)view.findViewById(R.id.otherCallState);
        // Statuses 2, 3 and 4 get a fixed label. Status 5 gets a label chosen by audioMode. Any
        // other status hides the label.
        switch (state.callStatus)
        {
            case 2:
                callStatus.setText(R.string.stateOutgoingCall);
                callStatus.setVisibility(View.VISIBLE);
                break;
            case 3:
                callStatus.setText(R.string.stateIncomingCall);
                callStatus.setVisibility(View.VISIBLE);
                break;
            case 4:
                callStatus.setText(R.string.stateAnsweringTheCall);
                callStatus.setVisibility(View.VISIBLE);
                break;
            case 5:
                // audioMode 2 selects mediaStateHeldLocal, 3 selects mediaStateHeldRemote, and any
                // other value keeps mediaStateConnected.
                int textId = R.string.mediaStateConnected;
                if (state.audioMode == 2)
                    textId = R.string.mediaStateHeldLocal;
                else if (state.audioMode == 3)
                    textId = R.string.mediaStateHeldRemote;

                callStatus.setText(textId);
                callStatus.setVisibility(View.VISIBLE);
                break;
            default:
                callStatus.setVisibility(View.GONE);
                break;
        }

        final ActionCircleButton btnAnswer = (ActionCircleButton)view.findViewById(R.id.btnOtherCallAnswer);
        final ActionCircleButton btnHangup = (ActionCircleButton)view.findViewById(R.id.btnOtherCallHangup);

        // Show/hide buttons depending on state.
        int hangupLeft, hangupTop;
        final LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams)btnHangup.getLayoutParams();
        final Resources resources = getContext().getResources();

        // In status 3 the answer button is visible and sits before the hangup button. The hangup
        // button therefore uses the answer margins, which lack the extra leading offset.
        if (state.callStatus == 3)
        {
            btnAnswer.setVisibility(View.VISIBLE);

            hangupLeft = answerLeftMargin;
            hangupTop = answerTopMargin;

            // Both buttons get the same two-label array, and each gets its own index into it.
            final String[] buttonNames = new String[] { resources.getString(R.string.callsAnswer), resources.getString(R.string.callsReject) };
            btnAnswer.setTexts(buttonNames, 0);
            btnHangup.setTexts(buttonNames, 1);
        }
        else
        {
            btnAnswer.setVisibility(View.GONE);

            hangupLeft = hangupLeftMargin;
            hangupTop = hangupTopMargin;

            // Status 2 labels the hangup button Cancel. Every other non-incoming status labels it
            // End Call.
            final int textId = state.callStatus == 2 ? R.string.callsCancel : R.string.callsEndCall;
            btnHangup.setText(resources.getString(textId));
        }

        // The margins change only when a call's status moves into or out of 3. The check skips
        // requestLayout on every other bind.
        if (btnParams.leftMargin != hangupLeft || btnParams.topMargin != hangupTop)
        {
            btnParams.leftMargin = hangupLeft;
            btnParams.topMargin = hangupTop;
            btnHangup.requestLayout();
        }

        // The click listener gets no position, so the call id travels in the tag of the view that
        // was clicked.
        btnAnswer.setTag(state.call.id);
        btnHangup.setTag(state.call.id);

        // Show user's picture if available.
        final Contacts.GetUserPicOptions options = new Contacts.GetUserPicOptions();
        options.circular = true;
        options.size = -resources.getDimensionPixelSize(R.dimen.callListUserpicSize);
        contacts.setPicture((ImageView)view.findViewById(R.id.contactIcon), state.mediaState, true, options);

        // A color of 0 is fully transparent. A recycled row that was highlighted loses its
        // highlight when it now shows another call.
        view.setBackgroundColor(state.call.id == selectedId ?
                resources.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorSelectedCallBackground)) : 0);

        return view;
    }

    /**
     * Builds the answer button (i == 0) and then the hangup button (i == 1). Adding them in that
     * order puts answer before hangup in mainBtnLayout. The hangup button's margins with and
     * without the answer button are saved for getView.
     */
    private void addCallButtons(View view)
    {
        final Context context = getContext();
        final boolean isLargeScreen = ThemeAttrResolver.isTabletScreen(context);
        final Resources resources = context.getResources();
        final float density = resources.getDisplayMetrics().density;

        // The TypedArray is recycled right after reading. 0x1f000000 is used when the style lacks
        // rippleColor.
        final TypedArray a = context.obtainStyledAttributes(R.style.Widget_ActionButton, new int[] { R.attr.rippleColor });
        final int rippleColor = a.getColor(0, 0x1f000000);
        a.recycle();

        final int borderWidth = resources.getDimensionPixelSize(R.dimen.actionButtonBorder);
        final float elevation = resources.getDimension(R.dimen.actionButtonElevation);
        final float pressElevation = resources.getDimension(R.dimen.actionButtonPressedTranslationZ);
        // 64 dp on tablet screens, 56 dp otherwise. For example, at density 2 the diameter is 112
        // px.
        final int diameter = (int) ((isLargeScreen ? 64 : 56) * density);

        int btnWidth = resources.getDimensionPixelSize(R.dimen.callListButtonWidth);

        // Extra margins go around the pair of buttons: above/below in a vertical layout, left/right in a horizontal one.
        int margin, vertMargin, extraLeft, extraTop;
        final LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.mainBtnLayout);
        // A vertical layout uses 8 dp side margins and 4 dp vertical margins, plus extra space
        // above the pair. A horizontal layout uses 5 dp and 10 dp, plus extra space to the left,
        // and caps each button at half the width left after six margins. Example at density 3 on a
        // 1080 px screen: margin is 15, so halfWidth = (1080 - 90) / 2 = 495.
        if (rootLayout.getOrientation() == LinearLayout.VERTICAL)
        {
            margin = (int) (8 * density);
            vertMargin = (int) (4 * density);
            extraTop = vertMargin;
            extraLeft = 0;
        }
        else
        {
            margin = (int) (5 * density);
            vertMargin = (int) (10 * density);

            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final int halfWidth = (ThemeAttrResolver.getScreenSize(wm).x - margin * 6) / 2;
            if (btnWidth > halfWidth)
                btnWidth = halfWidth;
            extraLeft = margin;
            extraTop = 0;
        }

        for (int i = 0; i < 2; ++i)
        {
            final int iconId, id, colorId;
            if (i == 0)
            {
                colorId = R.attr.colorButtonMakeCall;
                iconId = R.drawable.call;
                id = R.id.btnOtherCallAnswer;
            }
            else
            {
                colorId = R.attr.colorButtonHangup;
                iconId = R.drawable.hangup;
                id = R.id.btnOtherCallHangup;
            }

            final ActionCircleButton button = new ActionCircleButton(context, resources.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), colorId)),
                    rippleColor, borderWidth, elevation, pressElevation, diameter, true);

            button.setId(id);
            button.setOnClickListener(clickListener);
            button.setIsSquare(false);
            button.setBitmapResource(iconId);
            button.setHorizPadding((int) (30 * density));

            // The width includes the shadow padding on both sides, so the visible button body
            // stays btnWidth wide.
            final LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    btnWidth + button.getHorizShadowPadding() * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The shadow padding is taken out of the margins so the shadow fills margin space. For
            // example, a 15 px margin with 6 px of shadow padding leaves 9 px.
            final int horizShadowMargin = margin - button.getHorizShadowPadding();
            final int vertShadowMargin = vertMargin - button.getVertShadowPadding();
            btnParams.setMargins(horizShadowMargin, vertShadowMargin, horizShadowMargin, vertShadowMargin);
            final int leftMargin = btnParams.leftMargin;
            // The extra offset goes before the answer button and after the hangup button, so it
            // surrounds the pair. When the answer button is hidden, getView adds the leading
            // offset to the hangup button instead.
            if (i == 0)
            {
                btnParams.leftMargin = leftMargin + extraLeft;
                btnParams.topMargin += extraTop;
            }
            else
            {
                // Save calculated margins for later use.
                answerLeftMargin = leftMargin;
                // Example in a vertical layout at density 2: vertMargin is 8 and extraTop is 8.
                // With 4 px of vertical shadow padding, answerTopMargin is 4 and hangupTopMargin
                // is 12.
                answerTopMargin  = btnParams.topMargin;

                hangupLeftMargin = leftMargin + extraLeft;
                hangupTopMargin = answerTopMargin + extraTop;

                btnParams.rightMargin += extraLeft;
                btnParams.bottomMargin += extraTop;
            }

            rootLayout.addView(button, btnParams);
        }
    }

    /**
     * Rows are redrawn only when the selection actually changes.
     */
    void setSelectedId(int id)
    {
        if (selectedId != id)
        {
            selectedId = id;
            notifyDataSetChanged();
        }
    }
}
