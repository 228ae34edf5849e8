/*
 * Backs MessagingManager's native calls with Engine's in-memory conversations and history events,
 * handing results back as PhoneApplication records filled in through Engine.newRecord and
 * Engine.setField. A sent or received message is made by addMessage, which files one event both in
 * Engine's history store and in its conversation's event list; contactInfo then reports the
 * conversation with that event. Event deletes, including those of resendMessage and
 * deleteMessageContact, go through ShadowHistoryManager.b83b4, so the history cursor and the
 * conversation's list change together. A walkie-talkie clip needs calls in order: f5e16 opens a
 * buffer, c7b09 appends samples and grows the buffer when full, and e0b2f stores the clip under a
 * key that a walkie-mode eb8d1 takes out of Engine.recordedClips and attaches to the new event.
 * The OTR and key calls pass through to Engine's sessions and its local and remote key lists.
 */
package stubs.engine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.brabedor.phone.MessagingManager;

/** Engine stand-in: MessagingManager's natives (conversations, messages, OTR). */
@Implements(MessagingManager.class)
public class ShadowMessagingManager
{
    // ---- history and messages ----

    @Implementation
    protected static void nativeClassInit()
    {
    }

    /** A conversation as PhoneApplication.MessageContactInfo with its newest (or the given) event. */
    static Object contactInfo(Engine.Conversation c, Engine.HistEvent event, boolean newContact)
    {
        Object info = Engine.newRecord("MessageContactInfo");
        Engine.HistEvent latest = event != null ? event : (c.events.isEmpty() ? null : c.events.get(c.events.size() - 1));
        Engine.setField(info, "id", c.id);
        Engine.setField(info, "event", Engine.eventPtr(latest));
        Engine.setField(info, "missedCount", c.missed);
        Engine.setField(info, "summary", latest == null ? "" : latest.data);
        Engine.setField(info, "encState", c.encState);
        Engine.setField(info, "newContact", newContact);
        return info;
    }

    static Engine.HistEvent addMessage(Engine.Conversation c, int type, int flags, String data)
    {
        Engine.HistEvent e = Engine.addEvent(type, flags, c.user, c.domain, c.displayName, c.contactId);
        e.mcId = c.id;
        e.data = data == null ? "" : data;
        c.events.add(e);
        return e;
    }

    /** getRemoteAddress: the peer of a conversation (MessageContactAddress). */
    @Implementation
    protected static Object e77a1(int contactId)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c == null)
            return null;
        Object address = Engine.newRecord("MessageContactAddress");
        Engine.setField(address, "address", Engine.sipContact(c.user, c.domain, c.displayName));
        Engine.setField(address, "contactId", c.contactId);
        return address;
    }

    /** loadCorrespondence: every conversation with events, newest first. */
    @Implementation
    protected static Object e2c53()
    {
        java.util.List<Engine.Conversation> list = new java.util.ArrayList<>();
        for(Engine.Conversation c : Engine.conversations.values())
            if(!c.events.isEmpty())
                list.add(c);
        list.sort((a, b) -> Long.compare(b.events.get(b.events.size() - 1).time, a.events.get(a.events.size() - 1).time));
        Object result = java.lang.reflect.Array.newInstance(recordClass("MessageContactInfo"), list.size());
        for(int i = 0; i < list.size(); i++)
            java.lang.reflect.Array.set(result, i, contactInfo(list.get(i), null, false));
        return result;
    }

    @Implementation
    protected static boolean e5a50()
    {
        return false;
    }

    /** allocMessageContact: [conversation id or 0, error]; the target's number, event or contact. */
    @Implementation
    protected static int[] fe9a1(@ClassName("app.brabedor.phone.PhoneApplication$CallTarget") Object target, int contactId, int accountId)
    {
        if(contactId != 0 && Engine.conversations.containsKey(contactId))
            return new int[] { contactId, 0 };
        if(target == null)
            return new int[] { 0, 1 };
        String number = (String)Engine.getField(target, "number");
        Object event = Engine.getField(target, "event");
        int bookId = (Integer)Engine.getField(target, "contactId");
        Engine.setField(target, "usedAccountId", accountId);
        String user = "", domain = "", name = "";
        if(event != null) {
            Engine.HistEvent e = Engine.findEvent((Long)Engine.getField(event, "ptr"));
            if(e == null)
                return new int[] { 0, 2 };
            user = e.user;
            domain = e.domain;
            name = e.displayName;
            bookId = e.contactId;
        } else if(number == null || number.isEmpty()) {
            for(Engine.Conversation c : Engine.conversations.values())
                if(bookId != 0 && c.contactId == bookId)
                    return new int[] { c.id, 0 };
            // A contact without a conversation yet: its primary number (else its first one).
            app.brabedor.phone.PhoneApplication.ContactData contact = Engine.findContact(bookId);
            if(contact == null)
                return new int[] { 0, 1 };
            number = contact.getNumberAt(contact.primaryIndex);
            if(number == null)
                number = contact.getNumberAt(0);
            if(number == null)
                return new int[] { 0, 1 };
            name = contact.displayName;
        }
        if(event == null) {
            user = number.startsWith("sip:") ? number.substring(4) : number;
            int at = user.indexOf('@');
            if(at >= 0) {
                domain = user.substring(at + 1);
                user = user.substring(0, at);
            }
        }
        return new int[] { Engine.conversationOf(user, domain, name, bookId, true).id, 0 };
    }

    /** loadMessages: the page older than alreadyLoaded, oldest first; the walkie slot gets clips only. */
    @Implementation
    protected static Object ea7b6(int contactId, int limit, int alreadyLoaded, boolean walkie)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        Object result = Engine.newRecord("LoadMessagesResult");
        java.util.List<Engine.HistEvent> events = new java.util.ArrayList<>();
        if(c != null)
            for(Engine.HistEvent e : c.events)
                if(((e.flags & 0x20) != 0) == walkie)
                    events.add(e);
        int end = Math.max(0, events.size() - alreadyLoaded);
        int start = Math.max(0, end - limit);
        Object page = java.lang.reflect.Array.newInstance(ShadowHistoryManager.pointerClass(), end - start);
        for(int i = start; i < end; i++)
            java.lang.reflect.Array.set(page, i - start, Engine.eventPtr(events.get(i)));
        Engine.setField(result, "data", page);
        Engine.setField(result, "eof", start == 0);
        Engine.setField(result, "encState", c == null ? 0 : c.encState);
        Engine.setField(result, "isTyping", c != null && c.peerTyping);
        Engine.setField(result, "readCount", alreadyLoaded + (end - start));
        Engine.setField(result, "isLoading", false);
        return result;
    }

    /** The event as a message (a detached PhoneApplication.MessageEventInfo). */
    @Implementation
    protected static Object d5ea5(long eventPtr)
    {
        Engine.HistEvent e = Engine.findEvent(eventPtr);
        Object info = Engine.newRecord("MessageEventInfo");
        if(e == null)
            return info;
        Engine.setField(info, "type", e.type);
        Engine.setField(info, "flags", e.flags);
        Engine.setField(info, "time", e.time);
        Engine.setField(info, "data", e.data);
        Engine.setField(info, "fileURI", e.fileURI);
        Engine.setField(info, "address", Engine.sipContact(e.user, e.domain, e.displayName));
        Engine.setField(info, "contactId", e.contactId);
        return info;
    }

    /** sendMessage: an outgoing text (mode 0) or clip (mode 2, text = the clip's file); confirmed by GUIEventMessageSent. */
    @Implementation
    protected static Object eb8d1(int contactId, String text, int mode, int duration,
            @ClassName("app.brabedor.phone.PhoneApplication$AccountInfo") Object accountInfo, boolean walkie)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c == null)
            return null;
        c.selfTyping = false;
        int flags = (walkie ? 0x20 : 0) | ((mode & 3) << 20);
        Engine.HistEvent e = addMessage(c, 5, flags, walkie ? "" : text);
        if(walkie) {
            e.audio = Engine.recordedClips.remove(text);
            e.data = text;
            e.endTime = e.time + duration;
        }
        e.account = String.valueOf(Engine.getField(accountInfo, "id"));
        if(Engine.autoDeliver)
            Engine.messageDelivered(e.id, true);
        return contactInfo(c, e, false);
    }

    /** The send result of invokeId (the event id): delivered when code is 2xx. */
    @Implementation
    protected static Object f8758(int invokeId, int code)
    {
        Engine.HistEvent e = Engine.findEvent(invokeId);
        if(e == null)
            return null;
        e.flags |= 0x8000;
        e.connected = code >= 200 && code < 300;
        Engine.Conversation c = Engine.conversations.get(e.mcId);
        return c == null ? null : contactInfo(c, e, false);
    }

    /** An incoming message, clip or typing notice read from the body the engine holds at dataPtr. */
    @Implementation
    protected Object ea296(int transId, int accountId, @ClassName("app.brabedor.phone.PhoneApplication$SIPContactInfo") Object csi,
            long dataPtr, int dataSize, String contentType, String userAgent, int activeContactId)
    {
        Object[] body = Engine.incomingData.remove(dataPtr);
        if(body == null)
            return null;
        String user = (String)Engine.getField(csi, "user");
        String domain = (String)Engine.getField(csi, "domain");
        String name = (String)Engine.getField(csi, "displayName");
        boolean existed = Engine.conversationOf(user, domain, name, 0, false) != null;
        Engine.Conversation c = Engine.conversationOf(user, domain, name, 0, true);
        if(contentType != null && contentType.startsWith("application/im-iscomposing")) {
            c.peerTyping = "active".equals(body[1]);
            Object composing = Engine.newRecord("IsComposingInfo");
            Engine.setField(composing, "id", c.id);
            Engine.setField(composing, "isTyping", c.peerTyping);
            return composing;
        }
        c.peerTyping = false;
        boolean clip = body[2] != null;
        Engine.HistEvent e = addMessage(c, 4, clip ? 0x20 | (2 << 20) : 0x40, clip ? "clip" + dataPtr : (String)body[1]);
        e.connected = true;
        // The app puts it at the top of history with HistoryManager.createAndInsert(transId, 0).
        Engine.messageEvents.put(transId, e);
        if(clip) {
            e.audio = (short[])body[2];
            e.endTime = e.time + e.audio.length / 48;
        } else if(activeContactId != c.id)
            c.missed++;
        return contactInfo(c, e, !existed);
    }

    /** deleteEvent: the conversation after the delete, null when it has no events left. */
    @Implementation
    protected static Object bc5f0(int contactId, long eventPtr)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        ShadowHistoryManager.b83b4(eventPtr);
        if(c == null || c.events.isEmpty())
            return null;
        return contactInfo(c, null, false);
    }

    /** resendMessage: the failed message goes out again as a new event. */
    @Implementation
    protected static Object e6a21(int contactId, long eventPtr, @ClassName("app.brabedor.phone.PhoneApplication$AccountInfo") Object accountInfo)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        Engine.HistEvent old = Engine.findEvent(eventPtr);
        if(c == null || old == null)
            return null;
        ShadowHistoryManager.b83b4(eventPtr);
        Engine.HistEvent e = addMessage(c, old.type, old.flags & ~0x8000, old.data);
        e.audio = old.audio;
        if(Engine.autoDeliver)
            Engine.messageDelivered(e.id, true);
        return contactInfo(c, e, false);
    }

    /** deleteMessageContact: the conversation, or just its walkie-talkie clips (truncateOnly). */
    @Implementation
    protected static boolean ece56(int contactId, boolean truncateOnly)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c == null)
            return false;
        for(Engine.HistEvent e : new java.util.ArrayList<>(c.events))
            if(!truncateOnly || (e.flags & 0x20) != 0)
                ShadowHistoryManager.b83b4(e.id);
        if(!truncateOnly)
            Engine.conversations.remove(contactId);
        return true;
    }

    /** removeMissedMessages: how many unread messages were cleared. */
    @Implementation
    protected static int cc199(int contactId)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c == null)
            return 0;
        int count = c.missed;
        c.missed = 0;
        for(Engine.HistEvent e : c.events)
            if((e.flags & 0x20) == 0)
                e.flags &= ~0x40;
        return count;
    }

    @Implementation
    protected static boolean bb94e(int contactId, @ClassName("app.brabedor.phone.PhoneApplication$AccountInfo") Object accountInfo)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c == null)
            return false;
        c.selfTyping = true;
        return true;
    }

    @Implementation
    protected static boolean d62f0(int contactId, boolean flag)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c == null)
            return false;
        c.selfTyping = false;
        return true;
    }

    /** The typing row of the open conversation (not stored). */
    @Implementation
    protected static Object e7ef2(int peerId)
    {
        Engine.HistEvent e = new Engine.HistEvent();
        e.id = -(++Engine.lastHistId);
        e.type = 4;
        e.flags = 0x4000000;
        e.contactId = peerId;
        e.time = System.currentTimeMillis();
        Engine.typingRows.add(e);
        return Engine.eventPtr(e);
    }

    @Implementation
    protected static boolean dc32c(int contactId)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c != null)
            c.selfTyping = false;
        return c != null;
    }

    /** makeCall: calls the conversation's peer; the call id, or a negative error. */
    @Implementation
    protected static int ee537(int contactId, int accountId)
    {
        Engine.Conversation c = Engine.conversations.get(contactId);
        if(c == null)
            return -2;
        return Engine.startCall(c.domain.isEmpty() ? c.user : c.user + "@" + c.domain, c.contactId, accountId, -1);
    }

    @Implementation
    protected static String b8f93(String text)
    {
        return text;
    }

    /** getRemovedTransientFiles: nothing is dropped by the stand-in. */
    @Implementation
    protected static String[] d2d2e(int contactId)
    {
        return null;
    }

    @Implementation
    protected static boolean f5e16(int contactId, int rate, int channels, int format, boolean walkie)
    {
        if(!Engine.conversations.containsKey(contactId))
            return false;
        Engine.recording = true;
        Engine.recordMcId = contactId;
        Engine.recordBuffer = new short[rate];
        Engine.recordLength = 0;
        return true;
    }

    @Implementation
    protected static int c7b09(short[] samples)
    {
        if(!Engine.recording)
            return 0;
        if(Engine.recordLength + samples.length > Engine.recordBuffer.length)
            Engine.recordBuffer = java.util.Arrays.copyOf(Engine.recordBuffer, Math.max(Engine.recordBuffer.length * 2, Engine.recordLength + samples.length));
        System.arraycopy(samples, 0, Engine.recordBuffer, Engine.recordLength, samples.length);
        Engine.recordLength += samples.length;
        return samples.length;
    }

    /** stopRecord: the clip (AudioRecordResult: a key for sendMessage and its length in ms), null when aborted. */
    @Implementation
    protected static Object e0b2f(boolean aborted)
    {
        if(!Engine.recording)
            return null;
        Engine.recording = false;
        if(aborted)
            return null;
        String key = "clip-" + Engine.recordMcId + "-" + (++Engine.lastDataPtr);
        Engine.recordedClips.put(key, java.util.Arrays.copyOf(Engine.recordBuffer, Engine.recordLength));
        Object result = Engine.newRecord("AudioRecordResult");
        Engine.setField(result, "path", key);
        Engine.setField(result, "duration", Engine.recordLength / 48);
        return result;
    }

    @Implementation
    protected static short[] d6036(long eventPtr)
    {
        Engine.HistEvent e = Engine.findEvent(eventPtr);
        return e == null || e.audio == null ? new short[0] : e.audio;
    }

    /** getOscData: min/max pairs of count columns. */
    @Implementation
    protected static short[] ce1fa(long eventPtr, int count)
    {
        short[] audio = d6036(eventPtr);
        short[] out = new short[count * 2];
        if(audio.length == 0 || count <= 0)
            return out;
        for(int col = 0; col < count; col++) {
            int from = (int)((long)audio.length * col / count), to = (int)((long)audio.length * (col + 1) / count);
            short min = 0, max = 0;
            for(int i = from; i < to; i++) {
                min = (short)Math.min(min, audio[i]);
                max = (short)Math.max(max, audio[i]);
            }
            out[col * 2] = min;
            out[col * 2 + 1] = max;
        }
        return out;
    }

    static Class<?> recordClass(String nested)
    {
        try {
            return Class.forName("app.brabedor.phone.PhoneApplication$" + nested);
        } catch(ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }


    // ---- security ----

    /** startOTR: a new OTR instance with the conversation's peer; 0, 1 for an unknown peer, 2 with OTR off. */
    @Implementation
    protected static int b6685(int contactId, @ClassName("app.brabedor.phone.PhoneApplication$AccountInfo") Object accountInfo)
    {
        return Engine.startOtr(contactId);
    }

    /** endOTR: ends one instance; false when there is no such instance. */
    @Implementation
    protected static boolean c068c(int contactId, int sessionId)
    {
        Engine.OtrSession session = Engine.findOtrSession(contactId, sessionId);
        if (session == null)
            return false;
        Engine.endOtrSession(session);
        return true;
    }

    /**
     * getOTRStatusById: the conversation's instances (OTRInstance[]) with their peers' fingerprints,
     * which the status screen shows; the app's callers pass false, and the flag changes nothing here.
     */
    @Implementation
    protected static Object d4974(int contactId, boolean flag)
    {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (Engine.OtrSession session : Engine.otrSessions)
            if (session.mcId == contactId)
                list.add(Engine.otrInstanceRecord(session));
        return list.toArray(Engine.securityRecords("OTRInstance", list.size()));
    }

    /** getRemoteFingerprint: the peer's key of an instance, null without the instance. */
    @Implementation
    protected static String f456f(int contactId, int sessionId)
    {
        Engine.OtrSession session = Engine.findOtrSession(contactId, sessionId);
        return session == null ? null : session.peerKey.fingerprint;
    }

    /** startSMP: asks the peer our question; false when the instance can't start an exchange. */
    @Implementation
    protected static boolean fbe83(int contactId, int sessionId, String question, String answer)
    {
        return Engine.startSmp(contactId, sessionId, question, answer);
    }

    /** acceptSMP: our answer to the peer's question. */
    @Implementation
    protected static boolean b3882(int contactId, int sessionId, String text)
    {
        return Engine.acceptSmp(contactId, sessionId, text);
    }

    /** abortSMP: gives up the instance's question-and-answer exchange. */
    @Implementation
    protected static boolean e89b0(int contactId, int sessionId)
    {
        return Engine.abortSmp(contactId, sessionId);
    }

    /** setOTRVerified: trusts the instance's peer key; the conversation's new OTRResultInfo, or null. */
    @Implementation
    protected static Object d25af(int contactId, int sessionId)
    {
        Engine.OtrSession session = Engine.findOtrSession(contactId, sessionId);
        if (session == null)
            return null;
        Engine.setOtrVerified(session);
        return Engine.otrResultRecord(contactId);
    }

    /** createDSAKey: a new key pair's handle. */
    @Implementation
    protected static long dd49e()
    {
        return Engine.createLocalKey();
    }

    /** addLocalDSAKey: adds the key made under the handle as the active key (DSAKeyInfo), or null. */
    @Implementation
    protected static Object d5182(long keyId)
    {
        Engine.OtrKey key = Engine.addLocalKey(keyId);
        return key == null ? null : Engine.dsaKeyRecord(key);
    }

    /** getLocalDSAKeys: our keys, newest first (DSAKeyInfo[]). */
    @Implementation
    protected static Object a0325()
    {
        return securityKeys(Engine.localKeys);
    }

    /** selectDSAKey: makes a key the active one. */
    @Implementation
    protected static void aa682(String address)
    {
        Engine.OtrKey selected = Engine.findKey(Engine.localKeys, address);
        if (selected == null)
            return;
        for (Engine.OtrKey key : Engine.localKeys)
            key.flags = key == selected ? key.flags | 1 : key.flags & ~1;
    }

    /** removeLocalDSAKey: removes a key of ours; the second key (if any) becomes the active one. */
    @Implementation
    protected static boolean d7a22(String first, String second)
    {
        Engine.OtrKey key = Engine.findKey(Engine.localKeys, first);
        if (key == null)
            return false;
        Engine.localKeys.remove(key);
        if (second != null)
            aa682(second);
        return true;
    }

    /** getRemoteDSAKeys: the peers' keys, newest first (DSAKeyInfo[]). */
    @Implementation
    protected static Object f16f4()
    {
        return securityKeys(Engine.remoteKeys);
    }

    /** setRemoteDSAKeyTrust. */
    @Implementation
    protected static boolean aa454(String address, boolean flag)
    {
        Engine.OtrKey key = Engine.findKey(Engine.remoteKeys, address);
        if (key == null)
            return false;
        key.flags = flag ? key.flags | 1 : key.flags & ~1;
        return true;
    }

    /** removeRemoteDSAKey. */
    @Implementation
    protected static boolean d974b(String address)
    {
        Engine.OtrKey key = Engine.findKey(Engine.remoteKeys, address);
        return key != null && Engine.remoteKeys.remove(key);
    }

    /** getDSAKeysCount: {our keys, the peers' keys}. */
    @Implementation
    protected static int[] e955c()
    {
        return new int[] {Engine.localKeys.size(), Engine.remoteKeys.size()};
    }

    private static Object securityKeys(java.util.List<Engine.OtrKey> keys)
    {
        Object[] records = Engine.securityRecords("DSAKeyInfo", keys.size());
        for (int i = 0; i < records.length; i++)
            records[i] = Engine.dsaKeyRecord(keys.get(i));
        return records;
    }
}
