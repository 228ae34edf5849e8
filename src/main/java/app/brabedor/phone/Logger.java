/*
 * Wraps native logging calls in one class. The static initializer runs nativeClassInit once, and
 * isAvailable caches a true native availability result until reset clears it.
 */
package app.brabedor.phone;

abstract class Logger
{
    private static boolean available;

    private static native void nativeClassInit();
    static
    {
        nativeClassInit();
    }

    public static void reset()
    {
        available = false;
    }

    private static native boolean db5d9();

    public static boolean isAvailable()
    {
        // Only a true result is cached. After a false result the native check runs again on every
        // call.
        return available ? true :
                (available = db5d9());
    }

    public static native int c57d9();

    public static native long b4526();

    public static native String c0963();

    public static native void fda57(int level, int severity, String message);
}
