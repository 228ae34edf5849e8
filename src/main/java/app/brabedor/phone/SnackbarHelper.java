/*
 * Queues snackbar messages per activity and shows at most one at a time, falling back to a toast
 * when the activity's window is not visible. Entries hold their activity weakly and expire after
 * 15 s unless already turned into a snackbar, and the queue takes at most 8. shownEntry marks the
 * entry on screen: the Snackbar callbacks move an entry from the queue to shownEntry when it
 * appears and, on dismissal, show the next pending entry for the same activity if that activity is
 * visible. setActivityVisible resumes the queue when an activity returns.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.sipnetic.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SnackbarHelper
{
	private final PhoneApplication app;
	private QueuedSnackbar shownEntry;
	private final List queue;

	SnackbarHelper (PhoneApplication _app)
	{
		app = _app;
		queue = new ArrayList ();
	}


	private QueuedSnackbar findPendingEntry (Activity activity, long now)
	{
		// Entries of collected activities are dropped, as are this activity's entries that already
		// have a snackbar or are stale. For example, an entry created at 1000 is returned up to
		// now = 16000 and removed at 16001.
		for (int i = 0; i < queue.size(); ) {
			QueuedSnackbar entry = (QueuedSnackbar) queue.get (i);
			Activity a = (Activity) entry.activityRef.get ();
			if (a == null) {
				queue.remove (i);
				continue;
			}
			if (a != activity) {
				i++;
				continue;
			}
			if ((entry.snackbar == null) && (entry.createdAt + 15000 >= now))
				return (entry);
			queue.remove (i);
		}
		return (null);
	}


	private void enqueue (Activity activity, View rootView, CharSequence text, boolean longDuration)
	{
		if ((activity == null) || (rootView == null))
			return;

		// Once 8 entries are queued, across all activities, further messages are dropped, not
		// queued.
		if (queue.size() >= 8)
			return;

		long now = System.currentTimeMillis ();
		queue.add (new QueuedSnackbar (now, null, activity, rootView, text, longDuration));

		if (shownEntry != null)
			return;

		// Never null, since the entry just added qualifies. It may be an older pending entry,
		// which is shown first.
		QueuedSnackbar entry = findPendingEntry (activity, now);
		Snackbar snackbar = createSnackbar (entry.view, entry.text, entry.longDuration);
		if (snackbar != null) {
			entry.snackbar = snackbar;
			shownEntry = entry;
			snackbar.show ();
		} else
			queue.remove (entry);
	}


	public static int getSnackbarColor (Context context)
	{
		int[] attr_id = new int[1];
		attr_id[0] = R.attr.snackbarStyle;
		TypedArray a = context.obtainStyledAttributes (attr_id);
		int styleId = a.getResourceId (0, -1);
		a.recycle ();
		// Returns 0 when the theme has no snackbarStyle or when that style has no colorAccent.
		if (styleId == -1)
			return (0);
		attr_id[0] = R.attr.colorAccent;
		a = context.obtainStyledAttributes (styleId, attr_id);
		int color = a.getColor (0, 0);
		a.recycle ();
		return (color);
	}


	private void enqueueOnContent (Activity activity, View rootView, CharSequence text, boolean longDuration)
	{
		enqueue (activity, rootView.findViewById (android.R.id.content), text, longDuration);
	}


	static class QueuedSnackbar {
		WeakReference activityRef;
		boolean visible;
		long createdAt;
		Snackbar snackbar;
		View view;
		CharSequence text;
		boolean longDuration;

		QueuedSnackbar (long _createdAt, Snackbar _snackbar, Activity _activity, View _view, CharSequence _text, boolean _longDuration)
		{
			activityRef = new WeakReference (_activity);
			visible = true;
			createdAt = _createdAt;
			snackbar = _snackbar;
			view = _view;
			text = _text;
			longDuration = _longDuration;
		}
	}


	private Snackbar createSnackbar (View view, CharSequence text, boolean longDuration)
	{
		// 0 is the long duration, -1 the short one
		int duration = longDuration ? 0 : -1;

		Snackbar snackbar;
		try {
			snackbar = Snackbar.make (view, text, duration);
		}
		catch (IllegalArgumentException | OutOfMemoryError ex) {
			// A failed make abandons every queued message, not just this one.
			shownEntry = null;
			queue.clear ();
			return (null);
		}
		snackbar.setAnimationMode (Snackbar.ANIMATION_MODE_SLIDE);

		View v = snackbar.getView ();
		TextView tv = (TextView) v.findViewById (R.id.snackbar_text);
		if (tv != null)
			tv.setMaxLines (3);

		snackbar.addCallback (new Snackbar.Callback () {
			@Override
			public void onDismissed (Snackbar transientBottomBar, int event) {
				if (shownEntry == null)
					return;

				Activity a = (Activity) shownEntry.activityRef.get ();
				// Cleared first so the next snackbar can take over; that snackbar becomes
				// shownEntry in onShown.
				shownEntry = null;

				if (a == null)
					return;

				long now = System.currentTimeMillis ();
				QueuedSnackbar entry = findPendingEntry (a, now);
				// Nothing more is shown until setActivityVisible reports the activity visible
				// again.
				if ((entry == null) || (!entry.visible))
					return;

				Snackbar snackbar = createSnackbar (entry.view, entry.text, entry.longDuration);
				if (snackbar != null) {
					entry.snackbar = snackbar;
					snackbar.show ();
				} else
					queue.remove (entry);
			}

			@Override
			public void onShown (Snackbar transientBottomBar) {
				forgetSnackbar ((Snackbar) transientBottomBar);
			}

			private void forgetSnackbar (Snackbar snackbar) {
				// Matches by identity, so only the entry created for this snackbar leaves the
				// queue.
				for (int i = 0; i < queue.size(); i++) {
					QueuedSnackbar entry = (QueuedSnackbar) queue.get (i);
					if (entry.snackbar != snackbar)
						continue;
					shownEntry = entry;
					queue.remove (i);
					break;
				}
			}
		});

		return (snackbar);
	}


	void show (Activity activity, CharSequence text, boolean longDuration, boolean toast)
	{
		boolean shown = false;
		if (activity != null) {
			Window window = activity.getWindow ();
			if (window != null) {
				View decorView = window.getDecorView ();
				// The message is queued only while the decor view is visible. Otherwise it is
				// shown as a toast if toast is set, or dropped.
				if ((decorView != null) && (decorView.getVisibility() == View.VISIBLE)) {
					enqueueOnContent (activity, decorView.getRootView (), text, longDuration);
					shown = true;
				}
			}
		}
		if ((!shown) && toast)
			Toast.makeText (app, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show ();
	}


	void setActivityVisible (Activity activity, boolean visible)
	{
		for (int i = 0; i < queue.size(); i++) {
			QueuedSnackbar entry = (QueuedSnackbar) queue.get (i);
			// Updates every entry of this activity. Showing resumes only when the activity becomes
			// visible and nothing is on screen.
			if (entry.activityRef.get () == activity)
				entry.visible = visible;
		}
		if (!visible)
			return;

		if (shownEntry != null)
			return;

		long now = System.currentTimeMillis ();
		QueuedSnackbar entry = findPendingEntry (activity, now);
		if (entry == null)
			return;

		Snackbar snackbar = createSnackbar (entry.view, entry.text, entry.longDuration);
		if (snackbar != null) {
			entry.snackbar = snackbar;
			snackbar.show ();
		} else
			queue.remove (entry);
	}
}
