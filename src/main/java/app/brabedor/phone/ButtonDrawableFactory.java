/*
 * Builds tinted button bitmaps from drawable resources and keeps them in a per-instance map keyed
 * by resource and colors. createTintedBitmap decodes the resource, can paint a filled circle
 * behind it, and recolors the icon's opaque pixels with the tint. The two getCached methods look
 * up or fill the map, and createStateDrawable combines a gray-blended pressed/focused bitmap with
 * the plain one. blendColors and blendWithBackground mix two colors channel by channel.
 */
package app.brabedor.phone;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.HashMap;
import java.util.Locale;

// Creates and caches bitmaps or drawables for round buttons
class ButtonDrawableFactory
{
    /**
     * Pressed or focused states match only while the view is also enabled; a disabled view falls
     * through to the default entry.
     */
    private static final int[] pressedStateSet = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    private static final int[] focusedStateSet = {android.R.attr.state_focused, android.R.attr.state_enabled};
    private final Resources resources;
    /**
     * Raw map from String key to Bitmap; both cache methods cast on read. Only puts appear here,
     * so each distinct key keeps its bitmap for the factory's lifetime.
     */
    private final HashMap bitmapCache;

    ButtonDrawableFactory (Resources resources)
    {
        this.resources = resources;
        bitmapCache = new HashMap<String, Bitmap>();
    }

    /**
     * Mixes each RGB channel linearly, mask weighted by maskFactor and background by the rest, and
     * returns an opaque color because alpha is dropped. With the 0x33999999 mask the factor is
     * 0x33/255 = 0.2, so a red channel of 255 becomes 153*0.2 + 255*0.8 = 234.6, truncated to 234.
     */
    private static int blendColors (int mask, int background, float maskFactor)
    {
        float backgroundFactor = 1.0f - maskFactor;

        int red = (int) (Color.red(mask) * maskFactor + Color.red(background) * backgroundFactor);
        int green = (int) (Color.green(mask) * maskFactor + Color.green(background) * backgroundFactor);
        int blue = (int) (Color.blue(mask) * maskFactor + Color.blue(background) * backgroundFactor);

        // Clamping keeps each channel in 0..255 if maskFactor falls outside 0..1.
        if (red < 0)
            red = 0;
        else if (red > 0xFF)
            red = 0xFF;
        if (green < 0)
            green = 0;
        else if (green > 0xFF)
            green = 0xFF;
        if (blue < 0)
            blue = 0;
        else if (blue > 0xFF)
            blue = 0xFF;

        return Color.rgb(red, green, blue);
    }

    /**
     * Gives the same color that the pressed state of createStateDrawable uses.
     */
    static int blendWithBackground (int color)
    {
        // Blend the color with a translucent gray mask
        return ButtonDrawableFactory.blendColors(0x33999999, color, Color.alpha(0x33999999) / 255.0f);
    }

    private Bitmap createTintedBitmap (int resourceID, int color, int backgroundColor)
    {
        // Returns null when the resource can't be decoded as a bitmap; the cache methods then
        // store that null.
        Bitmap masterBitmap = BitmapFactory.decodeResource(resources, resourceID);

        if (masterBitmap == null)
            return null;

        int width = masterBitmap.getWidth(), height = masterBitmap.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(resultBitmap);

        // A backgroundColor of 0 means no circle is drawn, so a fully transparent circle can't be
        // requested. The radius leaves a 1.5 pixel margin: a 96 pixel wide bitmap gets center 48
        // and radius 46.5.
        if (backgroundColor != 0)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawCircle(width / 2, height / 2, width / 2 - 3 / 2.0f, paint);
        }

        // SRC_IN keeps each icon pixel's alpha and replaces its color with the tint, so the icon
        // shape is drawn in one color over the circle.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(masterBitmap, 0, 0, paint);
        // The decoded master is needed only for this draw; recycling it frees its pixels at once,
        // while resultBitmap holds the output.
        masterBitmap.recycle();

        return resultBitmap;
    }

    Bitmap getCachedCircleBitmap (int resourceID, int tintColor, int backgroundColor)
    {
        // Three hex fields joined by hyphens; getCachedBitmap uses two, so keys from the two
        // methods can't collide.
        String key = String.format(Locale.ROOT, "%X-%X-%X", resourceID, tintColor, backgroundColor);
        Bitmap resultBitmap = (Bitmap) bitmapCache.get(key);

        if (resultBitmap != null)
            return resultBitmap;

        // A null result is stored too, but it reads back as a miss, so a resource that fails to
        // decode is decoded again on every call.
        resultBitmap = createTintedBitmap(resourceID, tintColor, backgroundColor);

        bitmapCache.put (key, resultBitmap);
        return resultBitmap;
    }

    Bitmap getCachedBitmap (int resourceID, int tintColor)
    {
        String key = String.format(Locale.ROOT, "%X-%X", resourceID, tintColor);
        Bitmap resultBitmap = (Bitmap) bitmapCache.get(key);

        if (resultBitmap != null)
            return resultBitmap;

        // Shares the map with getCachedCircleBitmap but passes 0 as background, so no circle is
        // drawn.
        resultBitmap = createTintedBitmap(resourceID, tintColor, 0);

        bitmapCache.put (key, resultBitmap);
        return resultBitmap;
    }

    // Composes StateListDrawable from custom tinted bitmap resources
    Drawable createStateDrawable (int resourceID, int tintColor)
    {
        StateListDrawable drawable = new StateListDrawable();

        // Blend the color with a translucent gray mask
        int activeColor = ButtonDrawableFactory.blendColors(0x33999999, tintColor,
                                                            Color.alpha(0x33999999) / 255.0f);
        // Pressed and focused share one BitmapDrawable built from the blended color; its bitmap
        // comes from the shared cache.
        BitmapDrawable activeDrawable = new BitmapDrawable(resources, getCachedBitmap(resourceID, activeColor));

        drawable.addState(ButtonDrawableFactory.pressedStateSet, activeDrawable);
        drawable.addState(ButtonDrawableFactory.focusedStateSet, activeDrawable);

        BitmapDrawable inactiveDrawable = new BitmapDrawable(resources, getCachedBitmap(resourceID, tintColor));
        // StateListDrawable picks the first state set that matches, so this empty catch-all set
        // has to be added after the pressed and focused entries.
        drawable.addState(new int[]{}, inactiveDrawable);

        return drawable;
    }
}
