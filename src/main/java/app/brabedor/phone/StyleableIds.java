/*
 * Holds attribute id arrays for custom views and preferences and, for each array, int constants
 * giving each attribute's position in it. Android's obtainStyledAttributes takes such an array and
 * returns a TypedArray whose entry i holds the value of attribute i, so each constant works only
 * with the array of the same prefix. The arrays mix framework ids from android.R.attr with numeric
 * ids, and the numeric ids rise within each array. Adding or removing an attribute shifts every
 * position after it, so the constants must be renumbered with it.
 */
package app.brabedor.phone;

// Styleable attribute indices and arrays
public abstract class StyleableIds
{
    // SimpleMenuPopup attributes
    public static final int SimpleMenuPopup_dialogElevation = 0;
    /**
     * Positions 0 to 10 follow the SimpleMenuPopup array, so maxUnits at 9 reads its tenth entry.
     */
    public static final int SimpleMenuPopup_dialogItemPadding = 1;
    public static final int SimpleMenuPopup_dialogMarginHorizontal = 2;
    public static final int SimpleMenuPopup_dialogMarginVertical = 3;
    public static final int SimpleMenuPopup_dialogMaxWidth = 4;
    public static final int SimpleMenuPopup_listElevation = 5;
    public static final int SimpleMenuPopup_listItemPadding = 6;
    public static final int SimpleMenuPopup_listMarginHorizontal = 7;
    public static final int SimpleMenuPopup_listMarginVertical = 8;
    public static final int SimpleMenuPopup_maxUnits = 9;
    public static final int SimpleMenuPopup_unit = 10;

    /**
     * Eleven entries, one for each index constant above, in the same order.
     */
    public static final int[] SimpleMenuPopup = new int[]{
            2130969053,
            2130969055,
            2130969057,
            2130969058,
            2130969059,
            2130969390,
            2130969392,
            2130969394,
            2130969395,
            2130969457,
            2130969890
    };

    // SimpleMenuPreference attributes
    public static final int SimpleMenuPreference_android_popupMenuStyle = 0;
    /**
     * These three indices address SimpleMenuPreference, whose framework attributes sit at 0 and 1.
     */
    public static final int SimpleMenuPreference_android_popupTheme = 1;
    public static final int SimpleMenuPreference_popupBackgroundRadius = 2;

    /**
     * Indexes the one-entry Theme array, not SimpleMenuPreference.
     */
    public static final int Theme_simpleMenuPreferenceStyle = 0;

    /**
     * The framework attributes come first, then the one numeric entry at 2, read as
     * popupBackgroundRadius.
     */
    public static final int[] SimpleMenuPreference = new int[] {
            android.R.attr.popupMenuStyle,
            android.R.attr.popupTheme,
            2130969560
    };

    /**
     * A single entry, read at index 0 through Theme_simpleMenuPreferenceStyle.
     */
    public static final int[] Theme = new int[]{
            2130969648
    };

    // ActionButton attributes
    public static final int ActionButton_backgroundColor = 0;
    /**
     * Eight indices, 0 to 7, for the ActionButton array.
     */
    public static final int ActionButton_borderWidth = 1;
    public static final int ActionButton_defaultSize = 2;
    public static final int ActionButton_elevation = 3;
    public static final int ActionButton_isSquare = 4;
    public static final int ActionButton_pressedTranslationZ = 5;
    public static final int ActionButton_rippleColor = 6;
    public static final int ActionButton_useCompatShadow = 7;

    /**
     * Entry 3, elevation, holds the same id as entry 1 of BottomNavigationView, so both views read
     * one attribute at different positions.
     */
    public static final int[] ActionButton = new int[] {
            2130968649,
            2130968683,
            2130969045,
            2130969101,
            2130969265,
            2130969580,
            2130969605,
            2130969894
    };

    // BottomNavigationView attributes
    public static final int BottomNavigationView_android_minHeight = 0;
    /**
     * Elevation sits at 1 here because minHeight takes position 0.
     */
    public static final int BottomNavigationView_elevation = 1;
    public static final int BottomNavigationView_itemBackground = 2;
    public static final int BottomNavigationView_itemHorizontalTranslationEnabled = 3;
    public static final int BottomNavigationView_itemIconSize = 4;
    public static final int BottomNavigationView_itemIconTint = 5;
    public static final int BottomNavigationView_itemRippleColor = 6;
    public static final int BottomNavigationView_itemTextColor = 7;
    public static final int BottomNavigationView_menu = 8;
    /**
     * Nine entries, indexed 0 to 8 by the constants above.
     */
    public static final int[] BottomNavigationView = new int[]{
            android.R.attr.minHeight,
            2130969101,
            2130969267,
            2130969270,
            2130969272,
            2130969273,
            2130969279,
            2130969293,
            2130969461
    };

    // CenterLayout layout attributes
    public static final int CenterLayout_Layout_layout_heightRatio = 0;
    /**
     * Two positions for the two-entry CenterLayout_Layout array.
     */
    public static final int CenterLayout_Layout_layout_widthRatio = 1;

    public static final int[] CenterLayout_Layout = new int[]{
            2130969370,
            2130969378
    };

    // CropImageView attributes
    public static final int CropImageView_cropAspectRatioX = 0;
    /**
     * Thirty-two indices, 0 to 31, each equal to its id's offset from the first CropImageView
     * entry.
     */
    public static final int CropImageView_cropAspectRatioY = 1;
    public static final int CropImageView_cropAutoZoomEnabled = 2;
    public static final int CropImageView_cropBackgroundColor = 3;
    public static final int CropImageView_cropBorderCornerColor = 4;
    public static final int CropImageView_cropBorderCornerLength = 5;
    public static final int CropImageView_cropBorderCornerOffset = 6;
    public static final int CropImageView_cropBorderCornerThickness = 7;
    public static final int CropImageView_cropBorderLineColor = 8;
    public static final int CropImageView_cropBorderLineThickness = 9;
    public static final int CropImageView_cropFixAspectRatio = 10;
    public static final int CropImageView_cropFlipHorizontally = 11;
    public static final int CropImageView_cropFlipVertically = 12;
    public static final int CropImageView_cropGuidelines = 13;
    public static final int CropImageView_cropGuidelinesColor = 14;
    public static final int CropImageView_cropGuidelinesThickness = 15;
    public static final int CropImageView_cropInitialCropWindowPaddingRatio = 16;
    public static final int CropImageView_cropMaxCropResultHeightPX = 17;
    public static final int CropImageView_cropMaxCropResultWidthPX = 18;
    public static final int CropImageView_cropMaxZoom = 19;
    public static final int CropImageView_cropMinCropResultHeightPX = 20;
    public static final int CropImageView_cropMinCropResultWidthPX = 21;
    public static final int CropImageView_cropMinCropWindowHeight = 22;
    public static final int CropImageView_cropMinCropWindowWidth = 23;
    public static final int CropImageView_cropMultiTouchEnabled = 24;
    public static final int CropImageView_cropSaveBitmapToInstanceState = 25;
    public static final int CropImageView_cropScaleType = 26;
    public static final int CropImageView_cropShape = 27;
    public static final int CropImageView_cropShowCropOverlay = 28;
    public static final int CropImageView_cropShowProgressBar = 29;
    public static final int CropImageView_cropSnapRadius = 30;
    public static final int CropImageView_cropTouchRadius = 31;

    /**
     * The ids are consecutive, so entry i is the first id plus i; cropSnapRadius at 30 maps to
     * 2130969024.
     */
    public static final int[] CropImageView = new int[]{
            2130968994,
            2130968995,
            2130968996,
            2130968997,
            2130968998,
            2130968999,
            2130969000,
            2130969001,
            2130969002,
            2130969003,
            2130969004,
            2130969005,
            2130969006,
            2130969007,
            2130969008,
            2130969009,
            2130969010,
            2130969011,
            2130969012,
            2130969013,
            2130969014,
            2130969015,
            2130969016,
            2130969017,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969022,
            2130969023,
            2130969024,
            2130969025
    };

    // ForegroundCheckTextView attributes
    public static final int ForegroundCheckTextView_android_foreground = 0;
    /**
     * Foreground and its gravity are framework attributes at 0 and 1, and foregroundInsidePadding
     * is the numeric entry at 2.
     */
    public static final int ForegroundCheckTextView_android_foregroundGravity = 1;
    public static final int ForegroundCheckTextView_foregroundInsidePadding = 2;

    public static final int[] ForegroundCheckTextView = new int[]{
            android.R.attr.foreground,
            android.R.attr.foregroundGravity,
            2130969202
    };

    // RoundButton attributes
    public static final int RoundButton_activeColor = 0;
    /**
     * Six indices, 0 to 5, for the RoundButton array.
     */
    public static final int RoundButton_caption = 1;
    public static final int RoundButton_checkColor = 2;
    public static final int RoundButton_image = 3;
    public static final int RoundButton_inactiveColor = 4;
    public static final int RoundButton_vibration = 5;

    /**
     * The last index, vibration at 5, reads the highest id, 2130969900.
     */
    public static final int[] RoundButton = new int[] {
            2130968614,
            2130968716,
            2130968738,
            2130969242,
            2130969250,
            2130969900
    };
}
