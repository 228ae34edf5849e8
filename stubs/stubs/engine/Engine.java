package stubs.engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import app.brabedor.phone.PhoneApplication;

/**
 * Stand-in for the app's native SIP/media engine (not rebuilt): the one in-memory state that the
 * engine's Robolectric shadows (listed in robolectric.properties) share. Everything it answers is
 * computed from what the app handed it.
 */
public final class Engine
{
    private Engine()
    {
    }

    // ---- hub ----

    /** The running application, handed over by PhoneApplication when it starts (nativeInit). */
    public static PhoneApplication app;

    /** Run state answered by PhoneApplication.e0826(): 0 down, 2 running, 3 exiting. */
    public static int runState;

    /**
     * The engine's alert settings per application event (EventAlert's 0..13): bit 1 = tell the
     * user. The engine's defaults tell every event.
     */
    public static final int[] eventAlertFlags = new int[14];

    /** Engine timers started through TimerOperationEvent: timer id -> event posted when it fires. */
    static final Map<Long, Object> timers = new HashMap<>();
    private static long lastTimerId;

    static
    {
        java.util.Arrays.fill(eventAlertFlags, 1);
    }

    /**
     * Hands an engine event (a GUIEvents$* object) to the app's event path, as the engine thread
     * did; the app's main-thread dispatcher hands it on to its consumers.
     */
    public static void post(Object event)
    {
        if(event instanceof String)    // post("GUIEventX") with no fields to set
            event = event((String)event);
        if(app != null && event != null)
            app.postEvent(event);
    }

    /**
     * Builds a GUIEvents$&lt;name&gt; object and sets its package-private fields by name, as the
     * native engine did over JNI: {@code event("GUIEventCall", "line", 1, "code", 3)}.
     */
    public static Object event(String name, Object... fieldsAndValues)
    {
        try {
            Class<?> type = Class.forName("app.brabedor.phone.GUIEvents$" + name);
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object event = ctor.newInstance();
            for(int i = 0; i + 1 < fieldsAndValues.length; i += 2)
                setField(event, (String)fieldsAndValues[i], fieldsAndValues[i + 1]);
            return event;
        } catch(ReflectiveOperationException e) {
            throw new IllegalArgumentException("GUIEvents$" + name, e);
        }
    }

    /** Sets a (package-private) field of an engine record by name, looking in its superclasses too. */
    public static void setField(Object target, String field, Object value)
    {
        for(Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch(NoSuchFieldException e) {
                // look in the superclass
            } catch(IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + "." + field);
    }

    /** Builds and posts an engine event in one step. */
    public static void post(String name, Object... fieldsAndValues)
    {
        post(event(name, fieldsAndValues));
    }

    /**
     * Starts an engine timer the way the engine did: the app's TimerManager counts it down and asks
     * PhoneApplication.c98ef(id) for the event to post when it fires.
     */
    public static long startTimer(int timeoutMs, Object eventOnExpiry)
    {
        long id = ++lastTimerId;
        timers.put(id, eventOnExpiry);
        post("TimerOperationEvent", "timerId", id, "operation", 1, "timeout", timeoutMs);
        return id;
    }

    /**
     * Forgets everything between tests: the hub's state here, then every other section's state
     * through its own static no-argument {@code reset<Area>()} method (found by name). The
     * application stays: Robolectric creates it (and it hands itself over) before a test's @Before.
     */
    public static void reset()
    {
        runState = 0;
        timers.clear();
        lastTimerId = 0;
        java.util.Arrays.fill(eventAlertFlags, 1);
        for(Method m : Engine.class.getDeclaredMethods()) {
            if(m.getName().startsWith("reset") && !m.getName().equals("reset")
                    && m.getParameterCount() == 0 && Modifier.isStatic(m.getModifiers())) {
                try {
                    m.setAccessible(true);
                    m.invoke(null);
                } catch(ReflectiveOperationException e) {
                    throw new IllegalStateException(m.getName(), e);
                }
            }
        }
    }

    // ---- accounts and settings ----

    /** The engine's settings structs (Settings.AppSettings*), by class; filled with defaults on first use. */
    static final Map<Class<?>, Object> settingsStructs = new HashMap<>();
    /** The structs as last saved (Settings.f8d65). */
    static final Map<Class<?>, Object> savedSettingsStructs = new HashMap<>();
    /** Stored flag bits (Settings.fb481), answered by Settings.aa9ac. */
    static int settingsFlags;
    /** Stored values by id (Settings.cbc6c, bfecb, e8d93, ae173). */
    static final Map<Integer, Object> settingsValues = new HashMap<>();

    /** The accounts as last saved (Settings.f8d65); the app reads copies (loadSettingsAccounts). */
    static app.brabedor.phone.AccountManager.SIPAccount[] savedAccounts = new app.brabedor.phone.AccountManager.SIPAccount[0];
    /** The accounts the engine runs (AccountManager.reload), in the app's order. */
    static app.brabedor.phone.AccountManager.SIPAccount[] runningAccounts = new app.brabedor.phone.AccountManager.SIPAccount[0];
    /** Engine id of each running account; -1 for a disabled one. */
    static int[] runningAccountIds = new int[0];
    /** Account ids by account name, so an account keeps its id across reloads. */
    static final Map<String, Integer> accountIdsByName = new HashMap<>();
    private static int lastAccountId;
    /** Registration state (AccountManager.STATE_*: 0 not registered, 1 registering, 2 registered, 3 no registration, 4 failed) by account id. */
    public static final Map<Integer, Integer> accountStates = new HashMap<>();
    /** Presence status the app published, by account id. */
    public static final Map<Integer, Integer> publishedStatus = new HashMap<>();
    /** The account each call runs on, by call id (AccountManager.getAccountName(callId)). */
    public static final Map<Integer, Integer> callAccounts = new HashMap<>();

    /** The logging settings last applied (Settings.aaea4), read by the Logger stand-in. */
    static boolean logEnabled, logEcho, logDumpMessages;
    static int logCoreLevel, logGeneralLevel;

    /** Whether the settings (the app's saved ones, else the engine's defaults) switch every one of these fields of a struct on. */
    static boolean switchedOn(Class<?> struct, String... fields)
    {
        Object settings = ShadowSettings.read(struct);
        for(String field : fields)
            if(!(Boolean)getField(settings, field))
                return false;
        return true;
    }

    /** Engine ids of the enabled running accounts, in the app's order. */
    public static int[] accountIds()
    {
        int n = 0;
        for(int id : runningAccountIds)
            if(id >= 0)
                n++;
        int[] ids = new int[n];
        n = 0;
        for(int id : runningAccountIds)
            if(id >= 0)
                ids[n++] = id;
        return ids;
    }

    /** Tells the app the registration state of every running account (as at start-up). */
    public static void announceAccounts()
    {
        for(int id : accountIds())
            post("GUIEventAccountState", "account", id, "code", accountStates.getOrDefault(id, 0),
                "notifType", 0);
    }

    /**
     * The registrar answers an account's registration: registered (true) or refused (false). The
     * engine tells the app, with the alert of a registration or its failure.
     */
    public static void registrarAnswers(int accountId, boolean registered)
    {
        int state = registered ? 2 : 4;
        accountStates.put(accountId, state);
        post("GUIEventAccountState", "account", accountId, "code", state, "notifType", registered ? 2 : 4);
    }

    /** The engine id of the running account with this name (user@domain), -1 if none runs. */
    public static int accountIdOf(String accountName)
    {
        for(int i = 0; i < runningAccounts.length; i++)
            if(runningAccountIds[i] >= 0 && runningAccounts[i].getAccountName().equals(accountName))
                return runningAccountIds[i];
        return -1;
    }

    /** Runs the accounts: ids for the enabled ones, registration starts for new ones. */
    static int[] runAccounts(app.brabedor.phone.AccountManager.SIPAccount[] accounts)
    {
        runningAccounts = copyAccounts(accounts);
        runningAccountIds = new int[accounts.length];
        Map<Integer, Integer> states = new HashMap<>();
        for(int i = 0; i < accounts.length; i++) {
            if(accounts[i] == null || !accounts[i].enabled) {
                runningAccountIds[i] = -1;
                continue;
            }
            String name = accounts[i].getAccountName();
            Integer id = accountIdsByName.get(name);
            if(id == null) {
                id = ++lastAccountId;
                accountIdsByName.put(name, id);
            }
            runningAccountIds[i] = id;
            states.put(id, accountStates.getOrDefault(id, 1));
        }
        accountStates.clear();
        accountStates.putAll(states);
        return runningAccountIds;
    }

    /** Deep copies (the engine keeps its own records, as the native side did). */
    static app.brabedor.phone.AccountManager.SIPAccount[] copyAccounts(app.brabedor.phone.AccountManager.SIPAccount[] accounts)
    {
        if(accounts == null)
            return new app.brabedor.phone.AccountManager.SIPAccount[0];
        app.brabedor.phone.AccountManager.SIPAccount[] copy = new app.brabedor.phone.AccountManager.SIPAccount[accounts.length];
        for(int i = 0; i < accounts.length; i++)
            copy[i] = accounts[i] == null ? null : (app.brabedor.phone.AccountManager.SIPAccount)copyObject(accounts[i]);
        return copy;
    }

    /** A field-by-field copy of a record (arrays are copied too). */
    static Object copyObject(Object source)
    {
        try {
            Constructor<?> ctor = source.getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            Object copy = ctor.newInstance();
            for(Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for(Field f : c.getDeclaredFields()) {
                    if(Modifier.isStatic(f.getModifiers()))
                        continue;
                    f.setAccessible(true);
                    Object v = f.get(source);
                    if(v instanceof String[])
                        v = ((String[])v).clone();
                    f.set(copy, v);
                }
            }
            return copy;
        } catch(ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void resetAccounts()
    {
        settingsStructs.clear();
        savedSettingsStructs.clear();
        settingsFlags = 0;
        settingsValues.clear();
        savedAccounts = new app.brabedor.phone.AccountManager.SIPAccount[0];
        runningAccounts = new app.brabedor.phone.AccountManager.SIPAccount[0];
        runningAccountIds = new int[0];
        accountIdsByName.clear();
        lastAccountId = 0;
        accountStates.clear();
        publishedStatus.clear();
        callAccounts.clear();
        logEnabled = logEcho = logDumpMessages = false;
        logCoreLevel = logGeneralLevel = 0;
    }

    // ---- contacts ----

    /** The contacts the app handed over (ea2e8), or the engine's own address book; never null. */
    public static PhoneApplication.ContactData[] contacts = new PhoneApplication.ContactData[0];
    /** Presence status by contact id (0 = none), as the contacts' peers published it. */
    public static final Map<Integer, Integer> presence = new HashMap<>();
    /** Primary entry by contact id, as the app saved it (f423f). */
    public static final Map<Integer, Integer> primaryIndex = new HashMap<>();
    /** Pictures by contact id that peers sent (small and large). */
    public static final Map<Integer, byte[]> pictures = new HashMap<>();

    /** The contact with this id among those the app handed over, or null. */
    public static PhoneApplication.ContactData findContact(int contactId)
    {
        for (PhoneApplication.ContactData c : contacts)
            if (c.id == contactId)
                return c;
        return null;
    }

    /**
     * A contact's peer publishes its presence: the status is stored and the engine posts
     * GUIEventPresenceData (its subscription id is the contact id here).
     */
    public static void setPresence(int contactId, int status)
    {
        presence.put(contactId, status);
        if (app != null)
            post("GUIEventPresenceData", "subID", (long) contactId, "newStatus", status, "caps", 0);
    }

    static void resetContacts()
    {
        contacts = new PhoneApplication.ContactData[0];
        presence.clear();
        primaryIndex.clear();
        pictures.clear();
    }


    // ---- calls ----

    /** One call of the engine; the app reads it into its SIPCall (PhoneApplication.getCallInfoInt). */
    public static final class Call
    {
        public int id;
        /** Line 0..LINE_COUNT-1, -1 once the call has let go of it. */
        public int line = -1;
        /** 1 ended, 2 outgoing, 3 incoming ringing, 4 answering, 5 connected. */
        public int state;
        /** 1 received, 2 video, 4 own camera sending, 8 held here, 0x10 caller id hidden. */
        public int flags;
        /** bit 1 receiving audio, bit 2 sending audio. */
        public int modeAudio;
        /** bit 1 the peer's video is coming in. */
        public int modeVideo;
        public int xferState;
        public int lastStatus;
        public String user = "";
        public String domain = "";
        public String displayName = "";
        public int contactId;
        public int accountId = -1;
        public long startTime;
        /** elapsedRealtime when it connected, 0 before. */
        public long connectTime;
        /** Time spent on hold or muted while connected, not counted as sent audio. */
        public long silentMs;
        long silentSince;
        public String digits;
        public boolean encrypted;
        public int sasResult = 2;
        public String keyAgreement = "";
        public String sas = "";
        public boolean tls;
        /** The call this one is the consultation call of (attended transfer), 0 for none. */
        public int transferOf;
        /** Wall-clock times (ms) of the start and the connection, for history. */
        public long wallStart;
        public long wallConnect;
    }

    public static final int LINE_COUNT = 6;
    /** Live calls, and ended ones until the app has read them, by id. */
    static final Map<Integer, Call> calls = new java.util.LinkedHashMap<>();
    static final Call[] lines = new Call[LINE_COUNT];
    public static int activeLine = -1;
    static int lastCallId;
    public static boolean muted;
    /** The peer's SIP URIs that rang out last: what a test checks a dial against. */
    public static String lastDialled;
    /** Number of times the app let the engine's audio go for a ringtone (fd9d5). */
    public static int audioReleases;

    static void resetCalls()
    {
        calls.clear();
        java.util.Arrays.fill(lines, null);
        activeLine = -1;
        lastCallId = 0;
        muted = false;
        lastDialled = null;
        audioReleases = 0;
    }

    static long now()
    {
        return android.os.SystemClock.elapsedRealtime();
    }

    /** Reads a (package-private) field of an app record by name. */
    static Object getField(Object target, String field)
    {
        for(Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch(NoSuchFieldException e) {
                // look in the superclass
            } catch(IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + "." + field);
    }

    /** Builds an app record (a PhoneApplication$name) with its no-argument constructor. */
    static Object newRecord(String name)
    {
        try {
            Constructor<?> ctor = Class.forName("app.brabedor.phone.PhoneApplication$" + name).getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch(ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static Call findCall(int id)
    {
        return calls.get(id);
    }

    public static Call callOnLine(int line)
    {
        return line < 0 || line >= LINE_COUNT ? null : lines[line];
    }

    private static int freeLine()
    {
        for(int i = 0; i < LINE_COUNT; i++)
            if(lines[i] == null)
                return i;
        return -1;
    }

    /** Splits "sip:user@domain", "tel:+123", "user@domain" or a number into user and domain. */
    static String[] parseAddress(String address)
    {
        String a = address.trim();
        int colon = a.indexOf(':');
        if(colon > 0 && a.substring(0, colon).matches("(?i)sips?|tel"))
            a = a.substring(colon + 1);
        int semi = a.indexOf(';');
        if(semi >= 0)
            a = a.substring(0, semi);
        int at = a.lastIndexOf('@');
        return at < 0 ? new String[] { a, "" } : new String[] { a.substring(0, at), a.substring(at + 1) };
    }

    private static int newCall(int state, int flags, String user, String domain, String displayName, int accountId)
    {
        int line = freeLine();
        if(line < 0)
            return -1;
        Call c = new Call();
        c.id = ++lastCallId;
        c.line = line;
        c.state = state;
        c.flags = flags;
        c.user = user;
        c.domain = domain;
        c.displayName = displayName == null ? "" : displayName;
        c.accountId = accountId;
        c.startTime = now();
        c.wallStart = System.currentTimeMillis();
        calls.put(c.id, c);
        lines[line] = c;
        callAccounts.put(c.id, accountId);
        return c.id;
    }

    private static void postCall(Call c, int notifType)
    {
        post("GUIEventCall", "line", c.line, "code", c.id, "notifType", notifType, "flags", c.flags);
    }

    private static void setActiveLine(int line)
    {
        if(line == activeLine)
            return;
        int prev = activeLine;
        activeLine = line;
        post("GUIEventLineChanged", "prevLine", prev, "curLine", line);
    }

    /** The app places a call: a new outgoing call on a free line, which becomes the active one. */
    static int startCall(String number, int contactId, int accountId, int transferLine)
    {
        if(accountId < 0)
            return -23;
        if(number == null || parseAddress(number)[0].isEmpty())
            return -2;
        String[] a = parseAddress(number);
        int id = newCall(2, 0, a[0], a[1], "", accountId);
        if(id < 0)
            return -3;
        Call c = calls.get(id);
        c.contactId = contactId != 0 ? contactId : matchContact(a[0], a[1]);
        nameCall(c);
        c.modeAudio = 0;
        Call original = callOnLine(transferLine);
        if(original != null)
            c.transferOf = original.id;
        lastDialled = "sip:" + (a[1].isEmpty() ? a[0] : a[0] + "@" + a[1]);
        holdOthers(c);
        setActiveLine(c.line);
        return id;
    }

    /** Ends a call: state 1 with its status; the line is free again, the app reads the end once. */
    static void endCall(Call c, int status)
    {
        if(c.state == 1)
            return;
        if(c.connectTime != 0 && c.silentSince != 0)
            c.silentMs += now() - c.silentSince;
        c.state = 1;
        c.lastStatus = status;
        c.modeAudio = 0;
        c.modeVideo = 0;
        int line = c.line;
        if(line >= 0 && lines[line] == c)
            lines[line] = null;
        callEnded(c.id, (c.flags & 1) == 0, c.connectTime != 0, c.user, c.domain, c.displayName, c.contactId,
                c.wallStart, c.wallConnect, System.currentTimeMillis(), c.accountId < 0 ? "" : String.valueOf(c.accountId));
        // The next call becomes the active line quietly: the app moves its screen to it after
        // showing how this one ended.
        if(line == activeLine) {
            activeLine = -1;
            for(int i = 0; i < LINE_COUNT && activeLine < 0; i++)
                if(lines[i] != null)
                    activeLine = i;
        }
    }

    /** Puts every other connected call on hold, as a new or answered call takes the audio. */
    private static void holdOthers(Call current)
    {
        for(Call other : lines)
            if(other != null && other != current && other.state == 5 && (other.flags & 8) == 0)
                hold(other.line, true);
    }

    private static void connect(Call c)
    {
        c.state = 5;
        c.modeAudio = 3;
        c.connectTime = now();
        c.startTime = c.connectTime;
        c.wallConnect = System.currentTimeMillis();
        c.silentSince = muted ? c.connectTime : 0;
        Call original = c.transferOf == 0 ? null : calls.get(c.transferOf);
        if(original != null && original.state != 1) {
            original.xferState = 3;
            c.xferState = 4;
            post("GUIEventUpdateCallXferState", "line", original.line, "xferState", 3);
        }
        postCall(c, 2);
    }

    /** The app answers a ringing call: answering, then connected. */
    static void answer(int line)
    {
        Call c = callOnLine(line);
        if(c == null || c.state != 3)
            return;
        c.state = 4;
        postCall(c, 2);
        holdOthers(c);
        connect(c);
        setActiveLine(line);
    }

    /** The app hangs up: a ringing call is declined (603), a call not yet answered is cancelled (487). */
    static void hangUp(int line)
    {
        Call c = callOnLine(line);
        if(c == null)
            return;
        endCall(c, c.state == 3 ? 603 : c.state == 2 ? 487 : 200);
    }

    static void hold(int line, boolean hold)
    {
        Call c = callOnLine(line);
        if(c == null || c.state != 5 || hold == ((c.flags & 8) != 0))
            return;
        if(hold) {
            c.flags |= 8;
            c.modeAudio &= ~1;
            if(c.silentSince == 0)
                c.silentSince = now();
        } else {
            c.flags &= ~8;
            c.modeAudio |= 1;
            if(!muted && c.silentSince != 0) {
                c.silentMs += now() - c.silentSince;
                c.silentSince = 0;
            }
        }
        postCall(c, 2);
    }

    static void mute(boolean mute)
    {
        muted = mute;
        long t = now();
        for(Call c : lines) {
            if(c == null || c.connectTime == 0)
                continue;
            if(mute && c.silentSince == 0)
                c.silentSince = t;
            else if(!mute && (c.flags & 8) == 0 && c.silentSince != 0) {
                c.silentMs += t - c.silentSince;
                c.silentSince = 0;
            }
        }
    }

    /** A DTMF digit on the active line: added to the digits the call screen shows. */
    static void dtmf(char digit)
    {
        Call c = callOnLine(activeLine);
        if(c == null || c.state != 5 || "0123456789*#ABCD".indexOf(Character.toUpperCase(digit)) < 0)
            return;
        c.digits = (c.digits == null ? "" : c.digits) + digit;
        post("GUIEventDialedDigits", "digits", c.digits, "line", c.line);
    }

    static boolean switchLine(int line)
    {
        if(callOnLine(line) == null)
            return false;
        setActiveLine(line);
        return true;
    }

    /** Completes an attended transfer: both the call and its consultation call end as transferred. */
    static int completeTransfer(int line)
    {
        Call c = callOnLine(line);
        if(c == null)
            return 0;
        Call original = c.transferOf != 0 ? calls.get(c.transferOf) : c;
        Call consultation = null;
        for(Call other : lines)
            if(other != null && other.transferOf == original.id && other.state == 5)
                consultation = other;
        if(consultation == null || (original.xferState != 3 && original.xferState != 4))
            return 0;
        original.xferState = 1;
        consultation.xferState = 1;
        post("GUIEventUpdateCallXferState", "line", original.line, "xferState", 1);
        endCall(consultation, 200);
        endCall(original, 200);
        return 1;
    }

    static void confirmSas(int id, boolean accepted)
    {
        Call c = calls.get(id);
        if(c == null || !c.encrypted || c.sasResult != -1)
            return;
        c.sasResult = accepted ? 1 : 0;
        post("GUIEventCallEncryptionState", "line", c.line, "enable", true);
    }

    static boolean setVideo(int line, boolean cameraOn)
    {
        Call c = callOnLine(line);
        if(c == null || (c.flags & 2) == 0 || cameraOn && !videoEnabled())
            return false;
        if(cameraOn) {
            c.flags |= 4;
            keyFrameWanted = true;
        } else
            c.flags &= ~4;
        return true;
    }

    /** Copies a call into the app's SIPCall, as the engine did over JNI; an ended call is read once. */
    static boolean fillCall(int id, Object sipCall)
    {
        Call c = calls.get(id);
        if(c == null)
            return false;
        setField(sipCall, "id", c.id);
        setField(sipCall, "lineId", c.state == 1 ? -1 : c.line);
        setField(sipCall, "state", c.state);
        setField(sipCall, "flags", c.flags);
        setField(sipCall, "modeAudio", c.modeAudio);
        setField(sipCall, "modeVideo", c.modeVideo);
        setField(sipCall, "xferState", c.xferState);
        setField(sipCall, "mediaState", c.contactId);
        setField(sipCall, "remoteInfo", c.digits);
        setField(sipCall, "callId", c.accountId < 0 ? "" : String.valueOf(c.accountId));
        setField(sipCall, "callDirection", (c.flags & 1) != 0 ? 1 : 0);
        setField(sipCall, "lastStatus", c.lastStatus);
        setField(sipCall, "startTime", c.startTime);
        setField(sipCall, "isTLS", c.tls);
        setField(sipCall, "encryptionMode", !c.encrypted ? 0 : "SDES".equals(c.keyAgreement) ? 1 : 2);
        Object address = newRecord("SIPContactInfo");
        setField(address, "user", c.user);
        setField(address, "domain", c.domain);
        setField(address, "displayName", c.displayName);
        setField(sipCall, "address", address);
        Object enc = null;
        if(c.encrypted) {
            enc = newRecord("SIPEncryptionInfo");
            setField(enc, "enable", true);
            setField(enc, "sasResult", c.sasResult);
            setField(enc, "strKeyAgr", c.keyAgreement);
            setField(enc, "strSAS", c.sas);
        }
        setField(sipCall, "encryptionInfo", enc);
        if(c.state == 1)
            calls.remove(id);
        return true;
    }

    /** RTP statistics of a connected call, from its time connected (audio 50 packets/s, video 30 frames/s). */
    static Object rtpStats(int line, int media)
    {
        Call c = callOnLine(line);
        if(c == null || c.connectTime == 0 || (media == 2 && (c.flags & 2) == 0))
            return null;
        long t = now();
        long connected = t - c.connectTime;
        long silent = c.silentMs + (c.silentSince != 0 ? t - c.silentSince : 0);
        boolean video = media == 2;
        int rate = video ? 30 : 50;
        long sendingMs = video ? ((c.flags & 4) != 0 ? connected : 0) : connected - silent;
        long receivingMs = video ? ((c.modeVideo & 1) != 0 ? connected : 0) : ((c.modeAudio & 1) != 0 ? connected : 0);
        Object s = newRecord("RTPStats");
        setField(s, "codec", video ? "H264" : "PCMU");
        setField(s, "remoteAddress", c.domain.isEmpty() ? c.user : c.domain);
        setField(s, "packetsSent", (int) (sendingMs * rate / 1000));
        setField(s, "packetsReceived", (int) (receivingMs * rate / 1000));
        // Loss, jitter and round trip are always 0 here, and the bitrates are fixed (64 audio, 512
        // video) whenever any time counts. An RTP stack measures these from the packets and RTCP
        // reports.
        setField(s, "packetsLost", 0);
        setField(s, "jitter", 0);
        setField(s, "roundTrip", 0);
        setField(s, "bitrateSent", sendingMs > 0 ? (video ? 512 : 64) : 0);
        setField(s, "bitrateReceived", receivingMs > 0 ? (video ? 512 : 64) : 0);
        return s;
    }

    /** The address a call target resolves to (a number or contact number; a history event's peer). */
    static Object resolveTarget(Object target)
    {
        Object address = newRecord("SIPContactInfo");
        String number = (String) getField(target, "number");
        Object event = getField(target, "event");
        if(number == null && event != null) {
            try {
                Method info = event.getClass().getDeclaredMethod("getCallInfo");
                info.setAccessible(true);
                Object ei = info.invoke(event);
                Object peer = ei == null ? null : getField(ei, "address");
                if(peer != null)
                    return peer;
            } catch(ReflectiveOperationException e) {
                // no readable peer: an empty address
            }
        }
        if(number != null) {
            String[] a = parseAddress(number);
            setField(address, "user", a[0]);
            setField(address, "domain", a[1]);
        }
        return address;
    }

    // -- video: what the encoder hands on and what the peer's camera sends

    /** Camera state the app reported (setCameraStateUp 2 / setCameraStateDown 0). */
    public static int cameraState;
    /** The encoder's frame rate, AVC profile-level id and camera image format (format, width, height). */
    public static int encoderFrameRate;
    public static int profileLevelId;
    public static final int[] cameraImageFormat = new int[3];
    /** The engine wants a key frame with the next encoded frame (a call's video just started). */
    static boolean keyFrameWanted;
    /** Encoded frames handed on for sending: count and bytes per codec id (18 VP8, others H.264). */
    public static final Map<Integer, int[]> sentFrames = new HashMap<>();
    /** The last encoded frame handed on. */
    public static byte[] lastSentFrame;
    /** Frames the peers sent, per line, in the decoder's framing, waiting for getFrames. */
    static final java.io.ByteArrayOutputStream[] incomingVideo = new java.io.ByteArrayOutputStream[LINE_COUNT];
    static final Object videoSignal = new Object();
    static boolean videoStop;
    static boolean videoNotified;

    static void resetVideo()
    {
        cameraState = 0;
        encoderFrameRate = 0;
        profileLevelId = 0;
        java.util.Arrays.fill(cameraImageFormat, 0);
        keyFrameWanted = false;
        sentFrames.clear();
        lastSentFrame = null;
        java.util.Arrays.fill(incomingVideo, null);
        synchronized(videoSignal) {
            videoStop = false;
            videoNotified = false;
        }
    }

    /** Whether the video settings switch video on (AppSettingsVideo.enable). */
    static boolean videoEnabled()
    {
        return switchedOn(app.brabedor.phone.Settings.AppSettingsVideo.class, "enable");
    }

    /** A connected call sends the own camera's picture. */
    static boolean isSendingVideo()
    {
        for(Call c : lines)
            if(c != null && c.state == 5 && (c.flags & 6) == 6 && (c.flags & 8) == 0)
                return true;
        return false;
    }

    /** Frame flags for the encoder: 1 nothing is sent (frames are not kept), 2 a key frame is wanted. */
    static int videoFrameFlags()
    {
        if(!isSendingVideo())
            return 1;
        if(keyFrameWanted) {
            keyFrameWanted = false;
            return 2;
        }
        return 0;
    }

    /** An encoded frame for the calls that send video; false when none does. */
    static boolean putVideoFrame(int codecId, byte[] frame, int size)
    {
        if(!isSendingVideo() || frame == null || size <= 0)
            return false;
        int[] counts = sentFrames.computeIfAbsent(codecId, k -> new int[2]);
        counts[0]++;
        counts[1] += size;
        lastSentFrame = java.util.Arrays.copyOf(frame, size);
        return true;
    }

    /** The peer of a call sends a video frame: an H.264 NAL unit (vp8 false) or a VP8 frame. */
    public static void peerVideoFrame(int id, byte[] frame, boolean vp8)
    {
        Call c = calls.get(id);
        if(c == null || c.line < 0 || frame.length > 0xFFFFFF)
            return;
        synchronized(videoSignal) {
            if(incomingVideo[c.line] == null)
                incomingVideo[c.line] = new java.io.ByteArrayOutputStream();
            java.io.ByteArrayOutputStream out = incomingVideo[c.line];
            out.write(frame.length & 0xFF);
            out.write((frame.length >> 8) & 0xFF);
            out.write((frame.length >> 16) & 0xFF);
            out.write(vp8 ? 0x12 : 0x05);
            out.write(frame, 0, frame.length);
            videoNotified = true;
            videoSignal.notifyAll();
        }
    }

    /** The decoder thread waits for frames; false once it is told to stop. */
    static boolean waitVideo()
    {
        synchronized(videoSignal) {
            while(!videoStop && !videoNotified) {
                try {
                    videoSignal.wait();
                } catch(InterruptedException e) {
                    return false;
                }
            }
            videoNotified = false;
            return !videoStop;
        }
    }

    static void signalVideo(boolean stop)
    {
        synchronized(videoSignal) {
            if(stop)
                videoStop = true;
            else
                videoNotified = true;
            videoSignal.notifyAll();
        }
    }

    static void resetVideoStop()
    {
        synchronized(videoSignal) {
            videoStop = false;
        }
    }

    /** Takes the frames waiting for a line (null when none). */
    static byte[] takeVideo(int line)
    {
        synchronized(videoSignal) {
            if(line < 0 || line >= LINE_COUNT || incomingVideo[line] == null || incomingVideo[line].size() == 0)
                return null;
            byte[] data = incomingVideo[line].toByteArray();
            incomingVideo[line].reset();
            return data;
        }
    }

    /** The contact (of those the app handed over) with a number or address of the peer, 0 for none. */
    static int matchContact(String user, String domain)
    {
        String full = domain.isEmpty() ? user : user + "@" + domain;
        for(PhoneApplication.ContactData contact : contacts) {
            if(contact == null || contact.contacts == null)
                continue;
            for(PhoneApplication.ContactDataEntry e : contact.contacts) {
                if(e == null || e.data == null)
                    continue;
                String[] a = parseAddress(e.data);
                if(a[0].equals(user) && (a[1].isEmpty() || a[1].equalsIgnoreCase(domain)) || e.data.equalsIgnoreCase(full))
                    return contact.id;
            }
        }
        return 0;
    }

    /** A call with a contact of those the app handed over carries the contact's name. */
    static void nameCall(Call c)
    {
        PhoneApplication.ContactData contact = findContact(c.contactId);
        if(contact != null && contact.hasDisplayName())
            c.displayName = contact.displayName;
    }

    // -- the peer's part, as the network would act (called by tests and the start)

    /** A call rings in from user@domain on an account; video when the caller offers it and the settings switch video on. Returns its id, -1 when all lines are busy. */
    public static int ringIn(String user, String domain, String displayName, int accountId, boolean video)
    {
        int id = newCall(3, 1 | (video && videoEnabled() ? 2 : 0), user, domain, displayName, accountId);
        if(id < 0)
            return -1;
        Call c = calls.get(id);
        c.contactId = matchContact(user, domain);
        nameCall(c);
        postCall(c, 1);
        if(activeLine == -1)
            setActiveLine(c.line);
        return id;
    }

    /** The called party answers an outgoing call. */
    public static void peerAnswer(int id)
    {
        Call c = calls.get(id);
        if(c != null && c.state == 2)
            connect(c);
    }

    /** The peer ends the call: a missed call (487) while it still rang here, else a normal end. */
    public static void peerHangUp(int id)
    {
        Call c = calls.get(id);
        if(c != null)
            endCall(c, c.state == 3 ? 487 : 200);
    }

    /** The called party turns the call down with a SIP status (486 busy, 603 declined, 404 ...). */
    public static void peerReject(int id, int status)
    {
        Call c = calls.get(id);
        if(c != null && c.state == 2)
            endCall(c, status);
    }

    /** The peer puts the call on hold or takes it off. */
    public static void peerHold(int id, boolean hold)
    {
        Call c = calls.get(id);
        if(c == null || c.state != 5)
            return;
        if(hold)
            c.modeAudio &= ~2;
        else
            c.modeAudio |= 2;
        postCall(c, 2);
    }

    /** The peer's camera starts or stops sending. */
    public static void peerVideo(int id, boolean on)
    {
        Call c = calls.get(id);
        if(c == null || (c.flags & 2) == 0)
            return;
        c.modeVideo = on ? 1 : 0;
        postCall(c, 2);
    }

    /** The media got encrypted: ZRTP with a SAS to compare, or SDES (over TLS when tls), each when the security settings switch it on. */
    public static void peerEncryption(int id, String keyAgreement, String sas, boolean tls)
    {
        Call c = calls.get(id);
        if(c == null || c.state == 1 || !switchedOn(app.brabedor.phone.Settings.AppSettingsSecurity.class,
                "useEncryption", "SDES".equals(keyAgreement) ? "enableSDES" : "enableZRTP"))
            return;
        c.encrypted = true;
        c.keyAgreement = keyAgreement;
        c.sas = sas == null ? "" : sas;
        c.tls = tls;
        // The SAS is whatever the caller passes in. In ZRTP both ends derive it from the key
        // exchange, so it cannot differ between them as it can here.
        c.sasResult = "SDES".equals(keyAgreement) ? 2 : -1;
        post("GUIEventCallEncryptionState", "line", c.line, "enable", true);
    }

    /** The voicemail server tells an account how many messages wait. */
    public static void messageWaiting(int accountId, int newCount, int oldCount)
    {
        post("GUIEventMessageWaitingData", "account", accountId, "newCount", newCount, "oldCount", oldCount);
    }

    // ---- history and messages ----

    /** One event of the shared history and message store (calls, texts, clips, files). */
    public static final class HistEvent
    {
        public long id;
        /** 1 incoming call, 2 outgoing call, 4 incoming text, 5 outgoing text, 6 file sent, 7 file received. */
        public int type;
        /** Raw flags: 0x10 answered elsewhere, 0x20 walkie-talkie, 0x40 unread, 0x8000 result known, bits 20-21 source (2 audio), 0x4000000 typing row. */
        public int flags;
        /** Connected call, delivered message. */
        public boolean connected;
        public long time, connTime, endTime;
        public String user = "", domain = "", displayName = "", account = "", data = "";
        public String fileURI;
        public int contactId;
        /** The conversation it belongs to, 0 for calls. */
        public int mcId;
        public short[] audio;
    }

    /** One conversation (message contact). */
    public static final class Conversation
    {
        public int id;
        public String user = "", domain = "", displayName = "";
        public int contactId;
        public int missed;
        public int encState;
        public boolean peerTyping, selfTyping;
        /** Oldest first. */
        public final java.util.List<HistEvent> events = new java.util.ArrayList<>();
    }

    /** Every event, oldest first. */
    public static final java.util.List<HistEvent> histEvents = new java.util.ArrayList<>();
    static long lastHistId;
    /**
     * Index in histEvents of the oldest event the history list holds (paged in, or put at its top
     * by createAndInsert): its next page is the events below. At or past the end (Integer.MAX_VALUE
     * at first) while it holds none.
     */
    static int histCursor = Integer.MAX_VALUE;
    public static int missedCalls;
    /** Calls that ended, by call id, until the app writes them into history (d7eee). */
    static final Map<Integer, HistEvent> finishedCalls = new HashMap<>();
    public static final Map<Integer, Conversation> conversations = new java.util.LinkedHashMap<>();
    static int lastConversationId;
    /** Bodies of incoming messages by the dataPtr handed over in GUIEventIncomingMessage. */
    static final Map<Long, Object[]> incomingData = new HashMap<>();
    static long lastDataPtr;
    /** The clip being recorded. */
    static short[] recordBuffer;
    static int recordLength, recordMcId;
    static boolean recording;
    /** Incoming messages by transId, until the app writes them into history (d7eee). */
    static final Map<Integer, HistEvent> messageEvents = new HashMap<>();
    /** Recorded clips by the key e0b2f handed out, until they are sent. */
    static final Map<String, short[]> recordedClips = new HashMap<>();
    /** Typing rows handed out (not part of the history). */
    static final java.util.List<HistEvent> typingRows = new java.util.ArrayList<>();
    /** When false, sent messages wait for messageDelivered() instead of being confirmed at once. */
    public static boolean autoDeliver = true;

    static void resetHistory()
    {
        histEvents.clear();
        lastHistId = 0;
        histCursor = Integer.MAX_VALUE;
        missedCalls = 0;
        finishedCalls.clear();
        conversations.clear();
        lastConversationId = 0;
        incomingData.clear();
        lastDataPtr = 0;
        recordBuffer = null;
        recordLength = recordMcId = 0;
        recording = false;
        recordedClips.clear();
        typingRows.clear();
        messageEvents.clear();
        autoDeliver = true;
    }

    static HistEvent addEvent(int type, int flags, String user, String domain, String name, int contactId)
    {
        HistEvent e = new HistEvent();
        e.id = ++lastHistId;
        e.type = type;
        e.flags = flags;
        e.user = user == null ? "" : user;
        e.domain = domain == null ? "" : domain;
        e.displayName = name == null ? "" : name;
        e.contactId = contactId;
        e.time = System.currentTimeMillis();
        histEvents.add(e);
        return e;
    }

    static HistEvent findEvent(long id)
    {
        for(HistEvent e : histEvents)
            if(e.id == id)
                return e;
        for(HistEvent e : typingRows)
            if(e.id == id)
                return e;
        return null;
    }

    /** The packed flags of HistoryManager.packFlags: type, connected, answered elsewhere, source, peer bits. */
    static int packedFlags(HistEvent e)
    {
        int packed = e.type << 2;
        if(e.connected)
            packed |= 1;
        if((e.flags & 0x10) != 0)
            packed |= 2;
        packed |= ((e.flags >> 20) & 3) << 8;
        return packed | (e.flags & 0x0C000000);
    }

    /** Builds an app record (a PhoneApplication$nested) with the constructor of the given parameter types. */
    static Object record(String nested, Class<?>[] types, Object... args)
    {
        try {
            Constructor<?> ctor = Class.forName("app.brabedor.phone.PhoneApplication$" + nested).getDeclaredConstructor(types);
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch(ReflectiveOperationException ex) {
            throw new IllegalStateException(nested, ex);
        }
    }

    static Object eventPtr(HistEvent e)
    {
        return e == null ? null : record("CallEventPtr", new Class<?>[] { long.class }, e.id);
    }

    static Object sipContact(String user, String domain, String name)
    {
        return record("SIPContactInfo", new Class<?>[] { String.class, String.class, String.class }, user, domain, name);
    }

    static Conversation conversationOf(String user, String domain, String name, int contactId, boolean create)
    {
        for(Conversation c : conversations.values())
            if(c.user.equals(user) && c.domain.equalsIgnoreCase(domain))
                return c;
        if(!create)
            return null;
        Conversation c = new Conversation();
        c.id = ++lastConversationId;
        c.user = user;
        c.domain = domain;
        c.displayName = name == null ? "" : name;
        c.contactId = contactId;
        conversations.put(c.id, c);
        return c;
    }

    /**
     * The peer's side of a call that ended (the calls stand-in or a test reports it): the engine
     * reports the end (GUIEventCall), and the app writes it into history with
     * HistoryManager.createAndInsert(callId, flags).
     */
    public static void callEnded(int callId, boolean outgoing, boolean connected, String user, String domain,
            String displayName, int contactId, long start, long connect, long end, String account)
    {
        HistEvent e = new HistEvent();
        e.type = outgoing ? 2 : 1;
        e.connected = connected;
        e.user = user;
        e.domain = domain;
        e.displayName = displayName == null ? "" : displayName;
        e.contactId = contactId;
        e.time = start;
        e.connTime = connect;
        e.endTime = end;
        e.account = account == null ? "" : account;
        finishedCalls.put(callId, e);
        Call c = calls.get(callId);
        if(c == null) {
            // a call the app has not seen: it reads it once, ended
            c = new Call();
            c.id = callId;
            c.state = 1;
            c.flags = outgoing ? 0 : 1;
            calls.put(callId, c);
        }
        postCall(c, 3);
    }

    /** The peer sends a text message: the engine hands it to the app as GUIEventIncomingMessage. */
    public static void messageArrives(String user, String domain, String displayName, String text)
    {
        deliverIncoming(user, domain, displayName, "text/plain", new Object[] { "text/plain", text, null });
    }

    /** The peer sends a walkie-talkie clip (mono 16-bit 48 kHz). */
    public static void clipArrives(String user, String domain, String displayName, short[] samples)
    {
        deliverIncoming(user, domain, displayName, "audio/x-walkie-talkie", new Object[] { "audio/x-walkie-talkie", "", samples });
    }

    /** The peer starts or stops typing. */
    public static void peerTyping(String user, String domain, boolean typing)
    {
        String type = "application/im-iscomposing+xml";
        deliverIncoming(user, domain, "", type, new Object[] { type, typing ? "active" : "idle", null });
    }

    /** The result of a sent message arrives (when autoDeliver is off). */
    public static void messageDelivered(long eventId, boolean success)
    {
        HistEvent e = findEvent(eventId);
        if(e == null)
            return;
        post("GUIEventMessageSent", "invokeId", (int)eventId, "success", success, "code", success ? 200 : 408,
                "contact", guiContact(e.user, e.domain, e.displayName));
    }

    static Object guiContact(String user, String domain, String name)
    {
        Object contact;
        try {
            Constructor<?> ctor = Class.forName("app.brabedor.phone.GUIEvents$GUIDataSIPContact").getDeclaredConstructor();
            ctor.setAccessible(true);
            contact = ctor.newInstance();
        } catch(ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        setField(contact, "scheme", "sip");
        setField(contact, "user", user);
        setField(contact, "domain", domain);
        setField(contact, "display", name == null ? "" : name);
        return contact;
    }

    private static void deliverIncoming(String user, String domain, String name, String contentType, Object[] body)
    {
        long ptr = ++lastDataPtr;
        incomingData.put(ptr, body);
        String text = (String)body[1];
        post("GUIEventIncomingMessage", "transId", (int)ptr, "account", 0, "contact", guiContact(user, domain, name),
                "contentType", contentType, "userAgent", "", "dataSize", text == null ? 0 : text.length(), "dataPtr", ptr);
    }


    // ---- security ----

    /** An OTR session instance of a conversation (mcId), as the engine keeps it. */
    static final class OtrSession
    {
        final int mcId;
        final int tag;
        /** As OTRInstance.status: 0 ended, 1 connected, 2 verified, 3 disconnecting, 4 connecting, 5 verifying, 6 failed. */
        int status;
        /** The status to return to when a question-and-answer exchange is given up. */
        int statusBeforeSmp;
        final String label;
        /** The peer's key. */
        final OtrKey peerKey;
        /** Our question-and-answer exchange: the secret we expect the peer to give, or null. */
        String ourSecret;
        /** The peer's question-and-answer exchange: the secret it expects from us, or null. */
        String peerSecret;

        OtrSession(int mcId, int tag, String label, OtrKey peerKey)
        {
            this.mcId = mcId;
            this.tag = tag;
            this.label = label;
            this.peerKey = peerKey;
        }
    }

    /** An OTR (DSA) key, ours or a peer's. */
    static final class OtrKey
    {
        final String fingerprint;
        /** Seconds: when a local key was made, when a peer's key was last used. */
        long date;
        /** Bit 1: the active local key, or a trusted peer key. */
        int flags;
        /** For a peer's key, the peer's address. */
        final String info;

        OtrKey(String fingerprint, long date, int flags, String info)
        {
            this.fingerprint = fingerprint;
            this.date = date;
            this.flags = flags;
            this.info = info;
        }
    }

    /** A retained ZRTP secret. */
    static final class ZrtpEntry
    {
        final String zid;
        String info;
        /** 0x04 SAS verified, 0x80 secret mismatch. */
        int flags;
        long dateLastSeen;
        long dateExpire;

        ZrtpEntry(String zid)
        {
            this.zid = zid;
        }
    }

    static final java.util.List<OtrSession> otrSessions = new java.util.ArrayList<>();
    /** Our keys, newest first. */
    static final java.util.List<OtrKey> localKeys = new java.util.ArrayList<>();
    /** Peers' keys, newest first. */
    static final java.util.List<OtrKey> remoteKeys = new java.util.ArrayList<>();
    /** Keys made by createDSAKey and not yet added, by handle. */
    static final Map<Long, OtrKey> pendingKeys = new HashMap<>();
    private static long lastKeyHandle;
    static final java.util.List<ZrtpEntry> zrtpCache = new java.util.ArrayList<>();
    private static final java.util.Random securityRandom = new java.security.SecureRandom();

    static void resetSecurity()
    {
        otrSessions.clear();
        localKeys.clear();
        remoteKeys.clear();
        pendingKeys.clear();
        lastKeyHandle = 0;
        zrtpCache.clear();
    }

    static long securityNow()
    {
        return System.currentTimeMillis() / 1000;
    }

    /** A key fingerprint from 20 random bytes: ten groups of four hex digits separated by spaces. */
    static String newFingerprint()
    {
        byte[] bytes = new byte[20];
        securityRandom.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for(int i = 0; i < bytes.length; i++) {
            if(i > 0 && i % 2 == 0)
                text.append(' ');
            text.append(String.format("%02X", bytes[i] & 0xff));
        }
        return text.toString();
    }

    /** Makes a key pair for createDSAKey (off the main thread); it joins our keys when the app adds it. */
    static synchronized long createLocalKey()
    {
        long handle = ++lastKeyHandle;
        // No DSA key pair is generated here, only a random fingerprint, so the returned handle is
        // ready at once.
        pendingKeys.put(handle, new OtrKey(newFingerprint(), securityNow(), 0, ""));
        return handle;
    }

    /** Adds a key made by createLocalKey as the active one; null for an unknown handle. */
    static synchronized OtrKey addLocalKey(long handle)
    {
        OtrKey key = pendingKeys.remove(handle);
        if(key == null)
            return null;
        for(OtrKey other : localKeys)
            other.flags &= ~1;
        key.flags |= 1;
        localKeys.add(0, key);
        return key;
    }

    static OtrKey findKey(java.util.List<OtrKey> keys, String fingerprint)
    {
        for(OtrKey key : keys)
            if(key.fingerprint.equals(fingerprint))
                return key;
        return null;
    }

    static OtrSession findOtrSession(int mcId, int tag)
    {
        for(OtrSession session : otrSessions)
            if(session.mcId == mcId && session.tag == tag)
                return session;
        return null;
    }

    /** The encryption state of a conversation: its best live OTR instance's status, 0 without one. */
    public static int otrEncState(int mcId)
    {
        int state = 0;
        for(OtrSession session : otrSessions) {
            if(session.mcId != mcId || session.status == 0)
                continue;
            if(state == 0 || session.status == 2 || (state != 2 && session.status == 1))
                state = session.status;
        }
        return state;
    }

    /**
     * Starts OTR with a conversation's peer (startOTR): a new instance, connecting until the peer
     * answers (otrPeerConnect). Without a key of our own one is made first. Returns 0, 1 when the
     * conversation's peer is unknown, 2 when the security settings leave OTR off.
     */
    static int startOtr(int mcId)
    {
        String peer = otrPeerAddress(mcId);
        if(peer == null)
            return 1;
        if(!otrEnabled())
            return 2;
        if(localKeys.isEmpty())
            addLocalKey(createLocalKey());
        for(OtrSession session : otrSessions)
            if(session.mcId == mcId && (session.status == 4 || session.status == 1 || session.status == 2))
                return 0;
        OtrKey peerKey = null;
        for(OtrKey key : remoteKeys)
            if(key.info.equals(peer))
                peerKey = key;
        if(peerKey == null) {
            peerKey = new OtrKey(newFingerprint(), securityNow(), 0, peer);
            remoteKeys.add(0, peerKey);
        }
        int tag;
        do {
            tag = (securityRandom.nextInt() & 0x7fffffff) | 0x100;
        } while(findOtrSession(mcId, tag) != null);
        OtrSession session = new OtrSession(mcId, tag, peer, peerKey);
        session.status = 4;
        otrSessions.add(session);
        otrStatusChanged(1, session);
        otrResult(mcId);
        return 0;
    }

    /** Whether the security settings switch OTR on (AppSettingsSecurity.enableOTR; off until saved on). */
    static boolean otrEnabled()
    {
        return switchedOn(app.brabedor.phone.Settings.AppSettingsSecurity.class, "enableOTR");
    }

    /** Moves an instance to a new status and tells the app (OTR status change and encryption state). */
    static void setOtrStatus(OtrSession session, int status)
    {
        session.status = status;
        otrStatusChanged(2, session);
        otrResult(session.mcId);
    }

    /** Ends an instance (endOTR, or the peer's end): changed to ended, then removed. */
    static void endOtrSession(OtrSession session)
    {
        session.status = 0;
        session.ourSecret = null;
        session.peerSecret = null;
        otrStatusChanged(2, session);
        otrSessions.remove(session);
        otrStatusChanged(3, session);
        otrResult(session.mcId);
    }

    /**
     * Our question-and-answer exchange (startSMP): false when the instance is not connected or an
     * exchange runs. The peer answers through otrPeerAnswer.
     */
    static boolean startSmp(int mcId, int tag, String question, String secret)
    {
        OtrSession session = findOtrSession(mcId, tag);
        if(session == null || secret == null || session.ourSecret != null || session.peerSecret != null
                || (session.status != 1 && session.status != 2 && session.status != 6))
            return false;
        session.ourSecret = secret;
        session.statusBeforeSmp = session.status;
        setOtrStatus(session, 5);
        return true;
    }

    /** Our answer to the peer's question (acceptSMP): the result goes to both sides at once. */
    static boolean acceptSmp(int mcId, int tag, String answer)
    {
        OtrSession session = findOtrSession(mcId, tag);
        if(session == null || session.peerSecret == null || answer == null)
            return false;
        // The answer is compared with the secret as plain strings here. OTR's socialist
        // millionaires protocol tells both sides whether their secrets match without either side
        // sending its own.
        boolean match = session.peerSecret.equals(answer);
        session.peerSecret = null;
        finishSmp(session, match);
        return true;
    }

    /** Gives up the instance's exchange (abortSMP); false when none runs. */
    static boolean abortSmp(int mcId, int tag)
    {
        OtrSession session = findOtrSession(mcId, tag);
        if(session == null || (session.ourSecret == null && session.peerSecret == null))
            return false;
        session.ourSecret = null;
        session.peerSecret = null;
        setOtrStatus(session, session.statusBeforeSmp);
        return true;
    }

    /** An exchange ended: a match trusts the peer's key and verifies the instance. */
    static void finishSmp(OtrSession session, boolean match)
    {
        if(match)
            session.peerKey.flags |= 1;
        smpEvent(3, session, null, match);
        setOtrStatus(session, match ? 2 : 6);
    }

    /** The user checked the peer's fingerprint (setOTRVerified): the key is trusted, the instance verified. */
    static void setOtrVerified(OtrSession session)
    {
        session.peerKey.flags |= 1;
        session.peerKey.date = securityNow();
        session.status = 2;
        otrStatusChanged(2, session);
    }

    /** The peer of conversation mcId finishes OTR's key exchange: every connecting instance connects. */
    public static void otrPeerConnect(int mcId)
    {
        for(OtrSession session : new java.util.ArrayList<>(otrSessions)) {
            if(session.mcId == mcId && session.status == 4) {
                session.peerKey.date = securityNow();
                setOtrStatus(session, (session.peerKey.flags & 1) != 0 ? 2 : 1);
            }
        }
    }

    /** The peer asks us its question; we prove we know its secret by answering (acceptSMP). */
    public static void otrPeerAsk(int mcId, int tag, String question, String secret)
    {
        OtrSession session = findOtrSession(mcId, tag);
        if(session == null || (session.status != 1 && session.status != 2 && session.status != 6))
            return;
        session.peerSecret = secret;
        session.statusBeforeSmp = session.status;
        session.status = 5;
        otrStatusChanged(2, session);
        smpEvent(1, session, question, false);
    }

    /** The peer answers our question: progress, then the result. */
    public static void otrPeerAnswer(int mcId, int tag, String answer)
    {
        OtrSession session = findOtrSession(mcId, tag);
        if(session == null || session.ourSecret == null)
            return;
        // As in acceptSmp, this is a plain string comparison rather than OTR's zero-knowledge
        // exchange; a null answer simply fails to match.
        boolean match = session.ourSecret.equals(answer);
        session.ourSecret = null;
        smpEvent(2, session, null, false);
        finishSmp(session, match);
    }

    /** The peer ends an OTR instance. */
    public static void otrPeerEnd(int mcId, int tag)
    {
        OtrSession session = findOtrSession(mcId, tag);
        if(session != null)
            endOtrSession(session);
    }

    /** A ZRTP exchange with a peer (zid) retained its secret: the entry is added or refreshed. */
    public static void zrtpSecretRetained(String zid, String info, boolean sasVerified, long lifetimeSeconds)
    {
        ZrtpEntry entry = null;
        for(ZrtpEntry e : zrtpCache)
            if(e.zid.equals(zid))
                entry = e;
        if(entry == null) {
            entry = new ZrtpEntry(zid);
            zrtpCache.add(entry);
        }
        entry.info = info == null ? "" : info;
        entry.flags = sasVerified ? 0x04 : 0;
        entry.dateLastSeen = securityNow();
        entry.dateExpire = lifetimeSeconds > 0 ? entry.dateLastSeen + lifetimeSeconds : 0;
    }

    /** The peer address (user@domain) of conversation mcId; null when there is no such conversation. */
    static String otrPeerAddress(int mcId)
    {
        Conversation c = conversations.get(mcId);
        if(c == null)
            return null;
        return c.domain.isEmpty() ? c.user : c.user + "@" + c.domain;
    }

    /** Builds an engine record (a PhoneApplication.&lt;name&gt;) and sets its fields by name. */
    static Object securityRecord(String name, Object... fieldsAndValues)
    {
        Object record = record(name, new Class<?>[0]);
        for(int i = 0; i + 1 < fieldsAndValues.length; i += 2)
            setField(record, (String)fieldsAndValues[i], fieldsAndValues[i + 1]);
        return record;
    }

    /** An array of engine records of PhoneApplication.&lt;name&gt;. */
    static Object[] securityRecords(String name, int length)
    {
        try {
            return (Object[])java.lang.reflect.Array.newInstance(Class.forName("app.brabedor.phone.PhoneApplication$" + name), length);
        } catch(ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static Object otrInstanceRecord(OtrSession session)
    {
        return securityRecord("OTRInstance", "value", session.tag, "status", session.status, "label", session.label,
                "fingerprint", session.peerKey.fingerprint);
    }

    static Object dsaKeyRecord(OtrKey key)
    {
        return securityRecord("DSAKeyInfo", "fingerprint", key.fingerprint, "flags", key.flags, "date", key.date,
                "info", key.info);
    }

    /** Tells the app of an instance added (1), changed (2) or removed (3), on the main thread. */
    static void otrStatusChanged(int event, OtrSession session)
    {
        Object instance = otrInstanceRecord(session);
        securityOnMain(() -> callMessaging("processOTRStatus", new Class<?>[]{int.class, int.class, instance.getClass()},
                event, session.mcId, instance));
    }

    /** The conversation's encryption state, kept with the conversation, as an OTRResultInfo. */
    static Object otrResultRecord(int mcId)
    {
        Conversation c = conversations.get(mcId);
        if(c != null)
            c.encState = otrEncState(mcId);
        return securityRecord("OTRResultInfo", "id", mcId, "encState", otrEncState(mcId));
    }

    /** Tells the app of a conversation's encryption state, on the main thread. */
    static void otrResult(int mcId)
    {
        Object result = otrResultRecord(mcId);
        securityOnMain(() -> callMessaging("onOtrResult", new Class<?>[]{result.getClass()}, result));
    }

    /** A question (1), progress (2) or result (3) of a question-and-answer exchange, on the main thread. */
    static void smpEvent(int state, OtrSession session, String question, boolean success)
    {
        securityOnMain(() -> callMessaging("processSMPEvent",
                new Class<?>[]{int.class, int.class, int.class, String.class, boolean.class},
                state, session.mcId, session.tag, question, success));
    }

    static void securityOnMain(Runnable action)
    {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(action);
    }

    /** Calls a (package-private) method of the app's MessagingManager. */
    static void callMessaging(String method, Class<?>[] types, Object... args)
    {
        if(app == null)
            return;
        try {
            Object messaging = getField(app, "messagingManager");
            Method m = messaging.getClass().getDeclaredMethod(method, types);
            m.setAccessible(true);
            m.invoke(messaging, args);
        } catch(java.lang.reflect.InvocationTargetException e) {
            if(e.getCause() instanceof RuntimeException)
                throw (RuntimeException)e.getCause();
            throw new IllegalStateException(method, e.getCause());
        } catch(ReflectiveOperationException e) {
            throw new IllegalStateException(method, e);
        }
    }
}
