package app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

/**
 * Abstract base for constraint layouts; subclasses supply the NestedScrollingParent3 members.
 */
public abstract class BaseConstraintView extends ConstraintLayout implements NestedScrollingParent3 {

    public static boolean enabled;

    protected BaseConstraintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
