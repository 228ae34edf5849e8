/*
 * Drives the app's settings activities under Robolectric as a user would: tapping list rows,
 * flipping switches, typing into preferences, answering dialogs and pressing back, then checking
 * what was stored or what the settings objects now hold. Each test seeds accounts with
 * TestApp.addAccount and launches an activity. When a child activity is started, the test pops the
 * started intent from the parent's shadow, starts it with TestApp.start, and delivers its result
 * back with receiveResult, because the shadows only record started activities. List helpers
 * measure and lay out views before reading rows, and the main looper is idled after each
 * interaction so posted work, dialogs and results are in place before assertions.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.sipnetic.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;


/** The settings screens: account list and editor, settings groups and diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
    @Before
    public void setUp()
    {
        // Runs before every test, so each test's own addAccount calls and launches happen after
        // the reset.
        TestApp.reset();
    }

    private static AccountManager.SIPAccount[] savedAccounts()
    {
        // loadAccounts runs before accounts is read, so callers see the array as loadAccounts
        // rebuilds it after the screen under test has finished, not the array the test seeded.
        final PhoneApplication app = TestApp.app();
        app.loadAccounts();
        return app.accountManager.accounts;
    }

    private static PrefsActivityAccountList openAccountList()
    {
        // launch returns an ActivityController; get() yields the created activity, cast because
        // every caller needs the account list type.
        return (PrefsActivityAccountList) TestApp.launch(PrefsActivityAccountList.class, new Intent()).get();
    }

    private static ListView rows(final Activity a)
    {
        final ListView list = a.findViewById(R.id.accountList);
        // A MeasureSpec of 0 is UNSPECIFIED, and the fixed 1000x2000 layout makes the ListView
        // create child views. getChildAt(position) then matches the adapter position only while
        // the list is at its top and the row fits within 2000 pixels.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void back(final Activity a)
    {
        ((androidx.activity.ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private static BasePrefsFragment fragment(final Activity a)
    {
        // The prefs fragment is found by its container id. The cast means this helper only works
        // on PrefsActivitySimple editors.
        return (BasePrefsFragment) ((PrefsActivitySimple) a).getSupportFragmentManager().findFragmentById(R.id.prefsFragment);
    }

    private static void setText(final Activity editor, final String key, final String value)
    {
        ((EditTextPreference) fragment(editor).findPreference(key)).setText(value);
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog shown last. */
    private static String dialogMessage()
    {
        final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Requiring isShowing keeps an older, already dismissed dialog from being read as the
        // current one.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(final int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long press on a row, "delete" in its menu, confirmed. */
    private static void deleteRow(final PrefsActivityAccountList list, final int position)
    {
        final ListView lv = rows(list);
        // The long-click listener is called directly with the row's child view, so the row must
        // have been laid out by rows() first.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, 0);
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown on screen. Its shadow hands out the menu listener, which is
        // fired with the delete item as if it had been tapped.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete_account));
        // Confirms the delete question that the menu item raises.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void accountListEditsDisablesAndDeletesAccounts()
    {
        // Three accounts sit at positions 0, 1 and 2 of the list in this order.
        TestApp.addAccount("alice", "a.example.org");
        TestApp.addAccount("bob", "b.example.org");
        TestApp.addAccount("carol", "c.example.org");
        final PrefsActivityAccountList list = openAccountList();
        final ListView lv = rows(list);

        // edit the first account: the editor returns it for its row
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // getNextStartedActivity pops the intent, so the same intent is reused later for
        // receiveResult.
        final Intent edit = Shadows.shadowOf(list).getNextStartedActivity();
        final Activity editor = TestApp.start(edit);
        setText(editor, "displayName", "Alice A.");
        back(editor);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        // The editor's result is handed to the list by hand so row 0 picks up the new display
        // name.
        Shadows.shadowOf(list).receiveResult(edit, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());

        // disable the second, delete the third (long press menu, confirmed)
        rows(list).getChildAt(1).findViewById(R.id.btnToggle).performClick();
        // Deleting position 2 removes carol. Bob keeps position 1, which was toggled just before.
        deleteRow(list, 2);
        back(list);

        final AccountManager.SIPAccount[] saved = savedAccounts();
        // 3 seeded minus 1 deleted leaves 2, with alice edited and bob disabled.
        assertEquals(2, saved.length);
        assertEquals("Alice A.", saved[0].displayName);
        assertEquals("alice@a.example.org", saved[0].getAccountName());
        assertTrue(saved[0].enabled);
        assertEquals("bob@b.example.org", saved[1].getAccountName());
        assertFalse(saved[1].enabled);
        // The list finishes only because the edited set passed its checks on back.
        assertTrue(list.isFinishing());
    }

    @Test
    public void accountListRefusesEmptyListAndDuplicatesAndDiscardReloads()
    {
        TestApp.addAccount("alice", "a.example.org");
        // A second account with the same user and domain, disabled so the starting list is still
        // acceptable.
        final AccountManager.SIPAccount twin = TestApp.addAccount("alice", "a.example.org");
        twin.enabled = false;
        TestApp.app().accountManager.reload();
        Settings.f8d65();

        // enabling the second account with the same name is refused
        PrefsActivityAccountList list = openAccountList();
        // Enabling row 1 would leave two enabled accounts with the same name, which back must
        // refuse.
        rows(list).getChildAt(1).findViewById(R.id.btnToggle).performClick();
        back(list);
        assertEquals(list.getString(R.string.msgDuplicateAccounts), dialogMessage());
        // A refused back keeps the list open behind the dialog.
        assertFalse(list.isFinishing());
        // discard: the live accounts come back from the engine
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button discards the edits and closes the list.
        assertTrue(list.isFinishing());
        // accounts[1] is the twin, still disabled because its toggle was thrown away.
        assertFalse(TestApp.app().accountManager.accounts[1].enabled);

        // an empty list is refused
        list = openAccountList();
        // After the first delete the twin moves up to position 0, so both deletes use position 0.
        deleteRow(list, 0);
        deleteRow(list, 0);
        back(list);
        assertEquals(list.getString(R.string.msgNeedAccount), dialogMessage());
        // Nothing was stored after the refusal, so both accounts are still there.
        assertEquals(2, savedAccounts().length);
    }

    @Test
    public void anAccountAddedAfterTheListIsRecreatedTogglesItsOwnRow()
    {
        TestApp.addAccount("alice", "a.example.org");
        TestApp.addAccount("bob", "b.example.org");
        final ActivityController<PrefsActivityAccountList> c = TestApp.launch(PrefsActivityAccountList.class, new Intent());
        // recreate destroys the activity and builds a new instance, so the add button, result
        // handling and row toggles below all run on the recreated list.
        c.recreate();
        final PrefsActivityAccountList list = c.get();

        // add carol: the + button, the new account's editor filled in and left
        list.findViewById(R.id.butAddAccount).performClick();
        final Intent add = Shadows.shadowOf(list).getNextStartedActivity();
        final Activity editor = TestApp.start(add);
        setText(editor, "user", "carol");
        setText(editor, "domain", "c.example.org");
        back(editor);
        // The editor's real result code is passed on rather than assuming RESULT_OK.
        Shadows.shadowOf(list).receiveResult(add, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());

        // switch carol's row off
        rows(list).getChildAt(2).findViewById(R.id.btnToggle).performClick();
        // Back stores the list, including carol's disabled state.
        back(list);

        final AccountManager.SIPAccount[] saved = savedAccounts();
        assertEquals(3, saved.length);
        // Alice and bob staying enabled shows the toggle on row 2 changed only carol.
        assertTrue("alice stays enabled", saved[0].enabled);
        assertTrue("bob stays enabled", saved[1].enabled);
        assertEquals("carol@c.example.org", saved[2].getAccountName());
        assertFalse("carol is disabled", saved[2].enabled);
    }

    @Test
    public void accountEditorRefusesEmptyUserAndBadDomain()
    {
        final AccountManager.SIPAccount account = TestApp.addAccount("alice", "a.example.org");
        // The extras give the layout to inflate, the serialized account as "object" and its list
        // position as "index", matching what the list sends when a row is tapped.
        final Intent intent = new Intent()
            .putExtra("layoutId", R.layout.prefs_account)
            .putExtra("object", account)
            .putExtra("index", 0);
        final Activity editor = TestApp.launch(PrefsActivitySimple.class, intent).get();
        // file transfers are not offered in this version
        assertFalse(fragment(editor).findPreference("catFileTransfers").isVisible());

        // A user of a single space must be refused as empty, so whitespace-only counts as empty.
        setText(editor, "user", " ");
        back(editor);
        assertEquals(editor.getString(R.string.msgSettingsEmptyUser), dialogMessage());
        // The positive button only dismisses the message; the editor stays open for the next
        // attempt.
        press(DialogInterface.BUTTON_POSITIVE);

        setText(editor, "user", "alice");
        // An underscore and an exclamation mark must make the domain fail its check.
        setText(editor, "domain", "a_b!.org");
        back(editor);
        assertEquals(editor.getString(R.string.msgSettingsBadDomain), dialogMessage());
        // The editor stays open while the domain is refused.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void accountEditorOffersZrtpOnlyWhileEncryptionIsPaid()
    {
        final Intent intent = new Intent().putExtra("layoutId", R.layout.prefs_account)
            .putExtra("object", TestApp.addAccount("alice", "a.example.org")).putExtra("index", 0);
        // Launched before anything is purchased, so the switch must be both disabled and off.
        final TwoStatePreference unpaid = fragment(TestApp.launch(PrefsActivitySimple.class, intent).get()).findPreference("_useZrtp");
        assertFalse(unpaid.isEnabled() || unpaid.isChecked());

        // Marks the stub purchase 1 as bought before the second launch, so the new editor sees it
        // when it is created.
        stubs.billing.BillingClient.setPurchased(1, true);
        final Activity editor = TestApp.launch(PrefsActivitySimple.class, intent).get();
        final TwoStatePreference zrtp = fragment(editor).findPreference("_useZrtp");
        assertTrue(zrtp.isEnabled() && zrtp.isChecked());
        zrtp.performClick();
        back(editor);
        // The edited account comes back serialized under "object" in the result intent.
        final AccountManager.SIPAccount saved = (AccountManager.SIPAccount) Shadows.shadowOf(editor).getResultIntent().getSerializableExtra("object");
        // Masking with 1 checks only the lowest bit of mediaSecurityFlags.
        assertEquals(1, saved.mediaSecurityFlags & 1);
    }

    private static PrefsActivityRoot openRoot()
    {
        return (PrefsActivityRoot) TestApp.launch(PrefsActivityRoot.class, new Intent()).get();
    }

    /** Taps a settings group; returns the editor it opens (the intent is in the editor's). */
    private static PrefsActivitySimple openGroup(final PrefsActivityRoot root, final int position)
    {
        try
        {
            Thread.sleep(1100);    // past the double-tap guard (wall clock)
        }
        catch (InterruptedException e)
        {
            // An interrupted sleep fails the test instead of continuing inside the guard window.
            throw new AssertionError(e);
        }
        final ListView groups = root.findViewById(R.id.prefGroupList);
        groups.measure(0, 0);
        // 3000 pixels of height lets all six group rows be laid out as children.
        groups.layout(0, 0, 1000, 3000);
        groups.performItemClick(groups.getChildAt(position), position, 0);
        // Popping the intent here also lets closeGroup reuse it, since the editor's getIntent()
        // returns the same intent.
        final Intent next = Shadows.shadowOf(root).getNextStartedActivity();
        // The time in the message helps tell a guard rejection apart from a wrong position.
        assertNotNull("group " + position + " " + System.currentTimeMillis(), next);
        return (PrefsActivitySimple) TestApp.start(next);
    }

    /** Leaves an editor; its result goes back to the root as the system would hand it. */
    private static void closeGroup(final PrefsActivityRoot root, final PrefsActivitySimple editor)
    {
        back(editor);
        // Back must close the editor; a refused back would leave it open and fail here.
        assertTrue(editor.isFinishing());
        // The editor's own intent is the request intent the root started, so the shadow can match
        // this result to the root's request.
        Shadows.shadowOf(root).receiveResult(editor.getIntent(), Shadows.shadowOf(editor).getResultCode(),
            Shadows.shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsRootOpensEachGroupAndAChangeReachesTheEngine()
    {
        final PrefsActivityRoot root = openRoot();
        // Positions 0 to 5 of the group list are expected to open these layouts in this order.
        final int[] layouts = { R.layout.prefs_user, R.layout.prefs_codecs, R.layout.prefs_network,
            R.layout.prefs_security, R.layout.prefs_advanced, R.layout.prefs_diagnostics };
        for (int i = 0; i < layouts.length; i++)
        {
            final PrefsActivitySimple editor = openGroup(root, i);
            assertEquals(layouts[i], editor.getIntent().getIntExtra("layoutId", 0));
            assertNotNull(fragment(editor));
            // Position 4 is the advanced group, the one changed here; every other group is only
            // opened and left.
            if (i == 4)
            {
                final androidx.preference.TwoStatePreference unreg =
                    fragment(editor).findPreference("unregOnExit");
                final boolean was = unreg.isChecked();
                // Clicking flips the switch from its current state, so the test works whatever the
                // stored default is.
                unreg.performClick();
                closeGroup(root, editor);
                assertEquals(!was, Settings.add40().unregOnExit);
                // The same value must also be visible through getSettingsByKind(5), not only
                // through add40().
                assertEquals(!was, ((Settings.AdvancedSettings) Settings.getSettingsByKind(5)).unregOnExit);
            }
            else
            {
                closeGroup(root, editor);
                // A group left without changes returns RESULT_CANCELED.
                assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(editor).getResultCode());
            }
        }
    }

    private static View row(final BasePrefsFragment f, final String key)
    {
        final RecyclerView rv = f.getListView();
        // Exact specs with a 20000 pixel height make the RecyclerView bind every row at once, so
        // rows far down the list are found too.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        for (int i = 0; i < rv.getChildCount(); i++)
        {
            final Object tag = rv.getChildAt(i).getTag();
            // Rows are matched by a Preference stored as the view tag; rows without such a tag are
            // skipped.
            if (tag instanceof Preference && key.equals(((Preference) tag).getKey()))
                return rv.getChildAt(i);
        }
        // Fails with the key when no laid-out row carries that preference.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void codecsAreReorderedAndEnabled()
    {
        final PrefsActivityRoot root = openRoot();
        final PrefsActivitySimple editor = openGroup(root, 1);
        final BasePrefsFragment f = fragment(editor);

        // drag PCMA onto the upper half of Opus: it goes first
        row(f, "PCMA").performLongClick();
        final View opus = row(f, "Opus");
        // DragEvent has no public factory, so the static obtain is called by reflection. All
        // coordinates are 0, and y 0 is in Opus's upper half; the remaining arguments are null or
        // false.
        final android.view.DragEvent drop = ReflectionHelpers.callStaticMethod(android.view.DragEvent.class, "obtain",
            ReflectionHelpers.ClassParameter.from(int.class, android.view.DragEvent.ACTION_DROP),
            ReflectionHelpers.ClassParameter.from(float.class, 0f),
            ReflectionHelpers.ClassParameter.from(float.class, 0f),
            ReflectionHelpers.ClassParameter.from(float.class, 0f),
            ReflectionHelpers.ClassParameter.from(float.class, 0f),
            ReflectionHelpers.ClassParameter.from(int.class, 0),
            ReflectionHelpers.ClassParameter.from(Object.class, null),
            ReflectionHelpers.ClassParameter.from(android.content.ClipDescription.class, null),
            ReflectionHelpers.ClassParameter.from(android.content.ClipData.class, null),
            ReflectionHelpers.ClassParameter.from(android.view.SurfaceControl.class, null),
            ReflectionHelpers.ClassParameter.from(ReflectionHelpers.loadClass(SettingsScreensTest.class.getClassLoader(), "com.android.internal.view.IDragAndDropPermissions"), null),
            ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // View offers no getter for its drag listener, so it is read from the mListenerInfo
        // internals.
        final View.OnDragListener onDrag = ReflectionHelpers.getField(
            ReflectionHelpers.getField(opus, "mListenerInfo"), "mOnDragListener");
        // The listener returns true when it accepts the drop.
        assertTrue(onDrag.onDrag(opus, drop));
        // and switch G729 on
        row(f, "G729").performClick();
        closeGroup(root, editor);

        final java.util.List<String> engine = java.util.Arrays.asList(Settings.f883c().audioCodecs);
        // PCMA now leads and Opus follows, the others keep their order, and G729 appears last
        // after its click.
        assertEquals(java.util.Arrays.asList("PCMA", "Opus", "G722/16000", "PCMU", "GSM", "G729"), engine);
    }

    /** The dialog fragment a preference opened, after it is shown. */
    private static android.app.Dialog preferenceDialog()
    {
        // Idling lets the preference's dialog fragment commit and show before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(final android.app.Dialog d)
    {
        // A preference dialog may be either the androidx or the framework AlertDialog, so both
        // classes are handled.
        if (d instanceof AlertDialog)
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringtoneChoiceIsSavedAsSilent()
    {
        final PrefsActivityRoot root = openRoot();
        final PrefsActivitySimple editor = openGroup(root, 0);
        fragment(editor).findPreference("incomingCallRingtone").performClick();
        final AlertDialog d = (AlertDialog) preferenceDialog();
        final ListView items = d.getListView();
        final String silent = editor.getString(R.string.silentRingtone);
        int pos = -1;
        // The loop scans every item and keeps the last one whose text equals the silent label.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (silent.equals(items.getAdapter().getItem(i).toString()))
                pos = i;
        assertTrue(pos >= 0);
        // The clicked view comes from the adapter because the dialog's list has not been laid out.
        items.performItemClick(items.getAdapter().getView(pos, null, items), pos, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The summary must show the silent label before the group is even closed.
        assertEquals(silent, fragment(editor).findPreference("incomingCallRingtone").getSummary().toString());
        closeGroup(root, editor);
        assertEquals("silent://", Settings.add40().incomingCallRingtone);
    }

    @Test
    public void rewritingRuleIsAddedToTheAccount()
    {
        TestApp.addAccount("alice", "a.example.org");
        final PrefsActivityAccountList list = openAccountList();
        final ListView lv = rows(list);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        final Intent edit = Shadows.shadowOf(list).getNextStartedActivity();
        // The tapped row's position is passed to the editor as "index".
        assertEquals(0, edit.getIntExtra("index", -1));
        final PrefsActivitySimple accountEditor = (PrefsActivitySimple) TestApp.start(edit);

        // The rewriting entry opens a separate rules editor through a started activity.
        fragment(accountEditor).findPreference("_rewriting").performClick();
        final Intent rulesIntent = Shadows.shadowOf(accountEditor).getNextStartedActivity();
        final PrefsActivitySimple rules = (PrefsActivitySimple) TestApp.start(rulesIntent);
        rules.findViewById(R.id.btnAddRule).performClick();
        final android.app.Dialog d = preferenceDialog();
        ((EditText) d.findViewById(R.id.prefix)).setText("00");
        ok(d);
        back(rules);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(rules).getResultCode());
        // One rule with prefix 00 is serialized as "pr=00;".
        assertEquals("pr=00;", ((Settings.StringSettings) Shadows.shadowOf(rules).getResultIntent().getSerializableExtra("object")).data);
        // The rules result goes to the account editor the same way the root gets group results.
        Shadows.shadowOf(accountEditor).receiveResult(rulesIntent, Shadows.shadowOf(rules).getResultCode(),
            Shadows.shadowOf(rules).getResultIntent());
        back(accountEditor);
        // Robolectric keys request codes by intent filter, and both editors' intents look alike:
        // the result goes back with the list's own code (editAccount's 1024) as the system does
        ReflectionHelpers.callInstanceMethod(list, "onActivityResult",
            ReflectionHelpers.ClassParameter.from(int.class, 1024),
            ReflectionHelpers.ClassParameter.from(int.class, Shadows.shadowOf(accountEditor).getResultCode()),
            ReflectionHelpers.ClassParameter.from(Intent.class, Shadows.shadowOf(accountEditor).getResultIntent()));
        back(list);
        // The stored rules are parsed back from the saved account to check a single rule with
        // prefix 00.
        final Settings.RewritingRule[] saved = Settings.parseRewritingRules(savedAccounts()[0].rewriteRules);
        assertEquals(1, saved.length);
        assertEquals("00", saved[0].prefix);
    }

    @Test
    public void diagnosticsLogLevelSendAndDeleteLogs() throws Exception
    {
        final PrefsActivityRoot root = openRoot();
        PrefsActivitySimple editor = openGroup(root, 5);
        ((androidx.preference.TwoStatePreference) fragment(editor).findPreference("enableLog")).setChecked(true);
        setText(editor, "logUi", "50");
        closeGroup(root, editor);
        // The settings returned by b3474() must hold both the switch and the parsed level 50.
        assertTrue(Settings.b3474().enable);
        assertEquals(50, Settings.b3474().general);
        Logger.fda57(10, 0, "a line");     // the engine writes a log file

        // send logs: a zip of the recent files, shared with the developer contact
        editor = openGroup(root, 5);
        fragment(editor).findPreference("_sendLogFiles").performClick();
        // Confirms the question that the send entry raises before the zip is made.
        ok(preferenceDialog());
        // A final copy of editor, because lambdas can only capture effectively final locals.
        final PrefsActivitySimple shown = editor;
        awaitLogTask(() -> Shadows.shadowOf(shown).peekNextStartedActivity() != null);
        final Intent chooser = Shadows.shadowOf(editor).getNextStartedActivity();
        // The started intent is a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(editor.getString(R.string.developerContact), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        final java.io.File zip = new java.io.File(editor.getExternalFilesDir("Logs"), "logs.zip");
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip))
        {
            // The zip must hold exactly one entry.
            assertEquals(1, z.size());
        }
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete logs, confirmed: the files go and both entries are disabled
        fragment(editor).findPreference("_deleteLogFiles").performClick();
        ok(preferenceDialog());
        // Waits until the delete entry is disabled, which marks the end of the worker.
        awaitLogTask(() -> !fragment(shown).findPreference("_deleteLogFiles").isEnabled());
        assertFalse(fragment(editor).findPreference("_deleteLogFiles").isEnabled());
        // Counts the .log files left in the logs folder, expected to be none.
        final String[] left = editor.getExternalFilesDir("Logs").list((dir, name) -> name.endsWith(".log"));
        assertEquals(0, left.length);
    }

    /** Waits (bounded) for a log worker to report on the main thread. */
    private static void awaitLogTask(final java.util.function.BooleanSupplier done) throws InterruptedException
    {
        ShadowLooper.idleMainLooper();
        // At most 250 rounds of 20 ms, about 5 seconds. If done never turns true the loop just
        // ends and the caller's own assertion fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A last idle runs anything the worker posted after the check passed.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backgroundPictureIsPickedCopiedAndSaved() throws Exception
    {
        final java.io.File picked = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        final byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        // These bytes are compared with the saved copy later.
        java.nio.file.Files.write(picked.toPath(), bytes);
        final PrefsActivityRoot root = openRoot();
        final PrefsActivitySimple editor = openGroup(root, 0);
        fragment(editor).findPreference("backgroundPicture").performClick();
        final android.app.Dialog d = preferenceDialog();
        // chooseBtn in the dialog opens the picker, and the picked file is handed back.
        pickPicture(editor, d.findViewById(R.id.chooseBtn), picked);
        // After a pick the remove button becomes visible.
        assertTrue(d.findViewById(R.id.removeBtn).isShown());
        ok(d);
        closeGroup(root, editor);

        final Settings.AppSettingsUser user = Settings.add40();
        // The stored name is the picked file's own name, while the stored path points to a copy.
        assertEquals("beach.png", user.backgroundPictureName);
        final java.io.File copy = new java.io.File(user.backgroundPicture);
        // The copy lives in a "tmp" folder under the app's files directory.
        assertEquals(new java.io.File(editor.getFilesDir(), "tmp"), copy.getParentFile());
        assertTrue(java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(copy.toPath())));
    }

    /** Taps the button that opens the picker; the picker hands the file back. */
    private static void pickPicture(final Activity editor, final View button, final java.io.File file)
    {
        button.performClick();
        ShadowLooper.idleMainLooper();
        final org.robolectric.shadows.ShadowActivity.IntentForResult pick =
            Shadows.shadowOf(editor).getNextStartedActivityForResult();
        assertNotNull(pick);
        // A fake successful result carries the file as a file Uri.
        Shadows.shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
            new Intent().setData(android.net.Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPictureThatFailsToCopyOrIsRefusedLeavesTheChosenOne() throws Exception
    {
        final java.io.File cache = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        final java.io.File picked = new java.io.File(cache, "beach.png");
        final byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        java.nio.file.Files.write(picked.toPath(), bytes);
        final PrefsActivityRoot root = openRoot();
        PrefsActivitySimple editor = openGroup(root, 0);
        fragment(editor).findPreference("backgroundPicture").performClick();
        android.app.Dialog d = preferenceDialog();
        pickPicture(editor, d.findViewById(R.id.chooseBtn), picked);
        // a second pick that can't be copied: the first stays chosen
        pickPicture(editor, d.findViewById(R.id.picture), new java.io.File(cache, "gone.png"));
        ok(d);
        closeGroup(root, editor);
        final String saved = Settings.add40().backgroundPicture;
        // The saved path still holds the bytes of the first pick.
        assertTrue(java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(new java.io.File(saved).toPath())));

        // a pick that the preference's listener refuses is not saved
        editor = openGroup(root, 0);
        final Preference pref = fragment(editor).findPreference("backgroundPicture");
        // A listener that returns false refuses every new value.
        pref.setOnPreferenceChangeListener((p, value) -> false);
        pref.performClick();
        d = preferenceDialog();
        // This time the pick goes through the picture view instead of chooseBtn.
        pickPicture(editor, d.findViewById(R.id.picture), picked);
        ok(d);
        closeGroup(root, editor);
        // The refused pick leaves the stored path from the first part unchanged.
        assertEquals(saved, Settings.add40().backgroundPicture);
    }
}
