/*
 * Returns the CoroutineState.COROUTINE_SUSPENDED constant as the suspension marker.
 */
package app.brabedor.coroutines;

abstract class CoroutineIntrinsicsBase
{
    static public Object getCoroutineSuspended()
    {
        return CoroutineState.COROUTINE_SUSPENDED;
    }
}
