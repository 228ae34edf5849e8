/*
 * Draws an audio waveform for one event into an offscreen bitmap and overlays playback progress on
 * it. The event is an opaque long handle. setData and size changes ask the WaveformDataSource for
 * min/max sample pairs sized to the view width, and redraw renders them once into the bitmap.
 * onDraw then only copies the bitmap and shades the played part. Touches go to a WaveformListener:
 * while playing, a touch seeks to the touched fraction of the duration; otherwise a tap reports
 * the event.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.util.ThemeAttrResolver;

import com.sipnetic.app.R;

public class WaveformView extends View implements GestureDetector.OnGestureListener {

    public interface WaveformDataSource {
        /**
         * The result is read as pairs, with the low value at the even index and the high value at
         * the odd index, one pair per pixel column; numSamples receives the view width.
         */
        short[] loadSamples(long eventPtr, int numSamples);
    }

    public interface WaveformListener {
        void onEventTapped(WaveformView view, long eventPtr);
        void onSeekRequested(long eventPtr, int position);
    }

    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    private Paint paint;
    private short[] samples = null;

    /**
     * 0 means no event: taps are not reported and setData loads no samples for it.
     */
    private long eventPtr;
    private int  viewWidth;
    private int  viewHeight;
    private int  position;
    private int  duration;
    private boolean isPlaying;

    private WaveformDataSource dataSource;
    private WaveformListener   eventListener;
    private GestureDetector    gestureDetector;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initialize();
    }

    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);

        // Placeholder so redraw and onDraw have a canvas before the first layout; onSizeChanged
        // replaces it.
        bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);

        gestureDetector = new GestureDetector(this.getContext(), this, null);
    }

    private void seekToTouch(MotionEvent event) {
        // Maps x linearly onto the duration. Example: duration 60000 and x 100 in a 400 px view
        // give 15000. eventListener is non-null at both call sites.
        int pos = (int)(duration * event.getX() / viewWidth);
        eventListener.onSeekRequested(eventPtr, pos);
    }

    private void redraw() {
        int color = this.getResources().getColor(
            ThemeAttrResolver.resolveAttrResourceId(this.getContext(),
                R.attr.colorMessagesText));

        // Clears the whole bitmap to transparent before redrawing.
        bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        paint.setStyle(Paint.Style.FILL);
        // Theme text color with its alpha forced to 0xc0; the center line is drawn even when there
        // are no samples.
        paint.setColor(0xc0000000 | (color & 0xffffff));
        bitmapCanvas.drawLine(0, viewHeight/2, viewWidth, viewHeight/2, paint);

        if (samples == null)
            return;

        // Draws at most one column per pixel, limited by the number of complete pairs.
        int nSamples = Math.min(samples.length/2, viewWidth);
        int hHeight  = viewHeight / 2;

        // Each column holds a min/max sample pair
        for (int ii = 0; ii < nSamples; ++ii) {
            // Full scale 0x7fff maps to 1.5 half-heights, so loud parts clip at the edges.
            // Example: half-height 50 with samples -16384 and 16384 gives -37 and 37 after
            // truncation, a line from y 87 to y 13.
            final float amplitude = 1.5f * (float)hHeight;
            int ystart = (int)((float)samples[ii * 2 + 0] / 0x7fff *
                amplitude);

            // The low value is clamped only at the bottom edge and the high value only at the top
            // edge, matching the pair order.
            if (ystart < -hHeight)
                ystart = -hHeight;

            int yend = (int)(amplitude * ((float)samples[ii * 2 + 1] /
                0x7fff));

            if (yend > hHeight)
                yend = hHeight;

            bitmapCanvas.drawLine(ii, hHeight - ystart, ii,
                hHeight - yend, paint);
        }
    }

    public void setProgress(int progress, int length) {
        // Repaints only on a real change, and only while playing.
        if ((position != progress) || (duration != length)) {
            position = progress;
            duration = length;

            if (isPlaying)
                this.invalidate();
        }
    }

    public long getEventPtr() {
        return eventPtr;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);

        // No shading at position 0 or with an unknown duration, which also avoids dividing by
        // zero. Example: width 400 at position 15000 of 60000 shades 100 px.
        if ((duration != 0) && (position != 0)) {
            // This overwrites the shared paint color; redraw sets its own color before drawing.
            paint.setColor(0x4f000000);
            canvas.drawRect(0, 0,
                viewWidth * position / duration, viewHeight, paint);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press runs the view's standard long-click handling.
        this.performLongClick();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (eventListener != null) {
            // While playing, a tap seeks; otherwise it reports the event, and it is ignored when
            // there is no event.
            if (isPlaying)
                this.seekToTouch(event);
            else {
                if (eventPtr == 0)
                    return false;

                eventListener.onEventTapped(this, eventPtr);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if ((w <= 0) || (h <= 0))
            return;

        // Samples depend only on width, so a change in height alone re-renders the existing
        // samples into the new bitmap.
        boolean newSize =  (viewWidth != w);
        viewWidth  = w;
        viewHeight = h;

        // The old bitmap is recycled to free its pixels before a bitmap of the new size replaces
        // it.
        if (bitmap != null)
            bitmap.recycle();

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);

        if (newSize && (dataSource != null))
            samples = dataSource.loadSamples(eventPtr, viewWidth);

        this.redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the view falls back to standard View touch handling.
        if (eventListener == null)
            return super.onTouchEvent(event);

        // While playing, seeking happens on touch down, and the gesture detector is skipped for
        // that event.
        if (isPlaying && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            this.seekToTouch(event);
            return true;
        }

        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setData(long newEvent) {
        // Reloads when the event changes or nothing has been loaded yet. dataSource must be set
        // once the view has a width and the event is non-zero.
        if ((samples == null) || (eventPtr != newEvent)) {
            eventPtr = newEvent;

            // Before layout viewWidth is 0, so loading waits for onSizeChanged, which loads
            // because the width then changes.
            if ((viewWidth != 0) && (newEvent != 0))
                samples = dataSource.loadSamples(newEvent, viewWidth);

            this.redraw();
        }
    }

    public void setDataSource(WaveformDataSource source) {
        dataSource = source;
    }

    public void setEventListener(WaveformListener listener) {
        eventListener = listener;
    }

    public void setIsPlaying(boolean playing) {
        // Only affects later touches and progress updates; it does not repaint.
        isPlaying = playing;
    }
}
