/*
 * Three states; COROUTINE_SUSPENDED is the marker that getCoroutineSuspended returns.
 */
package app.brabedor.coroutines;

public enum CoroutineState
{
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
