/*
 * RecyclerView that tracks a pinch-zoom factor without applying it to its own drawing; it only
 * reports the factor to a ScaleChangeListener. Each touch goes first to the RecyclerView and then
 * to a ScaleGestureDetector. The detector's listener multiplies, clamps and reports the factor
 * during the pinch and again when it ends.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

public class ScaledRecyclerView extends RecyclerView{

    private ScaleGestureDetector scaleDetector;
    /**
     * The range defaults to 1.0 to 1.0, so pinching keeps the factor at 1.0 until setScaleRange
     * widens it.
     */
    private float minScale = 1.0f;
    private float maxScale = 1.0f;
    private float scaleFactor = 1.0f;
    /**
     * Must be set before the first pinch, since both scale callbacks call it without a null check.
     */
    private ScaleChangeListener scaleChangeListener;

    public ScaledRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleDetector();
    }

    public void initScaleDetector() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
    }

    public void setScaleRange(float min, float max) {
        this.minScale = min;
        this.maxScale = max;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The RecyclerView's own result is ignored and true is returned, so the view keeps getting
        // the full event stream the detector needs.
        super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }

    public void setOnScaleChangeListener(ScaleChangeListener listener) {
        this.scaleChangeListener = listener;
    }

    /**
     * Sets the factor directly, with no clamping and no listener call; the next pinch step starts
     * from this value.
     */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector reports the change since the previous step, so the stored factor builds
            // up. Example: with range 0.5 to 2.0 and factor 1.0, steps of 1.5 and 1.5 give 1.5,
            // then 2.25, which is clamped to 2.0.
            scaleFactor *= detector.getScaleFactor();

            // Ограничиваем масштаб
            scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));

            // Вызываем слушатель изменения масштаба
            scaleChangeListener.onScaleChanged(scaleFactor);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // onScale has already applied the last step's factor, so the stored value is final.
            scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));

            // Вызываем слушатель завершения масштабирования
            scaleChangeListener.onScaleFinished(scaleFactor);
        }
    }

    public interface ScaleChangeListener {
        void onScaleChanged(float scaleFactor);
        void onScaleFinished(float finalScaleFactor);

    }
}
