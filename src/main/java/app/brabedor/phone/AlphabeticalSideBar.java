/*
 * Draws a vertical strip of letters beside a RecyclerView list. Touching or dragging over it picks
 * the letter under the finger, asks the adapter (as a SectionIndexer) for that letter's list
 * position, scrolls there and shows the letter in a popup TextView. attachViews must run before
 * the view is measured, laid out or drawn, since those steps read the alphabet. onLayout sizes
 * rows from the view height and pre-renders each letter into a bitmap. onDraw copies those
 * bitmaps, except for the selected row, which it draws live on an accent band.
 */
package app.brabedor.phone;

import app.util.ThemeAttrResolver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sipnetic.app.R;

public class AlphabeticalSideBar extends View
{
  /**
   * Receives true on every down or move that reaches scrolling, and false on up or cancel.
   */
  public interface DragListener
  {
    void setDragging(boolean isDragging);
  }

  private String alphabet;
  private final Paint paint = new Paint();
  /**
   * -1 means no row is highlighted; a row index is kept only while a finger is down.
   */
  private int selectedIndex = -1;
  private SectionIndexer sectionIndexer = null;
  private TextView letterPopup;
  private RecyclerView recyclerView;
  private DragListener dragListener;
  private float itemHeight = 36;
	private float textSize = 28;
	/**
	 * The text size the letter bitmaps were last rendered at; 0 forces the first render.
	 */
	private float textOffset = 0;
  private float density;
	private Bitmap[] letterBitmaps;
  private boolean popupVisible = false;
  /**
   * 0 means no letter is shown yet, so the next letter always updates the popup text.
   */
  private char lastLetter = 0;

	//---------------------------------------------------------------------
  public AlphabeticalSideBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  //---------------------------------------------------------------------
  private void hidePopup()
  {
    if (popupVisible)
    {
      popupVisible = false;
      if (letterPopup != null)
        letterPopup.setVisibility(INVISIBLE);
    }
  }

  //---------------------------------------------------------------------
  public void attachViews(TextView popup, RecyclerView view, DragListener listener)
  {
    // Only the first call takes effect; later calls are ignored.
    if (letterPopup == null)
    {
      alphabet = getResources().getString(R.string.contactAlphabetical);
			letterBitmaps = new Bitmap[alphabet.length()];
      letterPopup = popup;
      density = getResources().getDisplayMetrics().density;
      recyclerView = view;
      // The adapter may still be null here; onTouchEvent tries again.
      sectionIndexer = (SectionIndexer)recyclerView.getAdapter();
      dragListener = listener;
    }
  }

  //---------------------------------------------------------------------
  @Override
  protected void onDetachedFromWindow()
  {
		if (letterPopup != null)
	    letterPopup.setVisibility(GONE);
		super.onDetachedFromWindow();
	}

	//---------------------------------------------------------------------
  @Override
  protected void onDraw(Canvas canvas)
  {
		int textColor = getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorTextSecondary));

    paint.setTextSize(textSize);
    paint.setColor(textColor);
    paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);

    float widthCenter = getMeasuredWidth() / 2.0f;
    float y = getPaddingTop();

    for (int i = 0; i < alphabet.length(); i++)
    {
      if (selectedIndex == i)
      {
        paint.setColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorAccent)));
        canvas.drawRect(0, y, getMeasuredWidth(), y + itemHeight, paint);
        paint.setColor(textColor);
        // The baseline is the row top plus textSize when textOffset equals textSize, matching the
        // pre-rendered bitmaps.
        canvas.drawText(
					String.valueOf(alphabet.charAt(i)),
					widthCenter, y + textOffset - (textOffset - textSize) / 2, paint);
      }
      else
      {
        // Null when bitmap creation failed, so that row is left blank.
        if (letterBitmaps[i] != null)
          canvas.drawBitmap(letterBitmaps[i], 0, y, null);
      }

      y += itemHeight;
    }
  }

	//---------------------------------------------------------------------
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
		int bitmapHeight = (int)(bottom - top) - (getPaddingTop() + getPaddingBottom());

  	if (bitmapHeight < 0)
  	  return;

		// For example, 520 px of content over 26 letters gives itemHeight 20 and textSize 15.
		itemHeight = bitmapHeight / (float)alphabet.length();
		textSize = itemHeight * 3 / 4;

		// Re-renders only when the text size moved by more than one dp (density px). With density
		// 2, a change from 15 to 14.5 keeps the old bitmaps.
		if (Math.abs(textOffset - textSize) > density)
		{
      int bitmapWidth;

      textOffset = textSize;
			bitmapWidth = getMeasuredWidth();

			if (bitmapWidth < 0)
				return;

      Paint bitmapPaint = new Paint();
      bitmapPaint.setTextSize(textOffset);
			bitmapPaint.setColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorTextSecondary)));
			bitmapPaint.setTextAlign(Paint.Align.CENTER);
			bitmapPaint.setAntiAlias(true);

			for (int i = 0; i < letterBitmaps.length; i++)
			{
			  // Frees the old bitmap before it is replaced.
			  if (letterBitmaps[i] != null)
			    letterBitmaps[i].recycle();

				try
				{
					// A failed allocation leaves the slot null, and onDraw then skips that row.
					letterBitmaps[i] = Bitmap.createBitmap(bitmapWidth, (int)itemHeight, Bitmap.Config.ARGB_8888);
				}
				catch (Exception ex)
				{
					letterBitmaps[i] = null;
				}

				if (letterBitmaps[i] != null)
				{
					Canvas bitmapCanvas = new Canvas(letterBitmaps[i]);

          bitmapCanvas.drawText(
  					String.valueOf(alphabet.charAt(i)),
  					(float)bitmapWidth / 2, textOffset - (textOffset - textSize) / 2, bitmapPaint);
    		}
			}
		}
	}

	//---------------------------------------------------------------------
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int desiredWidth;
		int height = MeasureSpec.getSize(heightMeasureSpec);
    float density = getResources().getDisplayMetrics().density;

		// For example, height 1040, 26 letters and density 2 give 1040/26/2 = 20. The floor of 16
		// dp (32 px) then wins.
		desiredWidth = (int)(height / alphabet.length() / density);
		desiredWidth = Math.max(desiredWidth, (int)(16 * density));
    setMeasuredDimension(desiredWidth, height);
  }

	//---------------------------------------------------------------------
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    super.onTouchEvent(event);

    if (letterPopup == null)
      return false;

    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
    {
      // The row is the touch y divided by itemHeight, then clamped to the alphabet range; y 95
      // with itemHeight 20 gives row 4.
      selectedIndex = (int)((int)event.getY() / itemHeight);

      if (selectedIndex >= alphabet.length())
        selectedIndex = alphabet.length() - 1;
      else if (selectedIndex < 0)
        selectedIndex = 0;

      if (sectionIndexer == null)
      {
        // Retries the lookup in case the adapter was set after attachViews.
        sectionIndexer = (SectionIndexer)recyclerView.getAdapter();
        if (sectionIndexer == null)
          return false;
      }

      dragListener.setDragging(true);

      char letter = alphabet.charAt(selectedIndex);
      // The char is widened to its code, so the adapter must number its sections by character
      // value.
      int position = sectionIndexer.getPositionForSection(letter);

      // Scrolls the section's first item to the top of the list; NO_POSITION leaves the list where
      // it is.
      if (position != RecyclerView.NO_POSITION)
        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);

      if (!popupVisible)
      {
        popupVisible = true;
        letterPopup.setVisibility(VISIBLE);
        // Clearing lastLetter makes sure the newly shown popup gets its text set.
        lastLetter = 0;
      }

      // Repaints and updates the popup only when the finger crosses into a different letter.
      if (letter != lastLetter)
      {
        letterPopup.setText(Character.valueOf(letter).toString());
        lastLetter = letter;
    		invalidate();
      }
    }
    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
    {
      selectedIndex = -1;
      lastLetter = 0;

      if (popupVisible)
        hidePopup();

			invalidate();
      dragListener.setDragging(false);
    }

    // Consuming every event once attached keeps the move and up events coming to this view.
    return true;
  }

  //---------------------------------------------------------------------
  void resetSelection()
  {
    // Hides the popup and clears the selection; the view redraws only if a row was highlighted.
    // The DragListener is not notified here.
    boolean refresh = (selectedIndex != -1);

    selectedIndex = -1;
    lastLetter = 0;
    hidePopup();

    if (refresh)
  		invalidate();
  }
}
