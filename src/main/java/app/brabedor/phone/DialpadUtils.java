/*
 * Builds a phone-style dialpad in code inside an activity's layout. buildDialpad sizes square keys
 * from the screen size, the window bars and dimension resources. It fills the numLay container
 * with four rows of three character keys plus a bottom row of action buttons, and returns a
 * DialpadLayout recording the rows and the derived sizes. Each key draws its character and an
 * optional sub-label or icon through KeyDrawable, and every button routes its events to one
 * DialpadListener. setKeyLabels, getKeyLabel and getLabelsForNumber read that DialpadLayout, reuse
 * its key size and cache a locale in it; a key index k always maps into "123456789*0#" and
 * keyLabelIds alike.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import app.util.ThemeAttrResolver;

public abstract class DialpadUtils {

    /**
     * Indexed like "123456789*0#": entries 0 and 11 are drawables used as icons for keys 1 and #,
     * and entries 1 to 10 are sub-label strings. Each lookup below keeps getString away from
     * indices 0 and 11.
     */
    private static final int[] keyLabelIds = {
            R.drawable.voicemail,
            R.string.btnNum2,
            R.string.btnNum3,
            R.string.btnNum4,
            R.string.btnNum5,
            R.string.btnNum6,
            R.string.btnNum7,
            R.string.btnNum8,
            R.string.btnNum9,
            R.string.btnNumAst,
            R.string.btnNum0,
            R.drawable.shift};
    /**
     * Single-state sets for the pre-Lollipop StateListDrawable built in createStateDrawable.
     */
    private static final int[] statePressed = {android.R.attr.state_pressed};
    private static final int[] stateFocused = {android.R.attr.state_focused};

    // Draws the key character with an optional sub-label or icon below it
    public final static class KeyDrawable extends Drawable {

        /**
         * Paints for the large key character and the smaller sub-label; both are centre-aligned,
         * so the x passed to drawText is the horizontal centre.
         */
        private final Paint textPaint = new Paint();
        private final Paint subTextPaint = new Paint();
        private final String keyChar;
        private final String subLabel;
        private final Drawable icon;
        /**
         * Bounds of keyChar measured once, relative to the baseline origin, so top is negative;
         * draw derives every vertical position from it.
         */
        private final Rect textBounds;

        /**
         * ts and sts are pixel text sizes for the character and the sub-label; a null tf keeps the
         * default typeface. Only one char is measured, which is all keyChar holds.
         */
        KeyDrawable(float ts, char kc, float sts, String subTs, Drawable icon, int color, int subColor, Typeface tf) {
            if (tf != null) {
                textPaint.setTypeface(tf);
                subTextPaint.setTypeface(tf);
            }
            textPaint.setColor(color);
            subTextPaint.setColor(subColor);
            textPaint.setTextSize(ts);
            subTextPaint.setTextSize(sts);
            textPaint.setAntiAlias(true);
            subTextPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            subTextPaint.setTextAlign(Paint.Align.CENTER);
            keyChar = String.valueOf(kc);
            subLabel = subTs;
            this.icon = icon;
            textBounds = new Rect();
            textPaint.getTextBounds(keyChar, 0, 1, textBounds);
        }

        /**
         * Alpha and colour filter reach only the two paints; icon keeps its own settings.
         */
        @Override
        public void setAlpha(int alpha) {
            textPaint.setAlpha(alpha);
            subTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            textPaint.setColorFilter(cf);
            subTextPaint.setColorFilter(cf);
        }

        /**
         * Reported as translucent because draw paints only the glyphs and the icon and leaves the
         * rest of the area untouched.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Horizontal positions come from the canvas clip bounds rather than getBounds(), so
         * centring follows the area the canvas exposes.
         */
        @Override
        public void draw(Canvas c) {
            Rect bounds = c.getClipBounds();
            boolean subPresent = subLabel != null && !subLabel.isEmpty();
            boolean iconPresent = icon != null;
            // A baseline at -centerY puts the glyph's vertical middle at y=0. For example, bounds
            // top -30 and bottom 0 give cy 15 and height 30, so the baseline is 15, or 7.5 after
            // the quarter-height lift when a sub-label or icon is present.
            int cy = -textBounds.centerY();
            c.drawText(keyChar, bounds.centerX(), cy -
                    (subPresent || iconPresent ? textBounds.height() * 0.25f : 0.0f), textPaint);
            // A sub-label wins over the icon: when both are set, only the sub-label is drawn.
            if (subPresent) {
                // The sub-label baseline sits about one glyph height lower. With the numbers above
                // this is 30 - 4.5 + 0 * 1.5 = 25.5.
                c.drawText(subLabel, bounds.centerX(), cy * 2 -
                        (textBounds.height() * 0.15f) + (textBounds.bottom * 1.5f), subTextPaint);
            } else if (iconPresent) {
                // The icon is a square with side 0.55 glyph heights whose bottom edge lands at cy
                // * 2. Above, cs 33 gives s 16.5, a top of 13.5, and x running from cx - 8.25 to
                // cx + 8.25.
                float cs = 1.1f * textBounds.height();
                float s = cs / 2.0f;
                float t = cy * 2 - s;
                float cx = bounds.centerX();
                icon.setBounds((int) (cx - (cs / 4)), (int) t,
                        (int) (cx + (cs / 4)), (int) (t + s));
                icon.draw(c);
            }
        }
    }

    /**
     * Returning true consumes touches that land on the numLay container itself between keys; child
     * buttons still get their own touches first.
     */
    private static final View.OnTouchListener dialpadTouchListener = (v, event) -> true;

    /**
     * Result of buildDialpad, used by the label helpers. rows holds the four key rows and then the
     * action row. bottomRow is the extra landscape container or null. keySize is the key text size
     * in dp, and locale is created as English the first time localized labels are requested.
     */
    public static class DialpadLayout {
        LinearLayout[] rows;
        LinearLayout bottomRow;
        boolean largeKeys;
        boolean hasNonAsciiLabels;
        int keySize;
        private Locale locale;
    }

    /**
     * Every button callback goes here. listener must be non-null: the menu button's method
     * reference dereferences it while the pad is built, and the other handlers do so at event
     * time.
     */
    public interface DialpadListener {
        void onKeyPress(View v, boolean longClick);

        void onDialpadMenu(View v);

        void onDialpadReleaseBtn(View v);

        void onHideKeypad();

        void onSwitchToKeyboard();

        void onCall();
    }

    /**
     * tone acts as flags: value 4 changes the sub-label and icon scheme, value 1 adds switch, dial
     * and menu buttons instead of a lone close button, and value 2 picks the menu icon.
     * bottomMargin only shrinks keys in landscape. Views are appended to numLay and bottomDialLay,
     * so a second call on the same root adds a second set.
     */
    public static DialpadLayout buildDialpad(Activity activity, View root, final DialpadListener listener,
                                             int tone, int numBtnAction, int bottomMargin) {

        DialpadLayout layout = new DialpadLayout();

        Resources res = activity.getResources();
        WindowManager windowManager = activity.getWindowManager();

        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        DisplayMetrics dm = res.getDisplayMetrics();
        float dp = dm.density;

        ThemeAttrResolver.getScreenSize(windowManager);

        // A first code point of key 2's sub-label above 127 sets hasNonAsciiLabels; together with
        // flag 1 this also gives key # its icon.
        layout.hasNonAsciiLabels = res.getString(keyLabelIds[1]).codePointAt(0) > 127;

        // Borderless coloured button theme, applied to every key and action button created from
        // tctx.
        Context tctx = new ContextThemeWrapper(activity, R.style.Widget_AppCompat_Button_Borderless_Colored);

        // Status bar height comes from the platform dimen when it exists, else 0. The action bar
        // height comes from the theme and stays 0 if the lookup throws.
        int sbh = 0;
        int sbhId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (sbhId > 0) sbh = res.getDimensionPixelSize(sbhId);
        int abh = 0;
        try {
            TypedArray ta = activity.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            abh = ta.getDimensionPixelSize(0, 0);
            ta.recycle();
        } catch (Exception ignored) {
        }
        Point pt = getScreenSize(activity);

        int keyHeight;
        // Available height excludes both bars. ih and oh count every vertical margin set below:
        // six innerSpace margins (top of rows 1-3 and bottom of rows 0-2) and three outerSpace
        // margins (top of row 0, and above and below the action row).
        int sh = pt.y - (abh + sbh);
        int innerSpace = res.getDimensionPixelSize(R.dimen.dialpadInnerSpace);
        int outerSpace = res.getDimensionPixelSize(R.dimen.dialpadOuterSpace);
        int ih = 6 * innerSpace;
        int oh = 3 * outerSpace;
        // Landscape splits the remaining height evenly over five rows. Portrait also reserves
        // 128dp, caps the result at 90% of screen width, divides by 5.4 and uses a floor of 32 px.
        // For example, 1080x2340 at density 2.75 with bars 66+154, inner 10 and outer 20 gives t =
        // 2120-352-60-60 = 1648, capped to 972, so keyHeight is 180 px.
        if (landscape) {
            keyHeight = (sh - ih - oh - bottomMargin) / 5;
        } else {
            int t = (sh - (int) (128 * dp) - ih - oh);
            if (t > 0.9 * pt.x) t = (int) (0.9 * pt.x);
            keyHeight = Math.max((int) (t / 5.4), 32);
        }
        // Text is 60% of the key but at most 48dp. Continuing the example, min(108, 132) = 108 px;
        // largeKeys is true since 180 > 148; keySize stores 108/2.75 truncated to 39 dp for
        // setKeyLabels.
        float textSize = Math.min(0.6f * keyHeight, 48 * dp);
        layout.largeKeys = keyHeight > (int) (54 * dp);
        layout.keySize = (int) (textSize / dp);

        int keyTextColor = res.getColor(
                ThemeAttrResolver.resolveAttrResourceId(activity, R.attr.colorDialpadChar));
        int keySubTextColor = res.getColor(
                ThemeAttrResolver.resolveAttrResourceId(activity, R.attr.colorDialpadText));
        int styleDialpadButton = ThemeAttrResolver.resolveAttrResourceId(activity, R.attr.styleDialpadButton);

        LinearLayout numLay = root.findViewById(R.id.numLay);
        numLay.setOnTouchListener(dialpadTouchListener);
        // Landscape keys get horizontal margins of a quarter key; portrait relies on the weighted
        // spacers alone.
        int keyMargin = landscape ? (keyHeight / 4) : 0;

        // Slots 0-3 hold the key rows; slot 4 holds the action row built after the loop.
        layout.rows = new LinearLayout[5];

        for (int i = 0; i < 4; i++) {
            layout.rows[i] = new LinearLayout(activity);
            LinearLayout lay = layout.rows[i];
            // In landscape the key rows share height equally by weight.
            if (landscape) lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // spacer
            LinearLayout.LayoutParams sglParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // The leading weighted spacer, together with one spacer after each key, spreads the
            // three keys evenly across the row.
            Space space = new Space(activity);
            space.setLayoutParams(sglParams);
            lay.addView(space);

            for (int j = 0; j < 3; j++) {
                // k indexes both the character string and keyLabelIds; row 3 therefore holds *, 0
                // and #.
                int k = i * 3 + j;
                LinearLayout.LayoutParams gclParams = new LinearLayout.LayoutParams(keyHeight, keyHeight);
                // Outer margin above the first row and none below the last, with inner margins
                // elsewhere, matching ih and oh above.
                gclParams.setMargins(keyMargin, i == 0 ? outerSpace : innerSpace,
                        keyMargin, i == 3 ? 0 : innerSpace);
                Button button = new Button(tctx, null, styleDialpadButton);
                char kc = "123456789*0#".charAt(k);
                button.setContentDescription(Character.toString(kc));
                // The tag carries the Character, since the callbacks receive only the View.
                button.setTag(kc);
                // Passing false gives a ripple with no content on Lollipop and later, so a key
                // shows no filled circle there.
                button.setBackgroundDrawable(createButtonBackground(activity, R.attr.colorPrimary, R.attr.colorPrimary400, false));

                String label;
                // With flag 4, every key except 1 and # shows its sub-label, * included. Without
                // it, key 1 gets a blank sub-label, which still triggers the lifted layout in
                // KeyDrawable, and * and # get none.
                if ((tone & 4) != 0) {
                    label = k != 0 && k != 11 ? res.getString(keyLabelIds[k]) : null;
                } else {
                    label = k == 0
                            ? " " : (k == 11 || k == 9 ? null : res.getString(keyLabelIds[k]));
                }

                Drawable gd;
                // With flag 4, key 1 always gets its drawable. Key # gets one only when flag 1 is
                // set and labels are non-ASCII. Their label is null in those cases, so KeyDrawable
                // draws the icon.
                if ((tone & 4) != 0) {
                    gd = k == 0 || (k == 11 & (tone & 1) != 0 && layout.hasNonAsciiLabels)
                            ? ThemeAttrResolver.getTintedDrawable(activity, keyLabelIds[k], R.attr.colorDialpadText) : null;
                } else {
                    gd = k == 11 & (tone & 1) != 0 && layout.hasNonAsciiLabels
                            ? ThemeAttrResolver.getTintedDrawable(activity, keyLabelIds[k], R.attr.colorDialpadText) : null;
                }

                // The * sub-label is half the character size; every other sub-label is a third.
                KeyDrawable clID = new KeyDrawable(textSize, kc, k == 9 ? textSize / 2 :
                        textSize / 3, label, gd, keyTextColor, keySubTextColor, null);
                button.setCompoundDrawables(clID, null, null, null);

                // Click and long click report the press. The touch handler returns false, so both
                // still fire, and it adds a release callback on up or cancel.
                button.setOnClickListener(v -> onKeyClick(listener, v));
                button.setOnLongClickListener(v -> onKeyLongClick(listener, v));
                button.setOnTouchListener((v, event) -> onKeyTouch(listener, v, event));
                button.setLayoutParams(gclParams);

                lay.addView(button);

                // spacer
                LinearLayout.LayoutParams sglParams3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                Space space1 = new Space(activity);
                space1.setLayoutParams(sglParams3);
                lay.addView(space1);
            }

            numLay.addView(lay);
        }

        // Action buttons reuse keyHeight capped at 64dp; the key rows above already use the
        // uncapped value.
        int maxButtonSize = (int) (64 * dp);
        if (keyHeight > maxButtonSize) keyHeight = maxButtonSize;

        layout.rows[4] = new LinearLayout(activity);
        LinearLayout lay = layout.rows[4];

        LinearLayout.LayoutParams sglParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        Space space2 = new Space(activity);
        space2.setLayoutParams(sglParams);
        lay.addView(space2);

        // Flag 1 builds the switch, dial and menu buttons. When ThemeAttrResolver.isTabletScreen
        // is true in landscape, the loop runs twice. The second pass puts a numeric-pad switch and
        // another dial and menu button into bottomDialLay, between weighted spacers.
        if ((tone & 1) != 0) {
            // add dial/switch keypad buttons
            LinearLayout btnLay = null;
            boolean sct = ThemeAttrResolver.isTabletScreen(activity) && landscape;
            if (sct) {
                btnLay = root.findViewById(R.id.bottomDialLay);
                LinearLayout.LayoutParams sglParams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                Space space = new Space(activity);
                space.setLayoutParams(sglParams2);
                btnLay.addView(space);
            }

            for (int i = 0; i < (btnLay != null ? 2 : 1); ++i) {

                LinearLayout.LayoutParams gclParams0 = new LinearLayout.LayoutParams(keyHeight, keyHeight);
                gclParams0.setMargins(0, outerSpace, 0, outerSpace);
                ImageButton switchButton = new ImageButton(tctx, null, styleDialpadButton);
                // Only the first switch gets the btnKeypadSwitch id. Its icon and description name
                // the text keyboard; the second copy's name the numeric pad.
                if (i == 0) switchButton.setId(R.id.btnKeypadSwitch);
                switchButton.setScaleType(ImageView.ScaleType.CENTER);
                switchButton.setContentDescription(res.getString(i == 0 ? R.string.actionKeyboardText : R.string.actionKeyboardNumeric));
                switchButton.setImageResource(i == 0 ? (layout.largeKeys ? R.drawable.large_keyboard : R.drawable.keyboard) :
                        (layout.largeKeys ? R.drawable.large_numpad : R.drawable.numpad));
                switchButton.setBackgroundDrawable(createButtonBackground(activity, R.attr.colorPrimary, R.attr.colorPrimary400, false));
                switchButton.setOnClickListener(view -> onSwitchKeyboardClick(listener, view));
                switchButton.setLayoutParams(gclParams0);
                if (i == 0) lay.addView(switchButton);
                else btnLay.addView(switchButton);

                // spacer
                LinearLayout.LayoutParams sglParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                Space space1 = new Space(activity);
                space1.setLayoutParams(sglParams1);
                if (i == 0) lay.addView(space1);
                else btnLay.addView(space1);

                LinearLayout.LayoutParams gclParams = new LinearLayout.LayoutParams(keyHeight, keyHeight);
                gclParams.setMargins(0, outerSpace, 0, outerSpace);
                ImageButton dialButton = new ImageButton(tctx, null, styleDialpadButton);
                dialButton.setId(R.id.btnDial);
                dialButton.setScaleType(ImageView.ScaleType.CENTER);
                // numBtnAction 1 turns the dial button into send message, changing its icon, fill
                // colour and description; either way a click calls onCall.
                dialButton.setImageResource(numBtnAction == 1
                        ? (layout.largeKeys ? R.drawable.large_message : R.drawable.message) :
                        (layout.largeKeys ? R.drawable.large_call : R.drawable.call));
                // Passing true draws a filled oval in the action colour beneath the ripple.
                dialButton.setBackgroundDrawable(createButtonBackground(activity, numBtnAction == 1
                        ? R.attr.colorButtonSendMessageDialPad : R.attr.colorButtonMakeCallDialPad, 0, true));
                dialButton.setContentDescription(res.getString(numBtnAction == 1 ? R.string.actionSendMessage : R.string.actionMakeCall));
                dialButton.setOnClickListener(view -> onCallClick(listener, view));
                dialButton.setLayoutParams(gclParams);
                if (i == 0) lay.addView(dialButton);
                else btnLay.addView(dialButton);

                // spacer
                LinearLayout.LayoutParams sglParams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                Space space2a = new Space(activity);
                space2a.setLayoutParams(sglParams2);
                if (i == 0) lay.addView(space2a);
                else btnLay.addView(space2a);

                LinearLayout.LayoutParams gclParams1 = new LinearLayout.LayoutParams(keyHeight, keyHeight);
                gclParams1.setMargins(0, outerSpace, 0, outerSpace);
                ImageButton menuButton = new ImageButton(tctx, null, styleDialpadButton);
                menuButton.setId(R.id.btnDel);
                menuButton.setScaleType(ImageView.ScaleType.CENTER);
                // Flag 2 shows an overflow icon instead of close, but either way the click goes to
                // onDialpadMenu, not onHideKeypad.
                if ((tone & 2) != 0) {
                    menuButton.setImageResource(R.drawable.more_vert);
                    menuButton.setContentDescription(res.getString(R.string.actionMoreItems));
                } else {
                    menuButton.setImageResource(R.drawable.close);
                    menuButton.setContentDescription(res.getString(R.string.callsHideKeypad));
                }
                //noinspection deprecation
                menuButton.setBackgroundDrawable(createButtonBackground(activity, R.attr.colorPrimary, R.attr.colorPrimary400, false));
                menuButton.setOnClickListener(listener::onDialpadMenu);
                menuButton.setLayoutParams(gclParams1);
                if (i == 0) lay.addView(menuButton);
                else btnLay.addView(menuButton);
            }
            if (btnLay != null) {
                LinearLayout.LayoutParams sglParams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                Space space2b = new Space(activity);
                space2b.setLayoutParams(sglParams2);
                btnLay.addView(space2b);
            }
            // Null unless the second, landscape copy of the buttons was built.
            layout.bottomRow = btnLay;
        } else {
            // add close button
            LinearLayout.LayoutParams gclParams = new LinearLayout.LayoutParams(keyHeight, keyHeight);
            gclParams.setMargins(0, outerSpace, 0, outerSpace);
            // Without flag 1 the row holds a single close button on a filled primary-dark oval,
            // and it calls onHideKeypad.
            ImageButton btn = new ImageButton(tctx, null, styleDialpadButton);
            btn.setScaleType(ImageView.ScaleType.CENTER);
            btn.setImageResource(R.drawable.close);
            btn.setBackgroundDrawable(createButtonBackground(activity, R.attr.colorPrimaryDark, 0, true));
            btn.setContentDescription(res.getString(R.string.callsHideKeypad));
            btn.setOnClickListener(v -> onCloseKeypad(listener, v));
            btn.setLayoutParams(gclParams);
            lay.addView(btn);
        }

        // spacer
        LinearLayout.LayoutParams sglParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        Space space3 = new Space(activity);
        space3.setLayoutParams(sglParams1);
        lay.addView(space3);

        // The action row is attached last, below the four key rows.
        numLay.addView(lay);

        return layout;
    }

    private static void onCloseKeypad(DialpadListener listener, View view) {
        listener.onHideKeypad();
    }

    /**
     * Pre-Lollipop background: pressed and focused show the dark colour, or a blend of the normal
     * colour from ButtonDrawableFactory when dark is 0. The empty state set goes last because a
     * StateListDrawable uses the first matching entry.
     */
    private static Drawable createStateDrawable(Context ctx, int color, int dark) {
        StateListDrawable sld = new StateListDrawable();
        int clr = ctx.getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(ctx, color));
        int clrDark = dark != 0 ? ctx.getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(ctx, dark))
                : ButtonDrawableFactory.blendWithBackground(clr);
        sld.addState(statePressed, createOvalDrawable(clrDark));
        sld.addState(stateFocused, createOvalDrawable(clrDark));
        sld.addState(new int[0], createOvalDrawable(clr));
        return sld;
    }

    /**
     * On Lollipop and later, dark is unused and the ripple takes colorControlHighlight. With
     * makeNew false the ripple has neither content nor mask, so it can draw beyond the button's
     * bounds instead of being clipped to a circle.
     */
    private static Drawable createButtonBackground(Context ctx, int normal, int dark, boolean makeNew) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return createStateDrawable(ctx, normal, dark);
        ColorStateList ripple = ColorStateList.valueOf(
                ctx.getResources().getColor(
                        ThemeAttrResolver.resolveAttrResourceId(ctx, R.attr.colorControlHighlight)));
        ShapeDrawable shapeDrawable = makeNew ? createOvalDrawable(ctx.getResources()
                .getColor(ThemeAttrResolver.resolveAttrResourceId(ctx, normal))) : null;
        return new RippleDrawable(ripple, shapeDrawable, null);
    }

    private static ShapeDrawable createOvalDrawable(int color) {
        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.getPaint().setColor(color);
        return sd;
    }

    /**
     * Returning true consumes the long click, so no ordinary click follows it.
     */
    private static boolean onKeyLongClick(DialpadListener listener, View v) {
        listener.onKeyPress(v, true);
        return true;
    }

    /**
     * Returns false so the button still turns the touch into clicks and pressed state.
     */
    private static boolean onKeyTouch(DialpadListener listener, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            listener.onDialpadReleaseBtn(v);
        return false;
    }

    private static void onKeyClick(DialpadListener listener, View v) {
        listener.onKeyPress(v, false);
    }

    private static void onCallClick(DialpadListener listener, View v) {
        listener.onCall();
    }

    private static void onSwitchKeyboardClick(DialpadListener listener, View button) {
        listener.onSwitchToKeyboard();
    }

    /**
     * Pixel size of the default display; buildDialpad subtracts the bar heights from it.
     */
    private static Point getScreenSize(Context cxt) {
        WindowManager windowManager = (WindowManager) cxt
                .getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * True only when every char is one of the twelve keypad characters. An empty string returns
     * true, and null throws.
     */
    public static boolean isDialable(String str) {
        for (char c : str.toCharArray()) {
            if ("123456789*0#".indexOf(c) == -1) return false;
        }
        return true;
    }

    /**
     * Replaces the KeyDrawable of keys 2 to 9 only: the loop covers rows 0-2, skips key 1 and
     * ignores spacers. Text size is rebuilt from the truncated keySize, so it can differ slightly
     * from buildDialpad, for example 39 * 2.75 = 107.25 instead of 108. Nothing happens before
     * rows is set.
     */
    public static void setKeyLabels(Activity activity, DialpadLayout layout, boolean langLabels) {
        if (layout.rows == null) return;
        Resources res = activity.getResources();
        float dp = res.getDisplayMetrics().density;
        float textSize = layout.keySize * dp;
        int keyTextColor = res.getColor(
                ThemeAttrResolver.resolveAttrResourceId(activity, R.attr.colorDialpadChar));
        int keySubTextColor = res.getColor(
                ThemeAttrResolver.resolveAttrResourceId(activity, R.attr.colorDialpadText));
        // j counts buttons across rows, so it matches the k index buildDialpad used for the same
        // key.
        int j = 0;
        for (int i = 0; i < 3; ++i) {
            ViewGroup row = layout.rows[i];
            for (int l = 0; l < row.getChildCount(); ++l) {
                View v = row.getChildAt(l);
                if (v instanceof Button) {
                    Button button = (Button) v;
                    if (j == 0) {
                        j++;
                        continue;
                    }
                    char kc = "123456789*0#".charAt(j);

                    // When langLabels is set, the label is read through
                    // ThemeAttrResolver.getLocalizedString with an English locale created once and
                    // kept in layout.locale; otherwise the activity's own resources are used.
                    String label = langLabels ? ThemeAttrResolver.getLocalizedString(
                            layout.locale == null ? layout.locale =
                                    new Locale("en") : layout.locale,
                            keyLabelIds[j], activity) : res.getString(keyLabelIds[j]);

                    KeyDrawable clID = new KeyDrawable(textSize, kc, j == 9 ? textSize / 2 :
                            textSize / 3, label, null, keyTextColor, keySubTextColor, null);
                    button.setCompoundDrawables(clID, null, null, null);
                    j++;
                }
            }
        }
    }

    /**
     * Returns null for characters outside the keypad, for 1 and #, and for * unless includeAst is
     * set.
     */
    public static String getKeyLabel(Activity activity, DialpadLayout layout,
                                     char key, boolean includeAst, boolean langLabels) {
        int k = "123456789*0#".indexOf(key);
        if (k == -1 || k == 0 || k == 11 || (k == 9 && !includeAst)) return null;
        return langLabels ? ThemeAttrResolver.getLocalizedString(
                layout.locale == null ? layout.locale =
                        new Locale("en") : layout.locale,
                keyLabelIds[k], activity) : activity.getResources().getString(keyLabelIds[k]);
    }

    /**
     * Maps each character to its upper-cased sub-label followed by the character itself; 1, # and
     * an excluded * yield the bare character. For example, if key 2's label is xy, "21" gives
     * ["XY2", "1"]. Upper-casing uses the default locale. Returns null for an empty number or any
     * non-keypad character.
     */
    public static String[] getLabelsForNumber(Activity activity, DialpadLayout layout,
                                              String number, boolean includeAst, boolean langLabels) {

        ArrayList<String> keyLabels = new ArrayList<>();

        for (char k : number.toCharArray()) {
            int i = "123456789*0#".indexOf(k);
            if (i == -1) return null;
            String label = i == 0 || i == 11 || (i == 9 && !includeAst) ? ""
                    : (langLabels ? ThemeAttrResolver.getLocalizedString(
                    layout.locale == null ? layout.locale =
                            new Locale("en") : layout.locale,
                    keyLabelIds[i], activity) :
                    activity.getResources().getString(keyLabelIds[i])).toUpperCase();
            label += k;
            keyLabels.add(label);
        }

        if (keyLabels.isEmpty()) return null;

        // toArray yields Object[]; copyOf with String[].class produces the typed array the
        // signature promises.
        Object[] ta = keyLabels.toArray();
        return Arrays.copyOf(ta, ta.length, String[].class);
    }
}
