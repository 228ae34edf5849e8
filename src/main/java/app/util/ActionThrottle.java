/*
 * Lets an action through at most once per 1000 ms, unless forced or the system clock has moved
 * backwards.
 */
package app.util;

public class ActionThrottle {

    private long lastActionMillis;

    public boolean tryAcquire(boolean force) {
        long now = System.currentTimeMillis();
        if (force || now < lastActionMillis || lastActionMillis + 1000L < now) {
            lastActionMillis = now;
            return true;
        }
        return false;
    }

}
