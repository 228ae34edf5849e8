package app.brabedor.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.MenuItem;

/**
 * The drawer's navigation view. Adds the status items: each shows its own status icon when
 * checked and a plain icon otherwise, and its title in the status colour when checked. These
 * icons keep their colours; the view's item icon tint applies to the other items only.
 */
public class NavigationView extends com.google.android.material.navigation.NavigationView
{
	public NavigationView(Context context)
	{
		super(context);
	}

	public NavigationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NavigationView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/** The colour of an unchecked item icon: the item icon tint, else the secondary text colour. */
	public int getDefaultColor()
	{
		ColorStateList tint = getItemIconTintList();
		if(tint != null)
			return tint.getDefaultColor();
		// The theme has no item icon tint here, so the unchecked colour comes from the theme's
		// secondary text colour. The TypedArray must be recycled on every path, which is why the
		// finally block is there.
		TypedArray a = getContext().obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try
		{
			ColorStateList csl = a.getColorStateList(0);
			// When the theme does not define the attribute either, this fixed opaque colour is
			// used.
			return csl != null ? csl.getDefaultColor() : 0xFF757575;
		}
		finally
		{
			a.recycle();
		}
	}

	/**
	 * Sets the icons and title colours of a checkable status item: checkedColor and statusIcon
	 * while the item is checked, defaultColor and icon otherwise.
	 */
	public void setStatusItemIcons(int itemId, int checkedColor, int defaultColor, Bitmap statusIcon, Bitmap icon)
	{
		MenuItem item = getMenu().findItem(itemId);
		if(item == null)
			return;
		// If both bitmaps are null, the drawable is empty and the item shows no icon.
		StateListDrawable dr = new UntintedStateListDrawable();
		// StateListDrawable uses the first state that matches. The empty state set matches
		// everything, so the checked state must be added before it, or the status icon never
		// shows.
		if(statusIcon != null)
			dr.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(getResources(), statusIcon));
		if(icon != null)
			dr.addState(new int[0], new BitmapDrawable(getResources(), icon));
		item.setIcon(dr);

		ColorStateList colors = new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
			new int[] { checkedColor, defaultColor });
		// The title is rebuilt from plain text, which drops any span set by an earlier call. The
		// span's ColorStateList then switches the title colour with the checked state.
		SpannableString title = new SpannableString(item.getTitle().toString());
		title.setSpan(new TextAppearanceSpan(null, 0, 0, colors, null), 0, title.length(),
			Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		item.setTitle(title);
	}

	/**
	 * Ignores tinting. It has no constant state, so the item view tints this drawable itself
	 * rather than a fresh copy.
	 */
	private static final class UntintedStateListDrawable extends StateListDrawable
	{
		/**
		 * This is a no-op, so the view's item icon tint cannot recolour the status bitmaps.
		 */
		@Override
		public void setTintList(ColorStateList tint)
		{
		}

		@Override
		public void setTintMode(PorterDuff.Mode tintMode)
		{
		}

		@Override
		public ConstantState getConstantState()
		{
			return null;
		}
	}
}
