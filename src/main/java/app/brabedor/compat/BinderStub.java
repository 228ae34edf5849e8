/*
 * Base for local binder services. The constructor attaches the object under its interface name.
 * onTransact then checks the caller's interface token before it passes user-range codes to the
 * subclass's dispatchTransact.
 */
package app.brabedor.compat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface
{
    public final IBinder asBinder()
    {
        return this;
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        // codes above the user range are handled by Binder itself first
        if(code > IBinder.LAST_CALL_TRANSACTION)
        {
            boolean result = super.onTransact(code, data, reply, flags);
            // A system code that Binder does not handle also reaches dispatchTransact, and it gets
            // there without the token check.
            if(result) return true;
        }
        else
            data.enforceInterface(getInterfaceDescriptor());
        return dispatchTransact(code, data, reply, flags);
    }

    protected abstract boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags);

    protected BinderStub(String interfaceName)
    {
        attachInterface(this, interfaceName);
    }
}
