/*
 * Draws the drawer-arrow icon from its parent class and, when enabled, a filled dot over it in an
 * anti-aliased paint that starts opaque red; both setters redraw only when the value actually
 * changes.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

public class BadgeDrawable extends DrawerArrowDrawable
{
	private final Paint badgePaint;
	private boolean showBadge;

	public BadgeDrawable(Context ctx)
	{
		super(ctx);
		badgePaint = new Paint();
		badgePaint.setColor(0xFFFF0000);
		badgePaint.setAntiAlias(true);
	}

	public void setBadgeColor(int color)
	{
		if(badgePaint.getColor() != color)
		{
			badgePaint.setColor(color);
			invalidateSelf();
		}
	}
	public void setBadgeVisible(boolean visible)
	{
		if(showBadge != visible)
		{
			showBadge = visible;
			invalidateSelf();
		}
	}
	@Override
	public void draw(Canvas c)
	{
		super.draw(c);
		if(!showBadge)
			return;
		final Rect r = getBounds();
		// The dot's centre ends up at 80% of the width and 20% of the height, with a radius of 20%
		// of the width; with 100x100 bounds that is (80, 20) with radius 20, which reaches the top
		// edge.
		float x = r.width() * 0.9f;
		float y = r.height() * 0.1f;
		float radius = r.width() * 0.2f;

		// badge dot near the top-right corner
		c.drawCircle(x - r.width() * 0.1f, y + r.height() * 0.1f, radius, badgePaint);
	}
}
