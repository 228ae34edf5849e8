package stubs.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: Logger's natives, a file logger. Lines go to &lt;c0963()&gt;-MMDD.log in the
 * app's external "Logs" folder while logging is on (Settings kind 6, applied through aaea4), and
 * to logcat as well when echo is on.
 */
@Implements(className = "app.brabedor.phone.Logger")
public class ShadowLogger
{
    private static final String BASE_NAME = "phone";

    @Implementation
    protected static void nativeClassInit()
    {
    }

    private static File logDir()
    {
        if (Engine.app == null)
            return null;
        File dir = Engine.app.getExternalFilesDir("Logs");
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            return null;
        return dir;
    }

    /** Log files can be written, sent and deleted. */
    @Implementation
    protected static boolean db5d9()
    {
        return logDir() != null;
    }

    /** The level lines are written up to: 0 while logging is off. */
    @Implementation
    protected static int c57d9()
    {
        return Engine.logEnabled ? Math.max(Engine.logCoreLevel, Engine.logGeneralLevel) : 0;
    }

    /** Deletes every log file; returns the bytes freed. */
    @Implementation
    protected static long b4526()
    {
        File dir = logDir();
        long freed = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return 0;
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(BASE_NAME + "-") && f.getName().endsWith(".log")) {
                long size = f.length();
                if (f.delete())
                    freed += size;
            }
        }
        return freed;
    }

    @Implementation
    protected static String c0963()
    {
        return BASE_NAME;
    }

    /** Writes one line when its level is within the app's log level. */
    @Implementation
    protected static void fda57(int level, int severity, String message)
    {
        if (!Engine.logEnabled || level > Engine.logGeneralLevel)
            return;
        if (Engine.logEcho)
            android.util.Log.println(severity >= 2 ? android.util.Log.ERROR : android.util.Log.INFO, "Phone", message);
        File dir = logDir();
        if (dir == null)
            return;
        Date now = new Date();
        File file = new File(dir, BASE_NAME + "-" + new SimpleDateFormat("MMdd", Locale.ROOT).format(now) + ".log");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(now) + " [" + level + "] " + message + "\n");
        } catch (IOException e) {
            // a full or missing disk loses the line, as the engine's logger did
        }
    }
}
