package app.widget;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.B5_2;

/**
 * Abstract base for constraint layouts; subclasses supply the B5_2 members.
 */
public abstract class BaseConstraintView extends ConstraintLayout implements B5_2 {

    public static boolean enabled;

    protected BaseConstraintView() {
        super(null, null);
    }
}
