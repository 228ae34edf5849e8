package app.brabedor.phone;

import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.sipnetic.app.R;

import stubs.contacts.ContactsProviderStub;
import stubs.engine.Engine;

/** What the tests share: the app as the device starts it, with the engine stand-in. */
final class TestApp
{
    private TestApp()
    {
    }

    static PhoneApplication app()
    {
        // Robolectric builds the application class the manifest names, so this cast holds only
        // while that class is PhoneApplication.
        return (PhoneApplication) RuntimeEnvironment.getApplication();
    }

    /** An account saved the way the wizard saves one. */
    static AccountManager.SIPAccount addAccount(final String user, final String domain)
    {
        final PhoneApplication app = app();
        app.loadAccounts();
        final AccountManager.SIPAccount account = AccountManager.newAccount();
        account.user = user;
        account.authUser = user;
        account.authPassword = "secret";
        account.domain = domain;
        PrefsActivityAccountList.appendAccount(app.accountManager, account);
        return account;
    }

    /** Starts the app from the launcher with one account, and returns the main screen. */
    static MainActivity startWithAccount()
    {
        addAccount("alice", "sip.example.org");
        return (MainActivity) follow(launch(OnboardingActivity.class, new Intent(Intent.ACTION_MAIN)).get());
    }

    static <T extends Activity> ActivityController<T> launch(final Class<T> cls, final Intent intent)
    {
        // The intent names the activity as its component, as one started by the system does, so
        // getIntent().getComponent() is set.
        intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName());
        // as on a device, a screen that finishes in onCreate goes no further
        final ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        if (!c.get().isFinishing())
            c.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Follows the activities that each screen starts, as the system would; returns the last. */
    static Activity follow(Activity activity)
    {
        // At most ten hops, so two screens that start each other cannot loop forever; a longer
        // chain stops at the tenth screen.
        for (int i = 0; i < 10; i++)
        {
            ShadowLooper.idleMainLooper();
            final Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity removes what it returns, so an implicit intent is dropped
            // here, not left for a later call.
            if (next == null || next.getComponent() == null)
                break;
            activity = start(next);
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Activity start(final Intent intent)
    {
        try
        {
            // The intent must be explicit: a null component throws NullPointerException, which the
            // catch does not take.
            return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).get();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Settings root: a tap on the group with this title. */
    static void clickGroup(final PrefsActivityRoot root, final int title)
    {
        final ListView groups = root.findViewById(R.id.prefGroupList);
        int pos = 0;
        // The title must be in the list, because the loop stops only on a match.
        while (!root.getString(title).equals(text(groups.getAdapter().getView(pos, null, groups), R.id.title)))
            pos++;
        groups.performItemClick(null, pos, pos);
    }

    /** The user turns a switch on: Settings, the group with this title, the switch, Back. Returns the switch's state. */
    static boolean switchOn(final int group, final String key)
    {
        final PrefsActivityRoot root = launch(PrefsActivityRoot.class, new Intent()).get();
        clickGroup(root, group);
        final ShadowActivity.IntentForResult started = Shadows.shadowOf(root).getNextStartedActivityForResult();
        // The same request is also queued as a plain started activity; taking it here keeps a
        // later follow from opening the editor again.
        Shadows.shadowOf(root).getNextStartedActivity();
        final PrefsActivitySimple editor = (PrefsActivitySimple) start(started.intent);
        final TwoStatePreference pref = ((BasePrefsFragment) editor.getSupportFragmentManager()
            .findFragmentById(R.id.prefsFragment)).findPreference(key);
        // performClick toggles, so a switch that was already on ends off, and the returned state
        // shows that.
        pref.performClick();
        ShadowLooper.idleMainLooper();
        final boolean on = pref.isChecked();
        editor.getOnBackPressedDispatcher().onBackPressed();
        // Robolectric does not hand one built activity's result to another, so this delivers it to
        // the root as onActivityResult would.
        Shadows.shadowOf(root).receiveResult(started.intent, Shadows.shadowOf(editor).getResultCode(),
            Shadows.shadowOf(editor).getResultIntent());
        return on;
    }

    /** A finger drags this row of the list across most of its width, to the right or to the left, and lifts. */
    static void swipe(final RecyclerView list, final View row, final boolean right)
    {
        final int[] at = new int[2];
        list.getLocationOnScreen(at);
        final float y = at[1] + row.getTop() + row.getHeight() / 2f;
        // Starts at 10% of the width and ends at 90%, or the reverse; on a 480-pixel list that is
        // 48 to 432 past its left edge.
        final float from = at[0] + list.getWidth() * (right ? 0.1f : 0.9f);
        final float to = at[0] + list.getWidth() * (right ? 0.9f : 0.1f);
        final long t = android.os.SystemClock.uptimeMillis();
        final int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
        {
            // Events come 0, 100 and 200 ms after the down time: DOWN at the start point, then
            // MOVE and UP both at the end point.
            final android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 100 * i, actions[i], i == 0 ? from : to, y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Lays the screen out at 480 x height, as a device shows it, after its pending work. */
    static void layout(final Activity activity, final int height)
    {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
        ShadowLooper.idleMainLooper();
    }

    /** The shown row of a list at an adapter position. */
    static View row(final RecyclerView list, final int position)
    {
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null until the list has laid that row out, so call layout first; a row off screen stays
        // null.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String text(final View row, final int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** PhoneService run as the system runs it on the app's start request; null if none was asked for. */
    static PhoneService runRequestedService()
    {
        // Takes requested services off the queue until PhoneService; any others before it are
        // dropped.
        for (Intent service; (service = Shadows.shadowOf(app()).getNextStartedService()) != null; )
            if (service.getComponent() != null && service.getComponent().getClassName().equals(PhoneService.class.getName()))
            {
                final PhoneService s = Robolectric.buildService(PhoneService.class, service).create().startCommand(0, 1).get();
                ShadowLooper.idleMainLooper();
                return s;
            }
        return null;
    }

    /** Engine state from an earlier test, its settings read by the app, its screens and service are forgotten. */
    static void reset()
    {
        Engine.reset();
        stubs.billing.BillingClient.reset();
        // what the device provides: its contacts provider, readable and writable by the app
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Each test registers a new provider instance, so its in-memory rows start empty.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // a new process: no settings read before, no screen or service of an earlier test
        for (int kind = 1; kind <= 7; kind++)
            Settings.setSettings(kind, null);
        // Static, non-final Context and Fragment fields are nulled so that no test sees another's
        // activity, service or fragment; a class that keeps such a field is cleared only if it is
        // listed in SCREENS.
        for (Class<?> c : SCREENS)
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && (Context.class.isAssignableFrom(f.getType()) || Fragment.class.isAssignableFrom(f.getType())))
                {
                    f.setAccessible(true);
                    try
                    {
                        f.set(null, null);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
    }

    private static final Class<?>[] SCREENS = {MainActivity.class, StartupActivity.class, LogoutActivity.class,
        OnboardingActivity.class, CallsActivity.class, HistoryActivity.class, MessagesActivity.class,
        WalkieTalkieActivity.class, SelectContactActivity.class, LocalKeysActivity.class, PhoneService.class,
        ContactsDialpadFragment.class, CorrespondenceFragment.class, PrefsFragmentSecurity.class,
        PrefsFragmentUser.class, PrefsFragmentAccount.class};
}
