/*
 * Stands in for Scanner's native methods under Robolectric: parseAccountString reads a sip: or
 * sips: URI into a SIPAccount (the given default or a new one), and hands any password to
 * AccountManager.toAccountRef through reflection. processBitmap and processVideoFrame feed pixels
 * to a ZXing reader that looks for QR codes only, with TRY_HARDER set. Both build a ScanResult
 * reflectively with error 1 for a null or too-small input and 0 otherwise, with null text when no
 * code is found.
 */
package stubs.engine;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.EnumMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import app.brabedor.phone.AccountManager;
import app.brabedor.phone.Scanner;

/**
 * Engine stand-in: Scanner's natives. QR codes are decoded by ZXing (com.google.zxing:core); an
 * account code holds a SIP URI, sip[s]:user[:password]@domain[:port][;transport=udp|tcp|tls].
 */
@Implements(Scanner.class)
public class ShadowScanner
{
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);
    static {
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, java.util.Collections.singletonList(BarcodeFormat.QR_CODE));
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** The account an account code describes, over defaultAccount (or a new one); null for other text. */
    @Implementation
    protected static AccountManager.SIPAccount parseAccountString(String text, AccountManager.SIPAccount defaultAccount)
    {
        if (text == null)
            return null;
        String s = text.trim();
        int transport = 0;
        String lower = s.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("sips:")) {
            s = s.substring(5);
            transport = 2;
        } else if (lower.startsWith("sip:")) {
            s = s.substring(4);
        } else {
            return null;
        }
        String params = "";
        int semi = s.indexOf(';');
        if (semi >= 0) {
            params = s.substring(semi + 1);
            s = s.substring(0, semi);
        }
        String user = "", password = "", hostPort = s;
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            String userInfo = s.substring(0, at);
            hostPort = s.substring(at + 1);
            int colon = userInfo.indexOf(':');
            user = decode(colon >= 0 ? userInfo.substring(0, colon) : userInfo);
            password = colon >= 0 ? decode(userInfo.substring(colon + 1)) : "";
        }
        String host = hostPort;
        int port = 0;
        int portColon = hostPort.lastIndexOf(':');
        if (portColon > hostPort.lastIndexOf(']')) {
            host = hostPort.substring(0, portColon);
            try {
                port = Integer.parseInt(hostPort.substring(portColon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            if (port <= 0 || port > 65535)
                return null;
        }
        if (host.isEmpty() || !host.matches("\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9.\\-]+"))
            return null;
        for (String p : params.split(";")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("transport")) {
                String t = kv[1].trim().toLowerCase(java.util.Locale.ROOT);
                transport = t.equals("udp") ? 1 : t.equals("tls") ? 2 : t.equals("tcp") ? 3 : transport;
            }
        }
        AccountManager.SIPAccount account = defaultAccount != null ? defaultAccount : new AccountManager.SIPAccount();
        account.domain = host;
        if (!user.isEmpty())
            account.user = user;
        if (!password.isEmpty()) {
            account.authPassword = "";
            account.authPasswordEx = toAccountRef(password);
        }
        if (transport != 0)
            account.defaultTransport = transport;
        if (port != 0 && port != 5060 && port != 5061) {
            account.proxyMode = 2;
            account.proxyAddress = host + ":" + port;
        }
        return account;
    }

    private static String decode(String s)
    {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The app's own stored form of a secret (AccountManager.toAccountRef). */
    private static String toAccountRef(String clear)
    {
        try {
            Method m = AccountManager.class.getDeclaredMethod("toAccountRef", String.class);
            m.setAccessible(true);
            return (String)m.invoke(null, clear);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static Scanner.ScanResult processBitmap(Bitmap image)
    {
        if (image == null)
            return result(1, null);
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        return decode(new RGBLuminanceSource(w, h, pixels));
    }

    @Implementation
    protected static void freeMemory()
    {
    }

    /**
     * An NV21 frame: only the area (in the on-screen orientation, rotated by rotation degrees) is
     * searched.
     */
    @Implementation
    protected static Scanner.ScanResult processVideoFrame(int width, int height, int rotation, byte[] data,
        int length, int left, int top, int areaWidth, int areaHeight)
    {
        if (data == null || width <= 0 || height <= 0 || length < width * height || data.length < width * height)
            return result(1, null);
        int l = left, t = top, w = areaWidth, h = areaHeight;
        if (rotation == 90) {
            l = top; t = height - (left + areaWidth); w = areaHeight; h = areaWidth;
        } else if (rotation == 270) {
            l = width - (top + areaHeight); t = left; w = areaHeight; h = areaWidth;
        }
        l = Math.max(0, l);
        t = Math.max(0, t);
        w = Math.min(w, width - l);
        h = Math.min(h, height - t);
        if (w <= 0 || h <= 0) {
            l = 0; t = 0; w = width; h = height;
        }
        return decode(new PlanarYUVLuminanceSource(data, width, height, l, t, w, h, false));
    }

    private static Scanner.ScanResult decode(LuminanceSource source)
    {
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return result(0, reader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText());
        } catch (NotFoundException e) {
            return result(0, null);
        } catch (ReaderException e) {
            return result(0, null);
        }
    }

    private static Scanner.ScanResult result(int error, String text)
    {
        try {
            java.lang.reflect.Constructor<Scanner.ScanResult> ctor = Scanner.ScanResult.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            Scanner.ScanResult r = ctor.newInstance();
            Engine.setField(r, "error", error);
            Engine.setField(r, "text", text);
            return r;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
