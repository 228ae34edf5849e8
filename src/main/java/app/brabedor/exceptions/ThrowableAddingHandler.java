package app.brabedor.exceptions;

import checks.NullChecks;
import platform.PlatformHelper;

import androidx.core.graphics.JU_2;

public class ThrowableAddingHandler extends PlatformHelper
{
    /**
     * Both throwables must be non-null before exception is attached to cause.
     */
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) 
    {
        NullChecks.checkNotNull(cause, "cause");
        NullChecks.checkNotNull(exception, "exception");
        JU_2.fe(cause, exception);
    }
}
