/*
 * Turns a numeric event code into localized alert text, but only when bit 0 of the native flags
 * for that event is set. Codes 0 through 13 each map to one string resource, and any other code or
 * a clear bit gives null.
 */
package app.brabedor.phone;

import android.content.Context;

import com.sipnetic.app.R;

abstract class EventAlert{
	static String getAlertText(Context context, int evt){
		// This runs before the switch, so a clear bit returns null even for a known code: flags of
		// 3 pass and flags of 2 do not.
		if((getEventAlertFlags(evt)&1)==0)
			return null;
		int id;
		switch(evt){
			case 0:
				id=R.string.appEventIncomingMessage;
				break;
			case 1:
				id=R.string.appEventMessageSendingError;
				break;
			case 2:
				id=R.string.appEventAccountRegistered;
				break;
			case 3:
				id=R.string.appEventAccountP2P;
				break;
			case 4:
				id=R.string.appEventAccountRegistrationFailure;
				break;
			case 5:
				id=R.string.appEventEncryptionEnabled;
				break;
			case 6:
				id=R.string.appEventEncryptionDisabled;
				break;
			case 7:
				id=R.string.appEventSMSMessageSentSuccessfully;
				break;
			case 8:
				id=R.string.appEventSMSMessageSendingError;
				break;
			case 9:
				id=R.string.appEventMSRPStatusOk;
				break;
			case 10:
				id=R.string.appEventMSRPStatusFailure;
				break;
			case 11:
				id=R.string.appEventAutoAnswerCall;
				break;
			case 12:
				id=R.string.appEventAutoAcceptFile;
				break;
			case 13:
				id=R.string.appEventRegistrationLost;
				break;
			default:
				// Codes outside 0 to 13 have no text.
				return null;
		}
		return context.getResources().getString(id);
	}

	private static native int getEventAlertFlags(int evt);
}
