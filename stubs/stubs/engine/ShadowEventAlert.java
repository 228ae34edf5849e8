package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: EventAlert's native member (which application events are told to the user). */
@Implements(className = "app.brabedor.phone.EventAlert")
public class ShadowEventAlert
{
    @Implementation
    protected static int getEventAlertFlags(int evt)
    {
        return evt >= 0 && evt < Engine.eventAlertFlags.length ? Engine.eventAlertFlags[evt] : 0;
    }
}
