package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.brabedor.phone.HistoryManager;

/**
 * Engine stand-in: HistoryManager's natives, over Engine's one store of history and message
 * events (newest last in Engine.histEvents; the history list pages newest first).
 */
@Implements(HistoryManager.class)
public class ShadowHistoryManager
{
    @Implementation
    protected static void nativeClassInit()
    {
    }

    /** The event as a history entry (a detached PhoneApplication.CallEventInfo), empty if gone. */
    @Implementation
    protected static Object a4b32(long eventPtr)
    {
        Engine.HistEvent e = Engine.findEvent(eventPtr);
        Object info = Engine.newRecord("CallEventInfo");
        if(e == null)
            return info;
        Engine.setField(info, "type", e.type);
        Engine.setField(info, "address", Engine.sipContact(e.user, e.domain, e.displayName));
        Engine.setField(info, "contactId", e.contactId);
        Engine.setField(info, "startTime", e.time);
        Engine.setField(info, "connTime", e.connTime);
        Engine.setField(info, "endTime", e.endTime);
        Engine.setField(info, "data", e.data);
        Engine.setField(info, "account", e.account);
        Engine.setField(info, "eventCode", Engine.packedFlags(e));
        return info;
    }

    /** No reload runs in the stand-in: the store is in memory. */
    @Implementation
    protected static boolean a6365()
    {
        return false;
    }

    /**
     * The next older page, newest first: the events below the oldest one the list holds, so events
     * added above it (a message sent) do not move it. advance is ignored (the cursor always moves).
     */
    @Implementation
    protected static Object cc5af(int limit, boolean advance)
    {
        int end = Math.min(Engine.histCursor, Engine.histEvents.size());
        int count = Math.max(0, Math.min(limit, end));
        Object page = java.lang.reflect.Array.newInstance(pointerClass(), count);
        for(int i = 0; i < count; i++) {
            Engine.HistEvent e = Engine.histEvents.get(end - 1 - i);
            java.lang.reflect.Array.set(page, i, Engine.eventPtr(e));
        }
        if(count > 0)
            Engine.histCursor = end - count;
        return page;
    }

    /**
     * Writes the call that ended as callId numType into history, or hands out the message that
     * arrived as transId numType; null when there is neither.
     */
    @Implementation
    protected static Object d7eee(int numType, int flags)
    {
        Engine.HistEvent call = Engine.finishedCalls.remove(numType);
        if(call == null) {
            Engine.HistEvent message = Engine.messageEvents.remove(numType);
            if(message == null || !Engine.histEvents.contains(message))
                return null;
            // The history list now shows it at its top.
            Engine.histCursor = Math.min(Engine.histCursor, Engine.histEvents.indexOf(message));
            return Engine.eventPtr(message);
        }
        // Of the call's end flags only "answered elsewhere" (0x10) is kept with the event.
        Engine.HistEvent e = Engine.addEvent(call.type, flags & 0x10, call.user, call.domain, call.displayName, call.contactId);
        e.connected = call.connected;
        e.time = call.time;
        e.connTime = call.connTime;
        e.endTime = call.endTime;
        e.account = call.account;
        // The history list now shows it at its top.
        Engine.histCursor = Math.min(Engine.histCursor, Engine.histEvents.size() - 1);
        if(e.type == 1 && !e.connected && (flags & 0x10) == 0)
            Engine.missedCalls++;
        return Engine.eventPtr(e);
    }

    @Implementation
    protected static void b83b4(long eventPtr)
    {
        Engine.HistEvent e = Engine.findEvent(eventPtr);
        if(e == null)
            return;
        if(Engine.histEvents.indexOf(e) < Engine.histCursor)
            Engine.histCursor--;
        Engine.histEvents.remove(e);
        Engine.Conversation c = Engine.conversations.get(e.mcId);
        if(c != null)
            c.events.remove(e);
    }

    @Implementation
    protected static void cf2bc()
    {
        // Calls and messages alike; the conversations stay, empty.
        Engine.histEvents.clear();
        for(Engine.Conversation c : Engine.conversations.values()) {
            c.events.clear();
            c.missed = 0;
        }
        Engine.histCursor = Integer.MAX_VALUE;
        Engine.missedCalls = 0;
    }

    /** Names are matched when events are made, so a contacts load changes nothing here. */
    @Implementation
    protected static boolean e5a50()
    {
        return false;
    }

    @Implementation
    protected static int bf174()
    {
        return Engine.missedCalls;
    }

    @Implementation
    protected static void fffc1()
    {
        Engine.missedCalls = 0;
    }

    /** Sets or clears raw flag bits of an event and returns the flags it had before. */
    @Implementation
    protected static int ff9f0(long eventPtr, int flags, boolean set)
    {
        Engine.HistEvent e = Engine.findEvent(eventPtr);
        if(e == null)
            return 0;
        int before = e.flags;
        if(set)
            e.flags |= flags;
        else
            e.flags &= ~flags;
        return before;
    }

    static Class<?> pointerClass()
    {
        try {
            return Class.forName("app.brabedor.phone.PhoneApplication$CallEventPtr");
        } catch(ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
