/*
 * Keeps one settings struct per class in Engine.settingsStructs, building it on first read with
 * its no-argument constructor and filling defaults: empty strings and string arrays, plus fixed
 * values for some struct types. Reads return, and writes store, results of Engine.copyObject.
 * f8d65 copies every stored struct and the running accounts into Engine's saved fields. Flags and
 * values go to Engine.settingsFlags and Engine.settingsValues, with key -1 holding the last tab.
 * The checks accept IP literals and numbers matching a character pattern, and a6ed8 turns
 * "pr=...;rep=...;" text into RewritingRule arrays. Wizard templates and quirks are parsed from
 * assets read through the AssetManager passed in, and c21d3 applies a template's "account." lines
 * within a character range given by its two int arguments to a new SIPAccount.
 */
package stubs.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.res.AssetManager;

import app.brabedor.phone.AccountManager;
import app.brabedor.phone.Settings;

/**
 * Engine stand-in: Settings' natives. The engine keeps one struct of each kind (with the engine's
 * defaults until the app writes it), saves them and the accounts on f8d65, checks numbers and
 * addresses, parses rewriting rules, and reads the account wizard's templates and quirks from the
 * app's assets (account_templates.txt, account_quirks.txt).
 */
@Implements(Settings.class)
public class ShadowSettings
{
    private static final String TEMPLATES = "account_templates.txt";
    private static final String QUIRKS = "account_quirks.txt";
    /** Characters of a dialable number or SIP user part. */
    private static final Pattern NUMBER = Pattern.compile("[0-9A-Za-z+*#.\\-_!~'()%&=$,;?/@:\\[\\]]+");

    @Implementation
    protected static void nativeClassInit()
    {
    }

    // -- structs

    @SuppressWarnings("unchecked")
    static <T> T read(Class<T> type)
    {
        Object s = Engine.settingsStructs.get(type);
        if (s == null) {
            s = create(type);
            applyDefaults(s);
            Engine.settingsStructs.put(type, s);
        }
        return (T)Engine.copyObject(s);
    }

    private static void write(Object struct)
    {
        if (struct != null)
            Engine.settingsStructs.put(struct.getClass(), Engine.copyObject(struct));
    }

    private static Object create(Class<?> type)
    {
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object s, Object... namesAndValues)
    {
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            Engine.setField(s, (String)namesAndValues[i], namesAndValues[i + 1]);
    }

    /** The engine's defaults; strings are "" and arrays empty where no default is given. */
    private static void applyDefaults(Object s)
    {
        for (Field f : s.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                if (f.getType() == String.class)
                    f.set(s, "");
                else if (f.getType() == String[].class)
                    f.set(s, new String[0]);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (s instanceof Settings.AppSettingsCodecs)
            set(s, "audioCodecs", new String[] { "Opus", "G722/16000", "PCMA", "PCMU", "GSM" },
                "videoCodecs", new String[] { "VP8", "H264" });
        else if (s instanceof Settings.AppSettingsQOS)
            set(s, "audioMaxBitRate", -64, "opusFEC", true, "g729Vad", false);
        else if (s instanceof Settings.AppSettingsPhone)
            set(s, "sipPort", 5060, "useUDP", true, "useTCP", true, "useTLS", true, "defaultTransport", 0,
                "useBlackList", true, "blackListTimeout", 300);
        else if (s instanceof Settings.AppSettingsNetwork)
            set(s, "startRTPPortRange", 10000, "endRTPPortRange", 20000);
        else if (s instanceof Settings.AppSettingsSecurity)
            set(s, "useEncryption", true, "enableSDES", true, "enableZRTPCache", true,
                "zrtpCacheLifetime", 90, "zrtpHashes", "+S256+S384", "ciphers", "+AES1+AES3+2FS1+2FS3",
                "authTags", "+HS32+HS80+SK32+SK64", "zrtpkeyAgreements", "+DH3k+DH2k+EC25+EC38+X255");
        else if (s instanceof Settings.AppSettingsUser)
            set(s, "endCallSound", 1, "listFastActions", true, "listSwipe", true, "proximitySensor", 1,
                "incomingCallVibration", true, "handleHandsetEvents", true, "unregOnExit", true,
                "soundInputAGC", true, "soundDenoise", true, "soundAEC", true, "colorTheme", "light",
                "contactsShowDetails", true);
        else if (s instanceof Settings.AppSettingsLogging)
            set(s, "core", 10, "general", 10);
        else if (s instanceof Settings.AppSettingsVideo)
            set(s, "captureInitialState", 1, "useCapture", true, "width", 640, "height", 480, "fps", 15,
                "qenc", 70, "keyFrameRate", 10);
    }

    @Implementation protected static Settings.AppSettingsCodecs f883c() { return read(Settings.AppSettingsCodecs.class); }
    @Implementation protected static Settings.AppSettingsPhone b725f() { return read(Settings.AppSettingsPhone.class); }
    @Implementation protected static Settings.AppSettingsNetwork a7c1c() { return read(Settings.AppSettingsNetwork.class); }
    @Implementation protected static Settings.AppSettingsSecurity fb0cc() { return read(Settings.AppSettingsSecurity.class); }
    @Implementation protected static Settings.AppSettingsUser add40() { return read(Settings.AppSettingsUser.class); }
    @Implementation protected static Settings.AppSettingsLogging b3474() { return read(Settings.AppSettingsLogging.class); }
    @Implementation protected static Settings.AppSettingsLogin cc95f() { return read(Settings.AppSettingsLogin.class); }
    @Implementation protected static Settings.AppSettingsQOS c9bd4() { return read(Settings.AppSettingsQOS.class); }
    @Implementation protected static Settings.AppSettingsVideo dc769() { return read(Settings.AppSettingsVideo.class); }

    @Implementation protected static void b98d3(Settings.AppSettingsCodecs s) { write(s); }
    @Implementation protected static void b8527(Settings.AppSettingsPhone s) { write(s); }
    @Implementation protected static void e0be2(Settings.AppSettingsNetwork s) { write(s); }
    @Implementation protected static void e7c39(Settings.AppSettingsSecurity s) { write(s); }
    @Implementation protected static void f479b(Settings.AppSettingsUser s) { write(s); }
    @Implementation protected static void d624c(Settings.AppSettingsLogging s) { write(s); }
    @Implementation protected static void d1e6d(Settings.AppSettingsLogin s) { write(s); }
    @Implementation protected static void e6de9(Settings.AppSettingsQOS s) { write(s); }
    @Implementation protected static void c4a58(Settings.AppSettingsVideo s) { write(s); }

    // -- apply: the engine takes the written structs into use

    @Implementation protected static void befff() { }
    @Implementation protected static void e4b0f() { }
    @Implementation protected static void f9a12() { }
    @Implementation protected static void b6a87() { }

    /** Logging: the Logger stand-in writes (or not) by the applied struct. */
    @Implementation
    protected static void aaea4()
    {
        Settings.AppSettingsLogging s = read(Settings.AppSettingsLogging.class);
        Engine.logEnabled = (Boolean)get(s, "enable");
        Engine.logCoreLevel = (Integer)get(s, "core");
        Engine.logGeneralLevel = (Integer)get(s, "general");
        Engine.logDumpMessages = (Boolean)get(s, "dumpMessages");
        Engine.logEcho = (Boolean)get(s, "echo");
    }

    private static Object get(Object s, String name)
    {
        try {
            Field f = s.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(s);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the settings and the running accounts. */
    @Implementation
    protected static boolean f8d65()
    {
        Engine.savedSettingsStructs.clear();
        for (java.util.Map.Entry<Class<?>, Object> e : Engine.settingsStructs.entrySet())
            Engine.savedSettingsStructs.put(e.getKey(), Engine.copyObject(e.getValue()));
        Engine.savedAccounts = Engine.copyAccounts(Engine.runningAccounts);
        return true;
    }

    /** The app's cached settings objects stay valid: nothing changes them behind its back. */
    @Implementation protected static boolean b6043() { return true; }
    /** No settings changed outside the app. */
    @Implementation protected static boolean f4f8b() { return false; }
    @Implementation protected static int aa9ac() { return Engine.settingsFlags; }

    @Implementation
    protected static void fb481(int id, boolean value)
    {
        if (value)
            Engine.settingsFlags |= id;
        else
            Engine.settingsFlags &= ~id;
    }

    @Implementation protected static void cbc6c(int id, String value) { Engine.settingsValues.put(id, value); }
    @Implementation protected static void e8d93(int id, long ts, boolean now) { Engine.settingsValues.put(id, now ? System.currentTimeMillis() : ts); }
    @Implementation protected static void ae173(String id) { Engine.settingsValues.put(id.hashCode(), id); }
    @Implementation protected static String ff220() { Object v = Engine.settingsValues.get(0); return v instanceof String ? (String)v : ""; }

    /** Video calls are possible with the camera the device has. */
    @Implementation protected static boolean b9d0a() { return true; }
    @Implementation protected static boolean e67b3() { return true; }
    @Implementation protected static int e48fd() { return Engine.settingsFlags; }
    /** The last tab saved with bfecb. */
    @Implementation
    protected static int f1bc2()
    {
        Object v = Engine.settingsValues.get(-1);
        return v instanceof Integer ? (Integer)v : 0;
    }
    @Implementation
    protected static boolean bfecb(int id)
    {
        Engine.settingsValues.put(-1, id);
        return true;
    }
    /** The highest audio sample rate the engine runs. */
    @Implementation protected static int fd028() { return 48000; }

    // -- checks

    @Implementation
    protected static boolean b5a3c(String address)
    {
        return isIpLiteral(address);
    }

    @Implementation
    protected static boolean bca26(String number, int mask)
    {
        return number != null && !number.trim().isEmpty() && NUMBER.matcher(number.trim()).matches();
    }

    /** A DNS server is given by its address. */
    @Implementation
    protected static boolean b5ea4(String address)
    {
        return address != null && isIpLiteral(address.trim());
    }

    private static boolean isIpLiteral(String s)
    {
        if (s == null || s.isEmpty())
            return false;
        boolean v4 = s.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean v6 = s.indexOf(':') != -1 && s.matches("[0-9A-Fa-f:.]+");
        if (v4) {
            for (String part : s.split("\\."))
                if (Integer.parseInt(part) > 255)
                    return false;
        }
        if (!v4 && !v6)
            return false;
        try {
            InetAddress.getByName(s); // a literal: no name lookup
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Rules as describeRewritingRule writes them: "pr=00;rep=+;min=5;max=12;npr=1;ap=9;". */
    @Implementation
    protected static Settings.RewritingRule[] a6ed8(String src)
    {
        if (src == null)
            return null;
        List<Settings.RewritingRule> rules = new ArrayList<>();
        Settings.RewritingRule rule = null;
        for (String part : src.replace("<empty>", "").split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0)
                continue;
            String key = part.substring(0, eq).trim(), value = part.substring(eq + 1);
            if (key.equals("pr") || key.equals("npr")) {
                rule = new Settings.RewritingRule();
                rule.prefix = value;
                rule.prefixInvert = key.equals("npr");
                rule.data = "";
                rule.action = 0;
                rules.add(rule);
            } else if (rule == null) {
                continue;
            } else if (key.equals("rep")) {
                rule.action = 1;
                rule.data = value;
            } else if (key.equals("ap")) {
                rule.action = 2;
                rule.data = value;
            } else if (key.equals("min") || key.equals("max")) {
                try {
                    int n = Integer.parseInt(value.trim());
                    if (key.equals("min"))
                        rule.minLen = n;
                    else
                        rule.maxLen = n;
                } catch (NumberFormatException e) {
                    // a bad bound is left unset
                }
            }
        }
        return rules.toArray(new Settings.RewritingRule[0]);
    }

    // -- account wizard data

    private static String readAsset(Object assets, String name)
    {
        try (InputStream in = ((AssetManager)assets).open(name);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null)
                sb.append(line).append('\n');
            return sb.toString();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** Templates: "[name]" starts one; its account lines run from after the header to the next one. */
    @Implementation
    protected static Object d409e(Object propertyList)
    {
        String text = readAsset(propertyList, TEMPLATES);
        List<Object> templates = new ArrayList<>();
        Object t = null;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0)
                end = text.length();
            String line = text.substring(pos, end).trim();
            int next = Math.min(end + 1, text.length());
            if (line.startsWith("[") && line.endsWith("]")) {
                if (t != null)
                    Engine.setField(t, "endPos", pos);
                t = create(templateClass());
                Engine.setField(t, "name", line.substring(1, line.length() - 1));
                Engine.setField(t, "server", "");
                Engine.setField(t, "website", "");
                Engine.setField(t, "startPos", next);
                Engine.setField(t, "endPos", text.length());
                templates.add(t);
            } else if (t != null && !line.startsWith("#")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
                    if (key.equals("server") || key.equals("website"))
                        Engine.setField(t, key, value);
                    else if (key.equals("options"))
                        Engine.setField(t, key, Integer.parseInt(value));
                }
            }
            pos = next;
        }
        Object array = java.lang.reflect.Array.newInstance(templateClass(), templates.size());
        for (int i = 0; i < templates.size(); i++)
            java.lang.reflect.Array.set(array, i, templates.get(i));
        return array;
    }

    private static Class<?> templateClass()
    {
        return nested("AccountTemplate");
    }

    private static Class<?> nested(String name)
    {
        try {
            return Class.forName("app.brabedor.phone.Settings$" + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Quirks: "domain transportMask disableExt enableStun" per line. */
    @Implementation
    protected static Object e6190(Object propertyList)
    {
        String text = readAsset(propertyList, QUIRKS);
        List<Object> quirks = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\s+");
            if (f.length < 4)
                continue;
            Object q = create(nested("AccountQuirk"));
            try {
                Engine.setField(q, "domain", f[0]);
                Engine.setField(q, "transportMask", Integer.decode(f[1]));
                Engine.setField(q, "disableExt", Integer.decode(f[2]));
                Engine.setField(q, "enableStun", !f[3].equals("0"));
            } catch (NumberFormatException e) {
                continue;
            }
            quirks.add(q);
        }
        Object array = java.lang.reflect.Array.newInstance(nested("AccountQuirk"), quirks.size());
        for (int i = 0; i < quirks.size(); i++)
            java.lang.reflect.Array.set(array, i, quirks.get(i));
        return array;
    }

    /** A new account with the "account.field=value" lines of a template applied. */
    @Implementation
    protected static AccountManager.SIPAccount c21d3(Object propList, int lineId, int startOptions)
    {
        AccountManager.SIPAccount account = new AccountManager.SIPAccount();
        String text = readAsset(propList, TEMPLATES);
        int start = Math.max(0, Math.min(lineId, text.length()));
        int end = Math.max(start, Math.min(startOptions, text.length()));
        for (String line : text.substring(start, end).split("\n")) {
            line = line.trim();
            if (!line.startsWith("account."))
                continue;
            int eq = line.indexOf('=');
            if (eq < 0)
                continue;
            String name = line.substring("account.".length(), eq).trim(), value = line.substring(eq + 1).trim();
            try {
                Field f = AccountManager.SIPAccount.class.getField(name);
                if (f.getType() == boolean.class)
                    f.setBoolean(account, Boolean.parseBoolean(value));
                else if (f.getType() == int.class)
                    f.setInt(account, Integer.decode(value));
                else if (f.getType() == String.class)
                    f.set(account, value);
            } catch (ReflectiveOperationException | NumberFormatException e) {
                // an unknown field or a bad value is left at its default
            }
        }
        return account;
    }
}
