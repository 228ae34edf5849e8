/*
 * Base for client-side binder proxies. A subclass builds a request with createRequestParcel, which
 * writes the interface token from descriptor, and then adds its arguments. It sends the parcel
 * with transact for a two-way call or transactOneway for a one-way call. Both senders recycle the
 * data parcel, so a parcel must not be touched after it is sent.
 */
package app.brabedor.compat;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface
{
    protected final Parcel createRequestParcel()
    {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected final void transact(int code, Parcel data) throws RemoteException
    {
        Parcel reply = Parcel.obtain();
        try
        {
            binder.transact(code, data, reply, 0);
            // readException rethrows an exception written by the remote side, so a remote failure
            // surfaces here as a local one.
            reply.readException();
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int code, Parcel data)
    {
        try
        {
            // the one-way call goes out with the given transaction code
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        }
        catch(RemoteException ex)
        {
            throw rethrowUnchecked(ex);
        }
        finally
        {
            data.recycle();
        }
    }

    public final IBinder asBinder()
    {
        return binder;
    }

    protected RemoteProxy(IBinder binder, String interfaceName)
    {
        this.binder = binder;
        this.descriptor = interfaceName;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private final IBinder binder;
    private final String descriptor;
}
