/*
 * Overrides Kotlin's addSuppressed. It rejects null arguments through Intrinsics checks, then
 * attaches exception to cause with Throwable.addSuppressed.
 */
package app.brabedor.exceptions;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableAddingHandler extends PlatformImplementations
{
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) 
    {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        cause.addSuppressed(exception);
    }
}
