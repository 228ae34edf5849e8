/*
 * Connects the Android telecom framework to the app's SIP calls. For each incoming or outgoing
 * request it looks up an existing call by an integer "id" extra. For outgoing requests with no
 * such call, it starts a new one from the dialled URI. The call is wrapped in a
 * SipTelecomConnection marked as VoIP audio, and that connection is stored back on the call.
 * Incoming connections start in the ringing state and outgoing ones in the dialing state.
 */
package app.brabedor.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

@SuppressLint("LongLogTag")
public final class TelecomConnectionService extends ConnectionService
{
public @Override void onCreate()
{
super.onCreate();
Log.v("TelecomConnectionService", "onCreate");
}

//------------------------------------------------------------------------------------

public @Override Connection onCreateIncomingConnection(PhoneAccountHandle pAH, final ConnectionRequest req)
{
Log.v("TelecomConnectionService", "onCreateIncomingConnection");
// Incoming ids are read from the nested EXTRA_INCOMING_CALL_EXTRAS bundle, not from the request's
// top-level extras; -1 stands for "no id".
Bundle b = req.getExtras().getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
String s;
PhoneApplication application = (PhoneApplication)getApplication();
PhoneApplication.SIPCall call = null;
int id;
SipTelecomConnection c = null;
if (b != null)
	{
	id = b.getInt("id", -1);
	Log.v("TelecomConnectionService", "onCreateIncomingConnection: using call id " + id);
	if (id != -1)
		call = application.getCallById(id);
	}
if (call != null)
	{
	Uri u = Uri.parse(call.address.formatAddress());
	// An unparsable address makes this return null rather than a failed connection.
	if (u == null)
		return null;
	c = new SipTelecomConnection(call, application);
	c.setAddress(u, TelecomManager.PRESENTATION_ALLOWED);
	c.setCallerDisplayName(call.getDisplayName(getResources()), TelecomManager.PRESENTATION_ALLOWED);
	c.setAudioModeIsVoip(true);
	c.setRinging();
	call.connection = c;
	s = "onCreateIncomingConnection: uri=" + u;
	}
	else s = "onCreateIncomingConnection: call not found";
Log.v("TelecomConnectionService", s);
// c is still null when no call matched the id, so null is returned.
return c;
}

//------------------------------------------------------------------------------------

public @Override Connection onCreateOutgoingConnection(PhoneAccountHandle pAH, final ConnectionRequest req)
{
Uri address = req.getAddress();
Log.v("TelecomConnectionService", "onCreateOutgoingConnection: uri=" + address);
PhoneApplication application = (PhoneApplication)getApplication();
PhoneApplication.SIPCall call = null;
Bundle extras = req.getExtras();
int id;
SipTelecomConnection c;
String dialString;
if (extras != null)
	{
	// For outgoing requests the id comes from the request's own extras.
	id = extras.getInt("id", -1);
	Log.v("TelecomConnectionService", "onCreateOutgoingConnection: using call id " + id);
	if (id != -1)
		call = application.getCallById(id);
	}
	else Log.e("TelecomConnectionService", "onCreateOutgoingConnection: no extras");
if (call == null) // We need to create the call.
	{
	// id is reused here as the selected account's id and passed with the dial string to
	// CallTarget.
	id = application.accountManager.getSelectedId();
	dialString = null;
	// Only the number of a recognised call scheme is dialled; any other scheme leaves dialString
	// null and the request fails.
	if (address != null && PhoneApplication.isCallScheme(address.getScheme()))
		dialString = address.getSchemeSpecificPart();
	Log.v("TelecomConnectionService", "onCreateOutgoingConnection: dialString=" + dialString);
	if (dialString == null) // We were making a call, but cannot recognize the scheme that we are handling?
		return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
	// A null result from startCall becomes a failed connection with DisconnectCause.ERROR, the
	// same as an unrecognised scheme.
	call = application.startCall(new PhoneApplication.CallTarget(dialString, id));
	if (call == null) // Something went wrong.
		return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
	}
c = new SipTelecomConnection(call, application);
c.setAudioModeIsVoip(true);
// address is checked only on the creation path; when an existing call was found it is passed
// through as the request supplied it.
c.setAddress(address, TelecomManager.PRESENTATION_ALLOWED);
c.setCallerDisplayName(call.getDisplayName(getResources()), TelecomManager.PRESENTATION_ALLOWED);
c.setDialing();
// Links the call to its connection in the same way as the incoming path.
call.connection = c;
return c;
}

//------------------------------------------------------------------------------------

public @Override boolean onUnbind(Intent action)
{
Log.v("TelecomConnectionService", "onUnbind");
return super.onUnbind(action);
}

//------------------------------------------------------------------------------------
} // TelecomConnectionService
