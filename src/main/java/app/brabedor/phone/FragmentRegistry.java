package app.brabedor.phone;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Keeps the one live instance of a fragment class reachable statically: a fragment registers in
 * onCreate, attaches once its view exists, and unregisters in onDestroy. An older instance that
 * is destroyed after a newer one registered does not clear the newer one.
 */
final class FragmentRegistry {
    private final String tag;
    private Fragment current;

    FragmentRegistry(String tag) {
        this.tag = tag;
    }

    void register(Fragment fragment) {
        // Registering the same instance again is silent.
        if (current != null && current != fragment)
            Log.v(tag, "replacing registered instance");
        current = fragment;
    }

    /** Marks the registered instance as having its view; an unregistered one takes the place. */
    void attach(Fragment fragment) {
        // Unlike unregister(), this replaces whatever is registered without checking it.
        current = fragment;
    }

    void unregister(Fragment fragment) {
        // Only the registered instance can clear the slot, so an older instance destroyed late
        // leaves the newer one in place.
        if (current != fragment)
            return;
        current = null;
    }

    /** The live instance, or null. */
    Fragment get() {
        return current;
    }
}
