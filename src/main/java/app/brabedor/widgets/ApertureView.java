/*
 * Draws a translucent dim over the whole view except a rectangular aperture, with white L-shaped
 * marks at its four corners. `setAperture` sets the rectangle and triggers a redraw only when an
 * edge actually changes. If the rectangle is empty or inverted, the whole view is dimmed.
 * Measuring falls back to a 100dp square when the parent gives no bound.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ApertureView extends View {
	private int top;
	private int right;
	private int bottom;
	private int left;
	private final Paint handlePaint = new Paint();
	private final Paint dimPaint;
	private final int handleLength;
	private final int handleThickness;
	private final int defaultWidth;
	private final int defaultHeight;

	public ApertureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.handlePaint.setAntiAlias(true);
		// -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
		this.handlePaint.setColor(-1);
		float density = this.getResources().getDisplayMetrics().density;
		// This size is used only when the parent's spec is UNSPECIFIED. With density 2.0 it
		// becomes 200px in each direction.
		this.defaultWidth = defaultHeight = (int) (density * 100);
		// Handle sizes are given in dp and converted to pixels: with density 2.0 the arms are 80px
		// long and 8px thick.
		this.handleLength = (int) (40 * density);
		this.handleThickness = (int) (4 * density);
		this.dimPaint = new Paint();
		this.dimPaint.setStyle(Paint.Style.FILL);
		// This value is the ARGB int 0x80000000, which is black at half opacity.
		this.dimPaint.setColor(-2147483648);
	}

	/**
	 * Coordinates are in this view's pixel space. Setting the same rectangle again skips the
	 * invalidate.
	 */
	public void setAperture(int left, int top, int right, int bottom) {
		boolean changed = false;
		if (this.left != left) {
			this.left = left;
			changed = true;
		}
		if (this.top != top) {
			this.top = top;
			changed = true;
		}
		if (this.right != right) {
			this.right = right;
			changed = true;
		}
		if (this.bottom != bottom) {
			this.bottom = bottom;
			changed = true;
		}
		if (changed) invalidate();
	}

	protected void onDraw(Canvas canvas) {
		float w = this.getWidth();
		float h = this.getHeight();
		// A zero-width, zero-height or inverted aperture falls to the else branch and dims
		// everything.
		if (this.left < this.right && this.top < this.bottom) {
			// The top and bottom strips only span left to right so they do not overlap the side
			// strips. Overlapping translucent fills would draw darker bands.
			canvas.drawRect(0.0F, 0.0F, this.left, h, this.dimPaint);
			canvas.drawRect(this.right, 0.0F, w, h, this.dimPaint);
			canvas.drawRect(this.left, 0.0F, this.right, this.top, this.dimPaint);
			canvas.drawRect(this.left, this.bottom, this.right, h, this.dimPaint);
			// Each corner gets one horizontal and one vertical bar, both drawn inside the aperture
			// so together they form an L.
			canvas.drawRect(this.left, this.top, this.left + this.handleLength, this.top + this.handleThickness, this.handlePaint);
			canvas.drawRect(this.left, this.top, this.left + this.handleThickness, this.top + this.handleLength, this.handlePaint);
			canvas.drawRect(this.right - this.handleLength, this.top, this.right, this.top + this.handleThickness, this.handlePaint);
			canvas.drawRect(this.right - this.handleThickness, this.top, this.right, this.top + this.handleLength, this.handlePaint);
			canvas.drawRect(this.left, this.bottom - this.handleThickness, this.left + this.handleLength, this.bottom, this.handlePaint);
			canvas.drawRect(this.left, this.bottom - this.handleLength, this.left + this.handleThickness, this.bottom, this.handlePaint);
			canvas.drawRect(this.right - this.handleLength, this.bottom - this.handleThickness, this.right, this.bottom, this.handlePaint);
			canvas.drawRect(this.right - this.handleThickness, this.bottom - this.handleLength, this.right, this.bottom, this.handlePaint);
		} else {
			canvas.drawRect(0.0F, 0.0F, w, h, this.dimPaint);
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize;
		int heightSize;
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		// UNSPECIFIED gets the default size. AT_MOST and EXACTLY both take the full size the
		// parent offers.
		if (mode != MeasureSpec.AT_MOST && mode != MeasureSpec.EXACTLY) widthSize = this.defaultWidth;
		else widthSize = MeasureSpec.getSize(widthMeasureSpec);
		mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode != MeasureSpec.AT_MOST && mode != MeasureSpec.EXACTLY) heightSize = this.defaultHeight;
		else heightSize = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(widthSize, heightSize);
	}
}
