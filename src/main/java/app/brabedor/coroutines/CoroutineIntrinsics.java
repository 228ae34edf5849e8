/*
 * Static wrappers over Kotlin's coroutine intrinsics. intercepted delegates to Kotlin's
 * intercepted. getCoroutineSuspended returns CoroutineState.COROUTINE_SUSPENDED through the base
 * class. startCoroutineUninterceptedOrReturn returns the continuation built by
 * createCoroutineUnintercepted.
 */
package app.brabedor.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

abstract public class CoroutineIntrinsics extends CoroutineIntrinsicsBase
{
    static public Continuation startCoroutineUninterceptedOrReturn(Function2 block, Object receiver, Continuation completion)
    {
        return IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
    }

    static public Object getCoroutineSuspended()
    {
        return CoroutineIntrinsicsBase.getCoroutineSuspended();
    }

    static public Continuation intercepted(Continuation continuation)
    {
        return IntrinsicsKt.intercepted(continuation);
    }
}
