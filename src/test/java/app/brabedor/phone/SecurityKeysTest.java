/*
 * Tests the OTR local and remote key screens, the ZRTP cache screen, and the counts these show on
 * the security settings. The settings root is opened, the Security group tapped, and an entry of
 * PrefsFragmentSecurity tapped to follow into a list screen. There a row is clicked, an item is
 * chosen from its popup menu through the screen's own listener, and the dialog is confirmed.
 * Results are checked on the list adapters, on the static arrays that MessagingManager and
 * PhoneApplication return, and on the preferences' summaries and enabled state.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.sipnetic.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.billing.BillingClient;
import stubs.engine.Engine;

/** OTR keys (ours and the peers'), the ZRTP cache, and their counts on the security settings. */
@RunWith(RobolectricTestRunner.class)
public class SecurityKeysTest
{
    private MainActivity main;

    @Before
    public void setUp()
    {
        TestApp.reset();
        main = TestApp.startWithAccount();
        // the service the app started gives the security screen its sub-screens
        TestApp.runRequestedService();
    }

    /** Settings root: a tap on the Security group. */
    static void clickSecurityGroup(final PrefsActivityRoot root)
    {
        TestApp.clickGroup(root, R.string.prefSecurity);
    }

    /** Settings, Security: the security settings screen. */
    private static PrefsActivitySimple openSecuritySettings()
    {
        final PrefsActivityRoot root = TestApp.launch(PrefsActivityRoot.class, new Intent()).get();
        clickSecurityGroup(root);
        return (PrefsActivitySimple) TestApp.follow(root);
    }

    private static Preference pref(String key)
    {
        // Reads from the fragment instance the most recently opened security screen left in
        // PrefsFragmentSecurity.instance, so pref works only after openSecuritySettings.
        return PrefsFragmentSecurity.instance.findPreference(key);
    }

    /** Taps an entry of the security settings and returns the screen it opens. */
    private static Activity tap(PrefsActivitySimple settings, String key)
    {
        pref(key).performClick();
        return TestApp.follow(settings);
    }

    /** Taps row i of a list, then the popup menu's item. */
    private static void choose(Activity screen, int row, int item)
    {
        final ListView list = screen.findViewById(R.id.list);
        // A fresh row view is built with getView and passed to performItemClick, because the list
        // is never laid out here. The popup's item is then handed straight to the screen, which
        // must implement PopupMenu.OnMenuItemClickListener or the cast throws.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        ((PopupMenu.OnMenuItemClickListener) screen).onMenuItemClick(popup.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void generateKey(LocalKeysActivity keys) throws InterruptedException
    {
        // Key generation completes asynchronously. The loop polls up to 500 times, about 10 ms
        // apart, and idles the main looper each time. It stops once the list count differs from
        // the array length taken before the click. If no key appears after about 5 seconds it
        // returns without failing, and the later count assertion reports it.
        final int before = MessagingManager.a0325().length;
        Shadows.shadowOf(keys).clickMenuItem(R.id.action_add_key);
        for (int i = 0; i < 500 && ((ListView) keys.findViewById(R.id.list)).getAdapter().getCount() == before; i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static int count(Activity screen)
    {
        return ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount();
    }

    private static PhoneApplication.DSAKeyInfo key(Activity screen, int row)
    {
        return (PhoneApplication.DSAKeyInfo) ((ListView) screen.findViewById(R.id.list)).getAdapter().getItem(row);
    }

    @Test
    public void localKeysAreGeneratedChosenAndRemoved() throws InterruptedException
    {
        final PrefsActivitySimple settings = openSecuritySettings();
        final LocalKeysActivity keys = (LocalKeysActivity) tap(settings, "_otrLocalKeys");

        generateKey(keys);
        generateKey(keys);
        assertEquals(2, count(keys));
        // Row 0 is the newer key and holds flag bit 1. Row 1 is the older one.
        final String older = key(keys, 1).fingerprint;
        assertEquals(1, key(keys, 0).flags & 1);
        assertEquals("2 local keys", pref("_otrLocalKeys").getSummary().toString());

        // Item 3 on the older key moves bit 1 to it: array entry 1 keeps the same fingerprint and
        // gains the bit, and entry 0 loses it.
        choose(keys, 1, 3);
        assertEquals(older, MessagingManager.a0325()[1].fingerprint);
        assertEquals(1, MessagingManager.a0325()[1].flags & 1);
        assertEquals(0, MessagingManager.a0325()[0].flags & 1);

        // Item 2, once confirmed, removes the older key. The one left is expected to get bit 1,
        // and the summary switches to the singular form.
        choose(keys, 1, 2);
        confirm();
        assertEquals(1, MessagingManager.a0325().length);
        assertEquals(1, MessagingManager.a0325()[0].flags & 1);
        assertEquals("1 local key", pref("_otrLocalKeys").getSummary().toString());
    }

    /** Starts OTR with carol's and dave's conversations, which keeps their keys. */
    private void meetTwoPeers()
    {
        // Purchase 1 is marked bought before OTR is switched on, and switchOtrOn must report
        // success.
        BillingClient.setPurchased(1, true);
        assertTrue(OtrSessionTest.switchOtrOn());
        final MessagingManager messaging = TestApp.app().getMessagingManager();
        for (String peer : new String[] { "carol@sip.example.org", "dave@sip.example.org" })
        {
            assertTrue(messaging.openCallTarget(main, 0, null, peer));
            assertEquals(0, messaging.deleteMessage(0));
            // For each peer the call target is opened in slot 0, deleteMessage(0) is expected to
            // return 0, and the slot is reset, so the next peer can use slot 0 again.
            messaging.resetSlot(0);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remoteKeysAreTrustedDistrustedAndRemoved()
    {
        meetTwoPeers();
        final RemoteKeysActivity keys = (RemoteKeysActivity) tap(openSecuritySettings(), "_otrRemoteKeys");
        assertEquals(2, count(keys));
        final String peer = key(keys, 0).info;

        // Item 3, each time confirmed, is expected to set bit 1 on the first remote key the first
        // time and clear it the second time.
        choose(keys, 0, 3);
        confirm();
        assertEquals(1, MessagingManager.f16f4()[0].flags & 1);
        choose(keys, 0, 3);
        confirm();
        assertEquals(0, MessagingManager.f16f4()[0].flags & 1);

        // Item 2 removes the first remote key. The one left must belong to the other peer, and
        // removing it as well is expected to finish the screen.
        choose(keys, 0, 2);
        confirm();
        assertEquals(1, MessagingManager.f16f4().length);
        assertFalse(peer.equals(MessagingManager.f16f4()[0].info));
        choose(keys, 0, 2);
        confirm();
        assertTrue(keys.isFinishing());
    }

    @Test
    public void theZrtpCacheListsRemovesOneAndClears()
    {
        Engine.zrtpSecretRetained("0123456789ABCDEF01234567", "carol@sip.example.org", true, 3600);
        Engine.zrtpSecretRetained("89ABCDEF0123456789ABCDEF", "", false, 0);
        Engine.zrtpSecretRetained("FEDCBA987654321001234567", "dave@sip.example.org", false, 0);
        final ZRTPCacheActivity cache = (ZRTPCacheActivity) tap(openSecuritySettings(), "_viewZRTPCache");
        final ListView list = cache.findViewById(R.id.list);
        final View first = list.getAdapter().getView(0, null, list);
        assertEquals(3, count(cache));
        // Entries are listed in the order they were retained. Only the first one was given true
        // and 3600, and its row shows its zid, its description and a visible expiration time.
        assertEquals("0123456789ABCDEF01234567", ((TextView) first.findViewById(R.id.zid)).getText().toString());
        assertEquals("carol@sip.example.org", ((TextView) first.findViewById(R.id.itemDescription)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.itemExpirationTime).getVisibility());

        // Row 1 is the entry with no description. After it is removed, f7c26 reads 2 and the third
        // entry moves up to row 1.
        choose(cache, 1, 1);
        confirm();
        assertEquals(2, PhoneApplication.f7c26());
        assertEquals("FEDCBA987654321001234567", ((PhoneApplication.ZRTPCacheEntry) list.getAdapter().getItem(1)).zid);

        Shadows.shadowOf(cache).clickMenuItem(R.id.action_clear_cache);
        confirm();
        // Clearing from the menu, once confirmed, empties the cache and finishes the screen.
        assertEquals(0, PhoneApplication.f7c26());
        assertTrue(cache.isFinishing());
    }

    @Test
    public void theSecuritySettingsCountKeysAndCacheEntries()
    {
        final PrefsActivitySimple empty = openSecuritySettings();
        // With no keys and no cache, the local keys entry has no summary and the other two entries
        // are disabled.
        assertNull(pref("_otrLocalKeys").getSummary());
        assertFalse(pref("_otrRemoteKeys").isEnabled());
        assertFalse(pref("_viewZRTPCache").isEnabled());
        // The empty screen is finished before the settings are opened a second time.
        empty.finish();

        meetTwoPeers();
        Engine.zrtpSecretRetained("0123456789ABCDEF01234567", "carol@sip.example.org", true, 0);
        openSecuritySettings();

        // After meetTwoPeers and one retained ZRTP secret, the reopened screen is expected to show
        // 1 local key, 2 remote keys and 1 cached key, with both of the earlier disabled entries
        // enabled.
        assertEquals("1 local key", pref("_otrLocalKeys").getSummary().toString());
        assertEquals("2 remote keys", pref("_otrRemoteKeys").getSummary().toString());
        assertTrue(pref("_otrRemoteKeys").isEnabled());
        assertEquals("1 cached key", pref("_viewZRTPCache").getSummary().toString());
        assertTrue(pref("_viewZRTPCache").isEnabled());
    }
}
