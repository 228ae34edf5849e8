/*
 * Drives the main screen under Robolectric. Each test starts from TestApp.reset and a MainActivity
 * with one account, acts on tabs, drawer entries, menus or views as a user would, and then idles
 * the main looper so posted work runs. It then asserts on the views, on the application's
 * managers, or on what the Engine class recorded or reported. The drawer helpers look up the menu
 * afresh on every call, and accountId reads the first account the engine lists.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sipnetic.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.brabedor.material.NavigationView;
import stubs.engine.Engine;

/** The main screen: tabs, drawer, search, account switcher, badges, menu, quit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * Built in setUp for every test; tests that need another instance launch their own.
     */
    private MainActivity main;

    @Before
    public void setUp()
    {
        // reset runs before the screen is built, so the activity starts from the state reset
        // leaves rather than from what an earlier test changed.
        TestApp.reset();
        main = TestApp.startWithAccount();
    }

    private Menu drawer()
    {
        // Looked up on every call, so a test reads an item's visibility as it is now and not from
        // an earlier menu object.
        return ((NavigationView) main.findViewById(R.id.nvView)).getMenu();
    }

    /** Picks a drawer entry as a tap on it does. */
    private void pick(final int id)
    {
        // performIdentifierAction runs the item's handler with no flags. The idle afterwards lets
        // whatever the handler posted finish before the caller asserts, so callers need no idle of
        // their own.
        drawer().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private int accountId()
    {
        // setUp creates one account, so index 0 is that account unless a test has added another.
        return Engine.accountIds()[0];
    }

    @Test
    public void threeTabsAndSwitchingShowsTheirSection()
    {
        // Three pages and three tabs are expected, and the action bar title follows the selected
        // tab: 0 is contacts, 1 history, 2 messages.
        final ViewPager pager = main.findViewById(R.id.viewpager);
        final TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.sectionContacts), main.getSupportActionBar().getTitle());

        tabs.getTabAt(2).select();
        // The pager position and the title are read only after idling, because the tab selection
        // reaches them through the looper.
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(main.getString(R.string.sectionMessages), main.getSupportActionBar().getTitle());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.sectionHistory), main.getSupportActionBar().getTitle());
    }

    @Test
    public void startingAgainOpensOnTheTabLeftWithBack()
    {
        // A separate MainActivity is shown, tab 1 chosen, back pressed, and the activity paused
        // and stopped as leaving it would do. Launching OnboardingActivity with ACTION_MAIN and
        // following the activity it starts should then give a MainActivity reopened on tab 1.
        final ActivityController<MainActivity> shown = TestApp.launch(MainActivity.class, new Intent());
        ((TabLayout) shown.get().findViewById(R.id.tabs)).getTabAt(1).select();
        shown.get().onBackPressed();
        shown.pause().stop();
        final MainActivity again = (MainActivity) TestApp.follow(TestApp.launch(OnboardingActivity.class, new Intent(Intent.ACTION_MAIN)).get());
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void drawerStatusChoiceIsPublished()
    {
        // The id is captured first so every published status is read for the same account. Each
        // pick expects one value, 3, then 4, then 6, both as the effective status and in what the
        // engine published for that account.
        final int id = accountId();
        pick(R.id.menuStatusDoNotDisturb);
        assertEquals(3, TestApp.app().accountManager.getEffectiveStatus());
        assertEquals(Integer.valueOf(3), Engine.publishedStatus.get(id));
        pick(R.id.menuStatusAway);
        assertEquals(4, TestApp.app().accountManager.getEffectiveStatus());
        assertEquals(Integer.valueOf(4), Engine.publishedStatus.get(id));
        pick(R.id.menuStatusAvailable);
        assertEquals(6, TestApp.app().accountManager.getEffectiveStatus());
        assertEquals(Integer.valueOf(6), Engine.publishedStatus.get(id));
    }

    @Test
    public void drawerAboutOpensTheAboutScreen()
    {
        pick(R.id.menuAbout);
        // getNextStartedActivity returns the intent the drawer action started. Starting that
        // intent checks that the About screen does not finish as soon as it is created.
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(TestApp.start(next).isFinishing());
    }

    @Test
    public void drawerSettingsOpensTheSettingsRoot()
    {
        pick(R.id.menuSettings);
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivityRoot.class.getName(), next.getComponent().getClassName());
        assertFalse(TestApp.start(next).isFinishing());
    }

    @Test
    public void retryRegistrationShowsOnlyAfterAFailureAndRegistersAgain()
    {
        final int id = accountId();
        // A successful registrar answer keeps the retry entry hidden. After a failed one it must
        // appear; picking it is then expected to set the account state to 1 and hide the entry
        // again.
        Engine.registrarAnswers(id, true);
        ShadowLooper.idleMainLooper();
        assertFalse(drawer().findItem(R.id.menuRetryReg).isVisible());

        Engine.registrarAnswers(id, false);
        ShadowLooper.idleMainLooper();
        assertTrue(drawer().findItem(R.id.menuRetryReg).isVisible());

        pick(R.id.menuRetryReg);
        assertEquals(Integer.valueOf(1), Engine.accountStates.get(id));
        assertFalse(drawer().findItem(R.id.menuRetryReg).isVisible());
    }

    @Test
    public void voicemailItemShowsWhileMessagesWait()
    {
        // The same MenuItem object is read after each report. messageWaiting with 2 and 3 expects
        // the text built from 2 and 5, where 5 is 2 + 3. A later report with 0 as its first count
        // hides the item.
        final MenuItem item = drawer().findItem(R.id.menuVoicemail);
        assertFalse(item.isVisible());
        Engine.messageWaiting(accountId(), 2, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(item.isVisible());
        assertEquals(main.getString(R.string.voicemailMessages, 2, 5), ((TextView) item.getActionView()).getText().toString());
        Engine.messageWaiting(accountId(), 0, 5);
        ShadowLooper.idleMainLooper();
        assertFalse(item.isVisible());
    }

    @Test
    public void searchBarOpensAndItsTextReachesTheContacts() throws Exception
    {
        // clickMenuItem fires the options item as a tap would. The field must then be shown and
        // the contacts fragment not yet searching. Typing "bob" reaches both the activity's query
        // and the fragment, and the close button ends the search.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowLooper.idleMainLooper();
        final EditText field = main.findViewById(R.id.searchText);
        assertTrue(field.isShown());
        final ContactsDialpadFragment contacts = ContactsDialpadFragment.getInstance();
        assertFalse(searchActive(contacts));
        field.setText("bob");
        ShadowLooper.idleMainLooper();
        assertEquals("bob", main.getSearchQuery());
        assertTrue(searchActive(contacts));

        main.findViewById(R.id.searchClose).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(searchActive(contacts));
    }

    private static boolean searchActive(final ContactsDialpadFragment fragment) throws Exception
    {
        // getDeclaredField throws NoSuchFieldException if ContactsDialpadFragment loses or renames
        // searchActive, which fails every test that calls this.
        final java.lang.reflect.Field f = ContactsDialpadFragment.class.getDeclaredField("searchActive");
        f.setAccessible(true);
        return f.getBoolean(fragment);
    }

    @Test
    public void accountSwitcherSelectsTheAccount()
    {
        // A second account is added and the accounts reloaded, so the engine lists two ids. A
        // fresh MainActivity is launched, and choosing position 1 in its spinner is expected to
        // select ids[1] and publish status 6 for it.
        TestApp.addAccount("bob", "sip.example.net");
        TestApp.app().loadAccounts();
        final int[] ids = Engine.accountIds();
        assertEquals(2, ids.length);
        final MainActivity again = (MainActivity) TestApp.launch(MainActivity.class, new Intent()).get();
        final AccountSpinner spinner = again.findViewById(R.id.account_spinner);
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(ids[1], TestApp.app().accountManager.getSelectedId());
        assertEquals(Integer.valueOf(6), Engine.publishedStatus.get(ids[1]));
    }

    @Test
    public void missedCallsAndUnreadMessagesBadgeTheirTabs()
    {
        final TabLayout tabs = main.findViewById(R.id.tabs);
        // The icon objects are kept so that assertNotSame can show each tab received a new icon
        // object. It does not compare what the icons draw.
        final Object historyIcon = tabs.getTabAt(1).getIcon();
        final Object messagesIcon = tabs.getTabAt(2).getIcon();

        // A call rings in and the peer hangs up without it being answered. bf174 is then expected
        // to read 1, and the History tab gets a new icon.
        final int call = Engine.ringIn("carol", "sip.example.org", "Carol", accountId(), false);
        ShadowLooper.idleMainLooper();
        Engine.peerHangUp(call);
        ShadowLooper.idleMainLooper();
        assertEquals(1, HistoryManager.bf174());
        assertNotSame(historyIcon, tabs.getTabAt(1).getIcon());

        Engine.messageArrives("dave", "sip.example.org", "Dave", "hello");
        ShadowLooper.idleMainLooper();
        assertEquals(1, TestApp.app().messagingManager.getMissedTotal());
        assertNotSame(messagesIcon, tabs.getTabAt(2).getIcon());

        // opening History clears the missed calls
        tabs.getTabAt(1).select();
        // Selecting History is expected to bring bf174 back to 0.
        ShadowLooper.idleMainLooper();
        assertEquals(0, HistoryManager.bf174());
    }

    @Test
    public void optionsMenuFollowsTheTab()
    {
        // On the starting contacts tab, search and add contact are visible and clear history is
        // hidden.
        final Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertTrue(menu.findItem(R.id.action_add_contact).isVisible());
        assertFalse(menu.findItem(R.id.action_clear_history).isVisible());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // invalidateOptionsMenu rebuilds the menu, so the menu read next reflects the History tab:
        // search hidden, clear history shown.
        main.invalidateOptionsMenu();
        final Menu history = Shadows.shadowOf(main).getOptionsMenu();
        assertFalse(history.findItem(R.id.action_search).isVisible());
        assertTrue(history.findItem(R.id.action_clear_history).isVisible());
    }

    @Test
    public void quitStopsTheEngineAndShowsExiting()
    {
        // After quit is picked, e0826 is expected to read 3 and the main screen to be finishing.
        // The LogoutActivity it started stays open and shows the exiting text.
        pick(R.id.menuQuitApp);
        assertEquals(3, PhoneApplication.e0826());
        assertTrue(main.isFinishing());
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
        final LogoutActivity exiting = (LogoutActivity) TestApp.start(next);
        assertFalse(exiting.isFinishing());
        assertEquals(main.getString(R.string.exiting), ((TextView) exiting.findViewById(R.id.status)).getText().toString());
    }
}
