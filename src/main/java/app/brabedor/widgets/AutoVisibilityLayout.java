/*
 * Lays out its children in one row or column, centering the whole group along the main axis and
 * each child across it. On each measure, every child not flagged alwaysVisible is made visible,
 * and all children are measured. If their total extent on the main axis exceeds the available
 * space, the children flagged hideable (and not alwaysVisible) are set to GONE and the rest are
 * measured again. Layout then places only the non-GONE children.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AutoVisibilityLayout extends ViewGroup {
	private int orientation;

	public AutoVisibilityLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoVisibilityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.orientation = LinearLayout.VERTICAL;
	}

	/**
	 * The measure and layout code cast every child's params to VisibilityLayoutParams, so no other
	 * type is accepted.
	 */
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof AutoVisibilityLayout.VisibilityLayoutParams;
	}

	protected LayoutParams generateDefaultLayoutParams() {
		return new AutoVisibilityLayout.VisibilityLayoutParams();
	}

	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new AutoVisibilityLayout.VisibilityLayoutParams(this.getContext(), attrs);
	}

	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new AutoVisibilityLayout.VisibilityLayoutParams(p);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		int childCount = this.getChildCount();
		int childrenWidth = 0;
		int childrenHeight = 0;

		// The first pass sums each visible child's extent plus margins along the main axis only.
		for(int i = 0; i < childCount; ++i) {
			View c = this.getChildAt(i);
			if (c.getVisibility() != GONE) {
				VisibilityLayoutParams lp = (VisibilityLayoutParams) c.getLayoutParams();
				int measuredWidth = c.getMeasuredWidth();
				int measuredHeight = c.getMeasuredHeight();
				if (this.orientation == LinearLayout.VERTICAL) {
					childrenHeight += measuredHeight + lp.topMargin + lp.bottomMargin;
				} else {
					childrenWidth += measuredWidth + lp.leftMargin + lp.rightMargin;
				}
			}
		}

		int x = 0;
		int y = 0;
		if (this.orientation == LinearLayout.VERTICAL) {
			// This centers the group and goes negative on overflow: a height of 100 with children
			// totalling 140 gives y = -20.
			y = (height - childrenHeight) / 2;
		} else {
			x = (width - childrenWidth) / 2;
		}

		for(int i = 0; i < childCount; ++i) {
			View c = this.getChildAt(i);
			if (c.getVisibility() != GONE) {
				VisibilityLayoutParams lp = (VisibilityLayoutParams) c.getLayoutParams();
				int measuredWidth = c.getMeasuredWidth();
				int measuredHeight = c.getMeasuredHeight();
				if (this.orientation == LinearLayout.VERTICAL) {
					// Each child is centered on its own on the cross axis, and margins on that
					// axis are not counted.
					x = (width - measuredWidth) / 2;
					y += lp.topMargin;
					c.layout(x, y, x + measuredWidth, y + measuredHeight);
					y += measuredHeight + lp.bottomMargin;
				} else {
					y = (height - measuredHeight) / 2;
					x += lp.leftMargin;
					c.layout(x, y, x + measuredWidth, y + measuredHeight);
					x += measuredWidth + lp.rightMargin;
				}
			}
		}

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// For UNSPECIFIED the limit is MAX_VALUE, so the overflow test never hides anything and
		// the final size comes from the content.
		int widthSize = Integer.MAX_VALUE;
		if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
		}

		int heightSize = Integer.MAX_VALUE;
		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
		}

		int childCount = this.getChildCount();
		int maxWidth = 0;
		int maxHeight = 0;

		for(int i = 0; i < childCount; ++i) {
			View child = this.getChildAt(i);
			VisibilityLayoutParams lp = (VisibilityLayoutParams) child.getLayoutParams();
			// Resetting to VISIBLE on every pass lets children that were hidden earlier come back
			// when more space is available.
			if (!lp.alwaysVisible) {
				child.setVisibility(View.VISIBLE);
			}

			MarginLayoutParams mp = (MarginLayoutParams) lp;
			// Each child is measured against the full parent spec with no used space, so the sum
			// only serves to decide whether to hide children.
			this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			int w = child.getMeasuredWidth() + mp.leftMargin + mp.rightMargin;
			int h = child.getMeasuredHeight() + mp.topMargin + mp.bottomMargin;
			if (this.orientation == LinearLayout.VERTICAL) {
				maxHeight += h;
				if (w > maxWidth) {
					maxWidth = w;
				}
			} else {
				maxWidth += w;
				if (h > maxHeight) {
					maxHeight = h;
				}
			}
		}

		// Children do not fit: hide the hideable ones and measure the rest again
		if ((this.orientation == LinearLayout.VERTICAL ? maxHeight > heightSize : maxWidth > widthSize)) {
			maxWidth = 0;
			maxHeight = 0;
			for(int i = 0; i < childCount; ++i) {
				View child = this.getChildAt(i);
				VisibilityLayoutParams lp = (VisibilityLayoutParams) child.getLayoutParams();
				// alwaysVisible overrides hideable. The remaining children are not checked again,
				// so they may still overflow.
				if (lp.alwaysVisible || !lp.hideable) {
					MarginLayoutParams mp = (MarginLayoutParams) lp;
					this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
					int w = child.getMeasuredWidth() + mp.leftMargin + mp.rightMargin;
					int h = child.getMeasuredHeight() + mp.topMargin + mp.bottomMargin;
					if (this.orientation == LinearLayout.VERTICAL) {
						maxHeight += h;
						if (w > maxWidth) {
							maxWidth = w;
						}
					} else {
						maxWidth += w;
						if (h > maxHeight) {
							maxHeight = h;
						}
					}
				} else {
					child.setVisibility(GONE);
				}
			}
		}

		// AT_MOST shrinks to the content but not past the limit. For example, with AT_MOST 300,
		// content of 200 gives 200 and content of 400 stays at 300.
		if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
			if (maxWidth < widthSize) {
				widthSize = maxWidth;
			}
		} else if (widthMode == MeasureSpec.EXACTLY) {
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
		}

		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			if (maxHeight < heightSize) {
				heightSize = maxHeight;
			}
		} else if (heightMode == MeasureSpec.EXACTLY) {
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
		}

		this.setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Expects LinearLayout.VERTICAL or HORIZONTAL. It requests no relayout, so the change applies
	 * on the next measure.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public static class VisibilityLayoutParams extends MarginLayoutParams {
		boolean hideable;
		boolean alwaysVisible;

		VisibilityLayoutParams() {
			// -1 is MATCH_PARENT for both width and height.
			this(-1, -1);
		}

		VisibilityLayoutParams(int w, int h) {
			super(w, h);
			this.hideable = false;
		}

		/**
		 * Params inflated from XML read only the standard size and margin attributes, so both
		 * flags start false.
		 */
		VisibilityLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		/**
		 * Only hideable is copied from a source of the same type, and alwaysVisible starts false.
		 */
		VisibilityLayoutParams(LayoutParams lp) {
			super(lp);
			if (lp instanceof AutoVisibilityLayout.VisibilityLayoutParams) {
				this.hideable = ((AutoVisibilityLayout.VisibilityLayoutParams)lp).hideable;
			}
		}

		public boolean getAlwaysVisible() {
			return this.alwaysVisible;
		}

		public void setHideable(boolean value) {
			this.hideable = value;
		}

		public void setAlwaysVisible(boolean value) {
			this.alwaysVisible = value;
		}
	}
}
