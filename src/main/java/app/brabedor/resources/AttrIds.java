/*
 * Holds integer resource attribute IDs as static finals, written as literals except for one that
 * is set in the static block.
 */
package app.brabedor.resources;

abstract public class AttrIds
{
    public static final int alpha = 2130968627;
    public static final int coordinatorLayoutStyle;
    public static final int font = 2130969189;
    public static final int fontProviderAuthority = 2130969191;
    public static final int fontProviderCerts = 2130969192;
    public static final int fontProviderFetchStrategy = 2130969193;
    public static final int fontProviderFetchTimeout = 2130969194;
    public static final int fontProviderPackage = 2130969195;
    public static final int fontProviderQuery = 2130969196;
    public static final int fontStyle = 2130969198;
    public static final int fontVariationSettings = 2130969199;
    public static final int fontWeight = 2130969200;
    public static final int keylines = 2130969298;
    public static final int layout_anchor = 2130969309;
    public static final int layout_anchorGravity = 2130969310;
    public static final int layout_behavior = 2130969311;
    public static final int layout_dodgeInsetEdges = 2130969360;
    public static final int layout_insetEdge = 2130969371;
    public static final int layout_keyline = 2130969372;
    public static final int statusBarBackground = 2130969686;
    public static final int ttcIndex = 2130969889;

    static
    {
        // Because it is assigned in the static block, this field is not a constant variable.
        // Readers load it at run time instead of inlining the number, and it cannot serve as a
        // switch case label.
        coordinatorLayoutStyle = 2130968976;
    }
}
