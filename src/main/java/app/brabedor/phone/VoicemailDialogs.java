/*
 * Shows a dialog listing the accounts that have new or old voicemail, one row per account with its
 * message counts and a call button. showVoicemailDialog gathers the counts from AccountManager and
 * returns false, showing nothing, when no account has messages. A row's call button dismisses the
 * dialog, selects that account and asks the application to call voicemail through the current
 * MainActivity.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sipnetic.app.R;

import java.util.ArrayList;
import app.util.ThemeAttrResolver;

public abstract class VoicemailDialogs
{
	/**
	 * One row's data, copied from an account's message-waiting counts.
	 */
	private static final class VoicemailInfo {
		int accountId;
		String accountName;
		int newCount, oldCount;
	}


	private static final class VoicemailAdapter extends ArrayAdapter {
		private AlertDialog dialog;

		VoicemailAdapter (Context context, int resId, ArrayList items)
		{
			super (context, resId, items);

			// Set by showVoicemailDialog after the dialog is built, so that rows can dismiss it.
			dialog = null;
		}


		private void selectAccount (int accId)
		{
			// Does nothing, without error, when there is no MainActivity instance or no
			// AccountManager; by then the dialog is already dismissed.
			MainActivity activity = MainActivity.getInstance ();
			if (activity == null)
				return;
			PhoneApplication app = (PhoneApplication) getContext ().getApplicationContext ();
			AccountManager _am = app.accountManager;
			if (_am == null)
				return;
			_am.selectAccount (accId);
			app.callVoicemail (activity, true);
		}


		private void onCallClicked (int accId, View v)
		{
			if (dialog != null)
				dialog.dismiss ();
			selectAccount (accId);
		}


		@Override
		public View getView (final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate (R.layout.voicemail_item, parent, false);
			}

			final VoicemailInfo vi = (VoicemailInfo) getItem (position);
			TextView tv = (TextView) convertView.findViewById (R.id.accountName);
			tv.setText (vi.accountName);
			Resources res = getContext ().getResources ();
			tv = (TextView) convertView.findViewById (R.id.voicemailText);
			// With only one kind of message, the long plural form is used, and new messages alone
			// are drawn in the accent colour. For example, 0 new and 3 old gives the old-messages
			// text for 3.
			if ((vi.newCount == 0) || (vi.oldCount == 0)) {
				if (vi.newCount == 0)
					tv.setText (res.getQuantityString (R.plurals.voicemailOldMessagesLong, vi.oldCount, vi.oldCount));
				else {
					String s = res.getQuantityString (R.plurals.voicemailNewMessagesLong,
                                                                          vi.newCount, vi.newCount);
					SpannableStringBuilder spb = new SpannableStringBuilder (s);
					spb.setSpan (new ForegroundColorSpan (res.getColor (ThemeAttrResolver.resolveAttrResourceId (getContext (), R.attr.colorAccent))),
                                                             0, s.length (), 0);
					tv.setText (spb);
				}
			}
			else {
				String oldMsgs = res.getQuantityString (R.plurals.voicemailOldMessagesShort, vi.oldCount, vi.oldCount);
				String newMsgs = res.getQuantityString (R.plurals.voicemailNewMessagesShort, vi.newCount, vi.newCount);
				// With both counts present, the short forms are combined and the plural word is
				// chosen by the old count. The accent span covers the first newMsgs.length
				// characters, so the format must place the new-message part first.
				String s = res.getString (R.string.voicemailOldAndNewMessages, newMsgs, oldMsgs,
                                                          res.getQuantityString (R.plurals.voicemailMessages, vi.oldCount));
				SpannableStringBuilder spb = new SpannableStringBuilder (s);
				spb.setSpan (new ForegroundColorSpan (res.getColor (ThemeAttrResolver.resolveAttrResourceId (getContext (), R.attr.colorAccent))),
                                                      0, newMsgs.length (), 0);
				tv.setText (spb);
			}

			ImageView iv = (ImageView) convertView.findViewById (R.id.ivCall);
			int accId = vi.accountId;
			// accId is captured at each bind, so a recycled row calls the account it currently
			// shows.
			iv.setOnClickListener (v -> onCallClicked (accId, v));

			return (convertView);
		}
	}


	private static void onCloseClicked (DialogInterface dialog, int which)
	{
	}


	static boolean showVoicemailDialog (Activity activity, AccountManager _am)
	{
		ArrayList voicemails = new ArrayList ();
		for (int i = 0; i < _am.accountInfos.length; i++) {
			AccountManager.SIPAccountInfo ai = _am.accountInfos[i];
			// An account is listed when either count is above zero, and its name comes from the
			// settings entry at settingsIndex.
			if ((ai.mwNewCount <= 0) && (ai.mwOldCount <= 0))
				continue;
			VoicemailInfo vi = new VoicemailInfo ();
			vi.accountId = ai.id;
			vi.accountName = _am.accounts[ai.settingsIndex].getAccountName ();
			vi.newCount = ai.mwNewCount;
			vi.oldCount = ai.mwOldCount;
			voicemails.add (vi);
		}
		if (voicemails.isEmpty ())
			return (false);

		AlertDialog.Builder b = new AlertDialog.Builder (activity);
		ListView lv = new ListView (activity);
		VoicemailAdapter adapter = new VoicemailAdapter (activity, R.layout.voicemail_item, voicemails);
		lv.setAdapter (adapter);
		b.setView (lv);
		b.setTitle (R.string.titleVoicemail);
		b.setNegativeButton (R.string.btnClose, (dlg, i) -> onCloseClicked (dlg, i));
		AlertDialog dlg = b.create ();
		adapter.dialog = dlg;
		dlg.show ();

		return (true);
	}
}
