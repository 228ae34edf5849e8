package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import app.brabedor.phone.PhoneApplication;

/**
 * Engine stand-in: PhoneApplication's native (hex-named) members. Robolectric takes the shadow of
 * the application for its ShadowApplication, so this one extends it (org.robolectric:
 * shadows-framework must be on the class path the stubs compile with).
 */
@Implements(PhoneApplication.class)
public class ShadowPhoneApplication extends ShadowApplication
{
    // ---- hub ----

    /** The app hands itself over at start; the engine posts its events to it. */
    @Implementation
    protected static void nativeInit(PhoneApplication app)
    {
        Engine.app = app;
    }

    /** Engine up: running state, then GUIEventPhoneInitialized and the accounts' registration. */
    @Implementation
    protected static void nativeStart()
    {
        if (Engine.runState == 2)
            return;
        Engine.runState = 2;
        Engine.post("GUIEventPhoneInitialized", "code", 0);
        Engine.announceAccounts();
    }

    /** Retry: every account whose registration failed registers again (state 1, registering). */
    @Implementation
    protected static void d67cb()
    {
        for (int id : Engine.accountIds()) {
            if (Engine.accountStates.getOrDefault(id, 0) != 4)
                continue;
            Engine.accountStates.put(id, 1);
            Engine.post("GUIEventAccountState", "account", id, "code", 1, "notifType", 0);
        }
    }

    /** Engine down: exiting state; pending timers are dropped; with unregister every account unregisters. */
    @Implementation
    protected static void nativeStop(boolean unregister)
    {
        Engine.runState = 3;
        Engine.timers.clear();
        if (!unregister)
            return;
        for (int id : Engine.accountIds()) {
            Engine.accountStates.put(id, 0);
            Engine.post("GUIEventAccountState", "account", id, "code", 0, "notifType", 0);
        }
    }

    @Implementation
    protected static int e0826()
    {
        return Engine.runState;
    }

    /** Debug information: what the engine holds. */
    @Implementation
    protected static String e6ed0()
    {
        return "state " + Engine.runState + ", timers " + Engine.timers.size();
    }

    /** Permissions the engine needs at start: the microphone (1) for calls. */
    @Implementation
    protected static int f92da()
    {
        return 1;
    }

    /** A timer fired: the event the engine attached to it (Engine.startTimer), or null. */
    @Implementation
    protected static Object c98ef(long timerId)
    {
        return Engine.timers.remove(timerId);
    }

    // ---- accounts and settings ----

    // ---- contacts ----

    /** The device's contacts hold the address book (the path the contact editor is written for). */
    @Implementation
    protected static boolean bd2fd()
    {
        return false;
    }

    /** The engine's own address book: the contacts it holds. */
    @Implementation
    protected static PhoneApplication.ContactData[] a46e0()
    {
        return Engine.contacts.clone();
    }

    /** The app hands over its contacts; primary entries saved earlier apply to them. */
    @Implementation
    protected static void ea2e8(PhoneApplication.ContactData[] contacts)
    {
        Engine.contacts = contacts != null ? contacts.clone() : new PhoneApplication.ContactData[0];
        for (PhoneApplication.ContactData c : Engine.contacts) {
            Integer primary = Engine.primaryIndex.get(c.id);
            if (primary != null && c.contacts != null && primary < c.contacts.length)
                c.primaryIndex = primary;
        }
    }

    @Implementation
    protected static int f7d8d(int contactId)
    {
        Integer status = Engine.presence.get(contactId);
        return status != null ? status : 0;
    }

    /** A contact the engine knows may be edited and removed. */
    @Implementation
    protected static boolean d4dac(int contactId)
    {
        return Engine.findContact(contactId) != null;
    }

    /** Removes a contact of the engine's address book. */
    @Implementation
    protected static boolean a588e(int contactId)
    {
        PhoneApplication.ContactData c = Engine.findContact(contactId);
        if (c == null)
            return false;
        java.util.ArrayList<PhoneApplication.ContactData> rest = new java.util.ArrayList<>(java.util.Arrays.asList(Engine.contacts));
        rest.remove(c);
        Engine.contacts = rest.toArray(new PhoneApplication.ContactData[0]);
        Engine.presence.remove(contactId);
        Engine.primaryIndex.remove(contactId);
        Engine.pictures.remove(contactId);
        return true;
    }

    /** The stored record of a known contact: its id and primary entry. */
    @Implementation
    protected static PhoneApplication.ContactDataExt c3273(int contactId)
    {
        PhoneApplication.ContactData c = Engine.findContact(contactId);
        if (c == null)
            return null;
        PhoneApplication.ContactDataExt ext = new PhoneApplication.ContactDataExt();
        ext.id = contactId;
        Integer primary = Engine.primaryIndex.get(contactId);
        ext.primaryIndex = primary != null ? primary : c.primaryIndex;
        return ext;
    }

    /** Saves a record: its primary entry is kept for the contact. */
    @Implementation
    protected static boolean f423f(PhoneApplication.ContactDataExt ext, String name, String number, String label, boolean notify)
    {
        if (ext == null || Engine.findContact(ext.id) == null)
            return false;
        Engine.primaryIndex.put(ext.id, ext.primaryIndex);
        return true;
    }

    /** A picture a peer sent for the contact, or null. */
    @Implementation
    protected static byte[] a65d1(int contactId)
    {
        return Engine.pictures.get(contactId);
    }

    @Implementation
    protected static byte[] daba5(int contactId, app.brabedor.phone.Contacts.GetUserPicOptions options)
    {
        return Engine.pictures.get(contactId);
    }

    /** The file an open descriptor refers to, read from /proc/self/fd; null when unknown. */
    @Implementation
    protected static String b0679(int fd, boolean close)
    {
        String path;
        try {
            path = java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get("/proc/self/fd/" + fd)).toString();
        } catch (Exception e) {
            path = null;
        }
        if (close) {
            try {
                android.os.ParcelFileDescriptor.adoptFd(fd).close();
            } catch (Exception e) {
                // already closed
            }
        }
        return path;
    }

    /** Mode of the engine's address book: plain (no extra fields). */
    @Implementation
    protected static int f8f0c()
    {
        return 0;
    }


    // ---- calls ----

    @Implementation
    protected static void c5621(int line)
    {
        Engine.answer(line);
    }

    @Implementation
    protected static void ba76a(int line)
    {
        Engine.hangUp(line);
    }

    @Implementation
    protected static void cf343(char digit)
    {
        Engine.dtmf(digit);
    }

    @Implementation
    protected static Object baf3a(int line, int media)
    {
        return Engine.rtpStats(line, media);
    }

    @Implementation
    protected static boolean e2c8f(int line)
    {
        return Engine.switchLine(line);
    }

    /** The ringtone takes the audio device: counted, the stand-in has no audio of its own. */
    @Implementation
    protected static void fd9d5()
    {
        Engine.audioReleases++;
    }

    @Implementation
    protected static Object bcdaa(@org.robolectric.annotation.ClassName("app.brabedor.phone.PhoneApplication$CallTarget") Object target)
    {
        return Engine.resolveTarget(target);
    }

    /** A call to the target's number, with its contact id, on the account the app chose. */
    @Implementation
    protected static int startCallInt(@org.robolectric.annotation.ClassName("app.brabedor.phone.PhoneApplication$CallTarget") Object target, int transferLine)
    {
        String number = (String) Engine.getField(target, "number");
        if (number == null) {
            Object peer = Engine.resolveTarget(target);
            String user = (String) Engine.getField(peer, "user");
            String domain = (String) Engine.getField(peer, "domain");
            number = domain.isEmpty() ? user : user + "@" + domain;
        }
        int accountId = (Integer) Engine.getField(target, "accountId");
        int id = Engine.startCall(number, (Integer) Engine.getField(target, "contactId"), accountId, transferLine);
        if (id > 0)
            Engine.setField(target, "usedAccountId", accountId);
        return id;
    }

    @Implementation
    protected static boolean getCallInfoInt(int callId, @org.robolectric.annotation.ClassName("app.brabedor.phone.PhoneApplication$SIPCall") Object call)
    {
        return Engine.fillCall(callId, call);
    }

    @Implementation
    protected static void holdCallInt(int line, boolean hold)
    {
        Engine.hold(line, hold);
    }

    @Implementation
    protected static void muteInt(boolean mute)
    {
        Engine.mute(mute);
    }

    @Implementation
    protected static int completeTransferInt(int line)
    {
        return Engine.completeTransfer(line);
    }

    @Implementation
    protected static void confirmSasInt(int callId, boolean accepted)
    {
        Engine.confirmSas(callId, accepted);
    }

    @Implementation
    protected static boolean setVideoInt(int line, boolean cameraOn)
    {
        return Engine.setVideo(line, cameraOn);
    }

    // ---- history and messages ----

    // ---- security ----

    /** The engine's crypto algorithms by type: 0 ZRTP hash, 1 cipher, 2 auth tag, 3 key agreement. */
    private static final String[][] CRYPTO_ALGS = {
        {"S256", "S384"},
        {"AES1", "AES3", "2FS1", "2FS3"},
        {"HS32", "HS80", "SK32", "SK64"},
        {"DH3k", "DH2k", "EC25", "EC38", "X255", "Mult"},
    };

    /**
     * A list of 5-character records "+NAME" / "-NAME": with null every algorithm of the type
     * enabled in the engine's order, else the given records with unknown names and repeats
     * dropped and the missing algorithms added disabled.
     */
    @Implementation
    protected static String aa0cb(int type, String algs)
    {
        if (type < 0 || type >= CRYPTO_ALGS.length)
            return "";
        java.util.List<String> known = java.util.Arrays.asList(CRYPTO_ALGS[type]);
        java.util.Set<String> seen = new java.util.HashSet<>();
        StringBuilder result = new StringBuilder();
        if (algs != null) {
            for (int pos = 0; pos + 5 <= algs.length(); pos += 5) {
                char flag = algs.charAt(pos);
                String name = algs.substring(pos + 1, pos + 5);
                if ((flag == '+' || flag == '-') && known.contains(name) && seen.add(name))
                    result.append(flag).append(name);
            }
        }
        for (String name : known)
            if (seen.add(name))
                result.append(algs == null ? '+' : '-').append(name);
        return result.toString();
    }

    /** The ZRTP cache (ZRTPCacheEntry[]). */
    @Implementation
    protected static Object f1215()
    {
        Object[] entries = Engine.securityRecords("ZRTPCacheEntry", Engine.zrtpCache.size());
        for (int i = 0; i < entries.length; i++) {
            Engine.ZrtpEntry entry = Engine.zrtpCache.get(i);
            entries[i] = Engine.securityRecord("ZRTPCacheEntry", "zid", entry.zid, "info", entry.info,
                    "flags", entry.flags, "dateLastSeen", entry.dateLastSeen, "dateExpire", entry.dateExpire);
        }
        return entries;
    }

    @Implementation
    protected static boolean b4a44(String zid)
    {
        for (Engine.ZrtpEntry entry : Engine.zrtpCache) {
            if (entry.zid.equals(zid)) {
                Engine.zrtpCache.remove(entry);
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static void bd5dd()
    {
        Engine.zrtpCache.clear();
    }

    /** Writes the cache out: the stand-in's cache lives in memory only, so there is nothing to write. */
    @Implementation
    protected static void cd90d()
    {
    }

    @Implementation
    protected static int f7c26()
    {
        return Engine.zrtpCache.size();
    }
}
