package app.brabedor.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Renders drawable resources as tinted bitmaps (drawer status items, list icons, notification
 * large icons) and keeps each rendering, keyed by resource and colours.
 */
final class IconCache
{
	private final Context context;
	/**
	 * Entries are never evicted, so the map grows with each distinct resource and colour
	 * combination. The HashMap has no locking.
	 */
	private final HashMap<String, Bitmap> icons = new HashMap<>();

	IconCache(Context context)
	{
		this.context = context;
	}

	/** Icon res drawn in color at its own size; flags are part of the key only (callers pass 0). */
	Bitmap getIcon(int res, int color, int flags)
	{
		// The i, t and l prefixes keep the three kinds of rendering apart for the same resource
		// and colours.
		String key = "i" + res + ":" + color + ":" + flags;
		Bitmap icon = icons.get(key);
		if (icon == null) {
			// mutate() keeps the colour filter set in render() from reaching other users of the
			// same drawable's shared state.
			Drawable drawable = context.getResources().getDrawable(res, null).mutate();
			// Drawables without an intrinsic size report -1, so the size is held at least 1, since
			// createBitmap rejects sizes of 0 or less.
			int w = Math.max(1, drawable.getIntrinsicWidth());
			int h = Math.max(1, drawable.getIntrinsicHeight());
			icon = render(drawable, color, w, h, 0, 0);
			icons.put(key, icon);
		}
		return icon;
	}

	/** Icon res drawn in color over a disc of backColor. */
	Bitmap getTwoColorIcon(int res, int color, int backColor)
	{
		String key = "t" + res + ":" + color + ":" + backColor;
		Bitmap icon = icons.get(key);
		if (icon == null) {
			Drawable drawable = context.getResources().getDrawable(res, null).mutate();
			// A square bitmap keeps the disc round.
			int size = Math.max(1, Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
			icon = render(drawable, color, size, size, backColor, 0);
			icons.put(key, icon);
		}
		return icon;
	}

	/** A notification large icon: largeRes in foreground colour, centred on a disc of background colour. */
	Bitmap createIcon(int largeRes, int foreground, int background)
	{
		String key = "l" + largeRes + ":" + foreground + ":" + background;
		Bitmap icon = icons.get(key);
		if (icon == null) {
			// The size is 64 dp in pixels. For example, density 2.0 gives 128 px and an inset of
			// 32, so the drawable fills the middle 64 px.
			int size = (int) (64 * context.getResources().getDisplayMetrics().density);
			Drawable drawable = context.getResources().getDrawable(largeRes, null).mutate();
			icon = render(drawable, foreground, size, size, background, size / 4);
			icons.put(key, icon);
		}
		return icon;
	}

	private static Bitmap render(Drawable drawable, int color, int w, int h, int discColor, int inset)
	{
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A disc colour of 0 means no disc, so a fully transparent disc cannot be asked for.
		if (discColor != 0) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(discColor);
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		}
		// SRC_IN keeps the drawable's alpha and replaces its colours with color.
		drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		drawable.setBounds(inset, inset, w - inset, h - inset);
		drawable.draw(canvas);
		return bitmap;
	}
}
