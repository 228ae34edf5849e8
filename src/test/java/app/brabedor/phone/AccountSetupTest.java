/*
 * Drives the account wizard, OnboardingActivity, under Robolectric. Each test resets the app, then
 * clicks and types through the wizard's screens. It reads the accounts back from PhoneApplication
 * to check what was saved and where the wizard went next. The helpers idle the main looper after
 * every click or text change, so work the wizard posts runs before the next step. The
 * connection-test cases use a real UDP socket on the loopback interface: either a one-shot
 * responder thread, or a port that is bound and released so nothing answers. awaitTest then polls
 * until the wizard's progress view is gone.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sipnetic.app.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account wizard (first run and add mode). */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest
{
    @Before
    public void setUp()
    {
        // Clears app state before each test, so accounts saved by an earlier test cannot change
        // the saved.length checks.
        TestApp.reset();
    }

    private static OnboardingActivity openWizard(final Intent intent)
    {
        return (OnboardingActivity) TestApp.launch(OnboardingActivity.class, intent).get();
    }

    private static void click(final Activity a, final int id)
    {
        // Idling after the click lets handlers that the click posted run before the caller asserts
        // on the screen.
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(final Activity a, final int id, final String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
        // setText fires the field's text watchers; idling runs anything they post before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    private static boolean shown(final Activity a, final int id)
    {
        // Only View.VISIBLE counts: both INVISIBLE and GONE give false, and the parents'
        // visibility is not checked.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits (bounded) for the connection test to report on the main thread. */
    private static void awaitTest(final OnboardingActivity w) throws InterruptedException
    {
        // At most 300 rounds of 50 ms, about 15 s. The loop stops as soon as either view is
        // hidden. A timeout does not fail here; the caller's next asserts report it.
        for (int i = 0; i < 300 && shown(w, R.id.progressBar) && shown(w, R.id.testingLay); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Server step of the manual path: welcome -> method -> manual -> server typed -> Next. */
    private static void enterServer(final OnboardingActivity w, final String server)
    {
        // btnFinish serves as the Next button on each screen, so these clicks must follow the
        // wizard's screen order.
        click(w, R.id.btnFinish);           // welcome: next
        click(w, R.id.btnManualMode);
        type(w, R.id.editServer, server);
        click(w, R.id.btnFinish);           // starts the connection test
    }

    /** A port on this machine where nothing answers. */
    private static int silentPort() throws java.io.IOException
    {
        // Binding port 0 lets the system pick a free port. Try-with-resources closes the socket on
        // return, so nothing listens on that port when the wizard probes it.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            return probe.getLocalPort();
        }
    }

    private static AccountManager.SIPAccount[] savedAccounts()
    {
        final PhoneApplication app = TestApp.app();
        // loadAccounts is called before reading accountManager.accounts, so the array reflects
        // what the wizard stored, not an earlier load.
        app.loadAccounts();
        return app.accountManager.accounts;
    }

    @Test
    public void manualAccountWithConnectionTestIsSavedAndMainScreenOpens() throws Exception
    {
        // A SIP responder on this machine: answers one OPTIONS over UDP, then stops.
        final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 10 s timeout keeps receive from blocking forever if no request arrives. The
        // exception then falls to the catch, and finally still closes the socket.
        server.setSoTimeout(10000);
        final Thread responder = new Thread(() ->
        {
            try
            {
                // A 4096-byte buffer; the request text is decoded only up to the packet's length.
                final DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                server.receive(p);
                final String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                // Only an OPTIONS request is answered; anything else gets no reply, which the
                // wizard sees as a failed test.
                if (req.startsWith("OPTIONS "))
                {
                    // A minimal 200 OK whose CSeq names OPTIONS, with an empty body.
                    final byte[] ok = "SIP/2.0 200 OK\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.UTF_8);
                    // The reply goes to the sender's own address and port, so it reaches the
                    // socket the wizard sent from.
                    server.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
                }
            }
            catch (Exception e)
            {
                // the test's asserts report it
            }
            finally
            {
                server.close();
            }
        });
        responder.start();
        final int port = server.getLocalPort();

        final OnboardingActivity w = openWizard(new Intent(Intent.ACTION_MAIN));
        enterServer(w, "127.0.0.1:" + port);
        awaitTest(w);
        // The join waits up to 10 s, so the responder has answered and closed before the login
        // step is checked.
        responder.join(10000);

        assertTrue(shown(w, R.id.loginLay));
        // The login is typed with spaces around it; the account name asserted below holds it
        // trimmed.
        type(w, R.id.editLogin, " bob ");
        type(w, R.id.editPassword, "pw1");
        click(w, R.id.btnFinish);

        final AccountManager.SIPAccount[] saved = savedAccounts();
        assertEquals(1, saved.length);
        // The account name joins the trimmed login with the server's host; the port is dropped
        // here and kept in proxyAddress instead.
        assertEquals("bob@127.0.0.1", saved[0].getAccountName());
        assertEquals(ConnectionTester.TRANSPORT_UDP, saved[0].defaultTransport);
        assertEquals(2, saved[0].proxyMode);
        assertEquals("127.0.0.1:" + port, saved[0].proxyAddress);
        // The password is stored in authPasswordEx, and parseAccountRef returns it in its name
        // field.
        assertEquals("pw1", AccountManager.parseAccountRef(saved[0].authPasswordEx).name);
        assertTrue(w.isFinishing());
        // TestApp.follow gives the activity the finishing wizard started.
        assertTrue(TestApp.follow(w) instanceof MainActivity);
    }

    @Test
    public void failedConnectionTestOffersContinueAnyway() throws Exception
    {
        // A port on which the connection test is certain to get no answer.
        final int port = silentPort();

        final OnboardingActivity w = openWizard(new Intent(Intent.ACTION_MAIN));
        enterServer(w, "127.0.0.1:" + port);
        awaitTest(w);

        // After a failed test the testing screen stays up and offers btnContinueAnyway instead of
        // moving on.
        assertTrue(shown(w, R.id.testingLay));
        assertTrue(shown(w, R.id.btnContinueAnyway));
        click(w, R.id.btnContinueAnyway);
        assertTrue(shown(w, R.id.loginLay));
        type(w, R.id.editLogin, "carol");
        type(w, R.id.editPassword, "pw");
        click(w, R.id.btnFinish);
        final AccountManager.SIPAccount saved = savedAccounts()[0];
        assertEquals("carol@127.0.0.1", saved.getAccountName());
        // the typed port is kept though the server did not answer
        assertEquals(2, saved.proxyMode);
        assertEquals("127.0.0.1:" + port, saved.proxyAddress);
    }

    @Test
    public void badServerAddressesAreRefused()
    {
        final OnboardingActivity w = openWizard(new Intent(Intent.ACTION_MAIN));
        click(w, R.id.btnFinish);
        click(w, R.id.btnManualMode);
        // Each pair holds a typed server and the expected error text: a port above 65535, a port
        // that is not a number, and a host with characters not allowed in a domain.
        final String[][] cases = {
            { "sip.example.org:70000", w.getString(R.string.msgSettingsBadPort) },
            { "sip.example.org:x", w.getString(R.string.msgSettingsBadPort) },
            { "sip_example!org", w.getString(R.string.msgSettingsBadDomain) },
        };
        for (final String[] c : cases)
        {
            type(w, R.id.editServer, c[0]);
            click(w, R.id.btnFinish);
            // The dialog is dismissed at the end of each round, so the latest dialog is the one
            // this round's Next raised.
            final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(c[0], d.isShowing());
            assertEquals(c[1], ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString());
            d.dismiss();
            // After a refusal the wizard stays on the manual server screen, so the next case can
            // type again.
            assertTrue(shown(w, R.id.accountLayManual));
        }
    }

    @Test
    public void accountFromProviderTemplate()
    {
        final OnboardingActivity w = openWizard(new Intent(Intent.ACTION_MAIN));
        click(w, R.id.btnFinish);
        click(w, R.id.btnProviderList);
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker's ListView is found by walking the dialog's view tree.
        final ListView list = findList(picker.getWindow().getDecorView());
        // getView builds a row view to pass as the clicked view. Position 0 picks the first
        // provider in the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(shown(w, R.id.accountLayTemplate));
        // Only a short name is typed; the saved domain below shows the template adding its own
        // suffix.
        type(w, R.id.editServer2, "acme");
        // The TLS box is toggled without idling. The transport value asserted at the end is the
        // one saved with it checked.
        w.findViewById(R.id.checkTLS).performClick();        // TLS on
        click(w, R.id.btnFinish);
        assertTrue(shown(w, R.id.loginLay));
        type(w, R.id.editLogin, "dave");
        type(w, R.id.editPassword, "pw");
        click(w, R.id.btnFinish);

        final AccountManager.SIPAccount a = savedAccounts()[0];
        assertEquals("dave@acme.example.com", a.getAccountName());
        assertEquals(2, a.defaultTransport);
        assertTrue(a.registerWithDomain);
    }

    private static ListView findList(final View v)
    {
        // A depth-first search in child order that returns the first ListView found, or null if
        // the tree has none.
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
            {
                final ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    /** The platform's image decoding, which Robolectric's legacy graphics leaves blank. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia
    {
        /**
         * Replaces MediaStore's getBitmap in this test. It reads the URI's stream from the content
         * resolver through ImageIO and copies the pixels into an ARGB_8888 Bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(final ContentResolver cr, final Uri uri) throws java.io.IOException
        {
            final java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(cr.openInputStream(uri));
            final int w = img.getWidth(), h = img.getHeight();
            // getRGB with scansize w returns packed ARGB ints row after row, the layout that
            // createBitmap(int[], w, h, config) takes.
            return Bitmap.createBitmap(img.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
        }
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void accountFromQrCodeInPickedImage() throws Exception
    {
        // The QR code carries a SIP URI with user, password, host and transport=tcp, encoded as a
        // 300 by 300 module matrix.
        final BitMatrix m = new QRCodeWriter().encode("sip:erin:pw9@sip.example.org;transport=tcp",
            BarcodeFormat.QR_CODE, 300, 300);
        final java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(300, 300,
            java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Each set module becomes a black pixel and each clear one a white pixel of the RGB image,
        // which is then written out as PNG bytes.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                png.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(png, "png", bytes);
        // Inserting an empty row gives a content URI. Registering the PNG bytes for it makes
        // openInputStream in DecodingMedia return them.
        final Uri image = RuntimeEnvironment.getApplication().getContentResolver()
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStream(image, new java.io.ByteArrayInputStream(bytes.toByteArray()));

        final OnboardingActivity w = openWizard(new Intent(Intent.ACTION_MAIN));
        click(w, R.id.btnFinish);
        // The QR button lives inside the qrCodeMain view, so it is looked up from there.
        w.findViewById(R.id.qrCodeMain).findViewById(R.id.btnQRCode).performClick();
        ShadowLooper.idleMainLooper();
        click(w, R.id.btnLoadFile);
        // btnLoadFile starts a pick intent. receiveResult hands the wizard RESULT_OK with the
        // image URI, as the picker would.
        final Intent pick = Shadows.shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        ShadowLooper.idleMainLooper();

        assertTrue(shown(w, R.id.loginLay));
        // The login field stays hidden because the decoded URI already gave the user and password.
        assertTrue(!shown(w, R.id.layEditLogin));   // the code carries the credentials
        click(w, R.id.btnFinish);
        final AccountManager.SIPAccount a = savedAccounts()[0];
        assertEquals("erin@sip.example.org", a.getAccountName());
        // The transport value saved for the URI's transport=tcp.
        assertEquals(3, a.defaultTransport);
        assertEquals("pw9", AccountManager.parseAccountRef(a.authPasswordEx).name);
    }

    @Test
    public void addAccountFromTheAppGoesThroughTheWizardInAddMode() throws Exception
    {
        // An existing account, so the list has one entry before the wizard adds another.
        TestApp.addAccount("alice", "sip.example.org");
        final PrefsActivityAccountList list = (PrefsActivityAccountList)
            TestApp.launch(PrefsActivityAccountList.class, new Intent()).get();
        // With this menu switch on, the add button starts the wizard with the add_account action
        // instead of another screen.
        Shadows.shadowOf(list).clickMenuItem(R.id.action_switch_account_wizard);   // wizard on
        click(list, R.id.butAddAccount);
        final Intent add = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals("add_account", add.getAction());

        final OnboardingActivity w = (OnboardingActivity) TestApp.start(add);
        // In add mode the wizard opens on the method screen, so no welcome click comes before
        // btnManualMode.
        assertTrue(shown(w, R.id.methodLay));
        final int port = silentPort();
        click(w, R.id.btnManualMode);
        type(w, R.id.editServer, "127.0.0.1:" + port);
        click(w, R.id.btnFinish);
        awaitTest(w);
        click(w, R.id.btnContinueAnyway);
        type(w, R.id.editLogin, "frank");
        type(w, R.id.editPassword, "pw");
        click(w, R.id.btnFinish);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(w).getResultCode());
        // The wizard only returns RESULT_OK with its result intent; the count is still one until
        // the list handles it.
        assertEquals(1, savedAccounts().length);    // the caller saves it

        // The wizard's result intent is handed to the list, and the back press then leaves the
        // list, after which two accounts are stored with the new one last.
        Shadows.shadowOf(list).receiveResult(add, Activity.RESULT_OK, Shadows.shadowOf(w).getResultIntent());
        list.getOnBackPressedDispatcher().onBackPressed();
        final AccountManager.SIPAccount[] saved = savedAccounts();
        assertEquals(2, saved.length);
        assertEquals("frank@127.0.0.1", saved[1].getAccountName());
    }
}

