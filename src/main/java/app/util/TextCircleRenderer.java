/*
 * Draws a filled circle with a label centred in it, sizing the text so its bounding box fits
 * inside the circle, and converts Drawables to Bitmaps. drawCircleWithText measures the label with
 * measureTextBounds and turns the fitted box into a text size with textSizeFor. It can cap that
 * size with a second sample string, so different labels share one size. The caller's Paint is
 * changed here and not restored.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public abstract class TextCircleRenderer {

  private static int textSizeFor(Rect textRect) {

    // Text size is 80% of the fitted box height. Example: radius 20 and a square label give
    // B≈14.1, a box from -14 to 14 of height 28, and size 22. Sizes under 4 become 0, which tells
    // the caller to skip the text.
    int textSize = (int) ((double) textRect.height() * 0.8);
    if(textSize < 4) return 0;
    return textSize;
  }

  private static Rect measureTextBounds(Paint paint, String text, double a) {
    // measure at a reference size to get the text's aspect ratio
    final int MT = 96;
    paint.setTextSize(MT);
    Rect textBounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), textBounds);
    // An empty label measures zero by zero, so k1 is NaN, the box collapses to zero and no text is
    // drawn.
    double k1 = (double) textBounds.width() / (double) textBounds.height();
    // half-sizes of a rectangle with aspect ratio k1 inscribed in a circle of radius a:
    // A = k1 * B, A^2 + B^2 = a^2  =>  B^2 = a^2 / (k1^2 + 1)
    double B = Math.sqrt((a * a) / (k1 * k1 + 1));
    double A = k1 * B;
    // The box is centred on the origin, and the int casts truncate toward zero.
    textBounds.set((int) -A, (int) -B, (int) A, (int) B);
    return textBounds;
  }

  public static void drawCircleWithText(Canvas canvas, Paint paint, String text,
      int centerX, int centerY, int radius, int circleColor, int textColor, String textSizeBy) {
    // A colour of 0 skips the fill, so only the text is drawn.
    if(circleColor != 0) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(circleColor);
      canvas.drawCircle(centerX, centerY, radius, paint);
    }

    Rect textBounds = measureTextBounds(paint, text, (double) radius);
    int textSize = textSizeFor(textBounds);
    if(textSizeBy != null) {
      Rect otherTextBounds = measureTextBounds(paint, textSizeBy, (double) radius);
      int otherTextSize = textSizeFor(otherTextBounds);
      // The smaller size wins, so a label never grows past the size textSizeBy would get.
      if(textSize > otherTextSize) textSize = otherTextSize;
    }
    if(textSize != 0) {
      paint.setTextSize(textSize);
      // Re-measures at the final size, overwriting the fitted box with the real glyph bounds used
      // for centring.
      paint.getTextBounds(text, 0, text.length(), textBounds);
      paint.setColor(textColor);
      paint.setTextAlign(Paint.Align.CENTER);
      // The baseline is placed so the glyph bounds end half their height below centerY, which puts
      // their vertical middle on centerY.
      int yPos = centerY + (textBounds.height() >> 1) - textBounds.bottom;
      canvas.drawText(text, centerX, yPos, paint);
    }
  }

  public static Bitmap drawableToBitmap(Drawable drawable) {
    // A BitmapDrawable's own bitmap is returned rather than a copy, so the caller shares it with
    // the drawable.
    if(drawable instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      if(bitmapDrawable.getBitmap() != null) {
        return bitmapDrawable.getBitmap();
      }
    }

    Bitmap bitmap;
    // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, are drawn into a
    // single pixel.
    if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      // Single color bitmap will be created of 1x1 pixel
      bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    } else {
      bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
          drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(bitmap);
    // This also changes the drawable's own bounds to the bitmap's size.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

}
