package app.brabedor.coroutines;

abstract class CoroutineIntrinsicsBase extends CoroutineIntrinsicsCore
{
    /**
     * Always the COROUTINE_SUSPENDED enum constant.
     */
    static public Object getCoroutineSuspended()
    {
        return CoroutineState.COROUTINE_SUSPENDED;
    }
}
