/*
 * Shrinks the text size one pixel at a time, from the maximum down to the minimum (both in dp),
 * until a StaticLayout of the text fits the space inside the padding. The chosen size is then
 * applied to the view, and the layout's extent becomes the measured size. When the height spec is
 * unspecified, the view is measured 1px tall and no fitting is done.
 */
package app.brabedor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class AutoResizeTextView extends TextView {
	private float minTextSize = 12;
	private float maxTextSize = 28;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This sets the size on the view's own paint. The returned width is the wrap width passed to
	 * StaticLayout, so in practice the fit test is decided by height.
	 */
	private TextMeasure measureLayout(int availableWidth, float textSize) {
		TextPaint paint = this.getPaint();
		paint.setTextSize(textSize);
		Layout l = new StaticLayout(this.getText(), paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		return new TextMeasure(l.getWidth(), l.getHeight());
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		int measuredWidth;
		int measuredHeight;
		// Without a height bound there is nothing to fit against, so the view reports a height of
		// 1px.
		if (heightSpecMode != MeasureSpec.UNSPECIFIED) {
			int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
			int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
			TextMeasure m = this.fitTextToBounds(maxWidth - horizontalPadding, maxHeight - verticalPadding);
			measuredWidth = m.width;
			measuredHeight = m.height;
			// A zero result means empty text or no room inside the padding, so the view takes the
			// full spec size.
			if (measuredWidth != 0 && measuredHeight != 0) {
				if (widthSpecMode == MeasureSpec.EXACTLY) measuredWidth = maxWidth;
				else measuredWidth += horizontalPadding;
				measuredHeight += verticalPadding;
				this.setMeasuredDimension(measuredWidth, measuredHeight);
			} else {
				this.setMeasuredDimension(maxWidth, maxHeight);
			}
		} else {
			this.setMeasuredDimension(maxWidth, 1);
		}
	}

	public TextMeasure fitTextToBounds(int width, int height) {
		CharSequence text = this.getText();
		if (text != null && text.length() != 0 && height > 0 && width > 0) {
			float density = this.getResources().getDisplayMetrics().density;
			float minTextSize = this.minTextSize * density;
			float textSize = this.maxTextSize * density;
			TextMeasure mf;
			while (true) {
				mf = this.measureLayout(width, textSize);
				// The loop stops once the text fits or the minimum is reached. With density 2.0
				// and the defaults, it tries 56px, 55px and so on down to 24px, and at 24px the
				// text may still overflow.
				if (mf.height <= height && mf.width <= width || !(textSize > minTextSize)) {
					break;
				}

				textSize -= 1.0F;
			}

			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, because textSize is already scaled by density.
			this.setTextSize(0, textSize);
			this.setLineSpacing(0.0F, 1.0F);
			this.setText("");
			this.setText(text);
			return mf;
		} else {
			return new TextMeasure(0, 0);
		}
	}

	/**
	 * The value is in dp and only takes effect on the next fitTextToBounds.
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
	}

	private static class TextMeasure {
		int width;
		int height;

		TextMeasure(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
