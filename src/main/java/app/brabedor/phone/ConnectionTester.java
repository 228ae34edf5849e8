/*
 * start cancels any running test, bumps generation, clears the result fields and launches a daemon
 * worker; the worker resolves the host, probes transports and calls report, which stores results
 * under the lock only while its run number is current, then posts to the main thread where the
 * wizard reads them through the getters. The result fields are volatile so the UI thread reads
 * them without the lock. UDP counts only when a SIP reply arrives; TCP and TLS count once the
 * connection (and handshake) succeeds. A Via received= address other than the local one marks NAT,
 * which suggests the default STUN server when the caller asked for STUN.
 */
package app.brabedor.phone;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The account wizard's connection test: resolves the server's name, then tries the transports of
 * the mask (bit 0 UDP, bit 1 TCP, bit 2 TLS) in that order with a SIP OPTIONS request, and keeps
 * the first that works. When done it hands the result to OnboardingActivity.applyTestResult on the
 * main thread.
 */
final class ConnectionTester
{
    /**
     * Bits of transportMask; runTest tries them in the order UDP, TCP, TLS whatever their values.
     */
    static final int MASK_UDP = 1;
    static final int MASK_TCP = 2;
    static final int MASK_TLS = 4;

    /** Transport codes as SIPAccount.defaultTransport holds them. */
    static final int TRANSPORT_UDP = 1;
    /**
     * Here TLS is 2 and TCP 3, while as mask bits TCP is 2 and TLS 4; runTest maps one to the
     * other.
     */
    static final int TRANSPORT_TLS = 2;
    static final int TRANSPORT_TCP = 3;

    /**
     * Applied separately to connect, handshake and reads, so one probe can wait several times this
     * long.
     */
    private static final int TIMEOUT_MS = 3000;

    /**
     * Results are handed over through this because report runs on the worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread worker;
    /** Changes with every start and cancel; a run reports only while its own number is current. */
    private int generation;
    /**
     * Starts true so a tester that never ran counts as finished.
     */
    private volatile boolean finished = true;
    private volatile boolean success;
    private volatile String domain;
    private volatile int transport;
    private volatile int proxyPort;
    private volatile String stunServer;
    private volatile boolean stunDefaultServer;

    /**
     * Starts a test of domain (port 0: the transport's standard port); a test already running is
     * dropped.
     */
    synchronized void start(String domain, int port, PhoneApplication app, int transportMask, boolean stun)
    {
        // Cancelling first bumps generation and interrupts the old worker, so its later report is
        // dropped even if it is mid-probe.
        cancel();
        final int run = ++generation;
        this.domain = domain;
        finished = false;
        success = false;
        transport = 0;
        proxyPort = 0;
        stunServer = null;
        stunDefaultServer = false;
        // A daemon thread does not keep the process alive while a probe waits on the network.
        worker = new Thread(() -> runTest(run, domain, port, transportMask, stun), "ConnectionTester");
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops a running test; it reports nothing. */
    synchronized void cancel()
    {
        generation++;
        if (worker != null)
        {
            // runTest checks the interrupt only between transports; a probe already blocked in
            // plain socket I/O runs until its timeout.
            worker.interrupt();
            worker = null;
        }
        // Set at once although the thread may still run; the generation check keeps its result
        // out.
        finished = true;
    }

    boolean isFinished()
    {
        return finished;
    }

    boolean isSuccess()
    {
        return success;
    }

    String getDomain()
    {
        return domain;
    }

    int getTransport()
    {
        return transport;
    }

    /** The non-standard port tested, whether or not the server answered; 0 for the standard one. */
    int getProxyPort()
    {
        return proxyPort;
    }

    /** The STUN server to use, "" for the default one; null when no STUN is needed. */
    String getStunServer()
    {
        return stunServer;
    }

    boolean getStunDefaultServer()
    {
        return stunDefaultServer;
    }

    private void runTest(int run, String host, int port, int mask, boolean stun)
    {
        boolean ok = false;
        int foundTransport = 0;
        boolean behindNat = false;
        try
        {
            // An unknown host throws UnknownHostException, an IOException, which the catch turns
            // into a failed report.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length != 0)
            {
                // Only the first resolved address is probed.
                InetAddress address = addresses[0];
                int[] order = { MASK_UDP, MASK_TCP, MASK_TLS };
                for (int bit : order)
                {
                    // An interrupted run skips the remaining transports and reaches report, which
                    // discards it as stale.
                    if ((mask & bit) == 0 || Thread.currentThread().isInterrupted())
                        continue;
                    // Example: port 0 with mask 5 probes UDP on 5060, then TLS on 5061; port 5080
                    // is used for every transport.
                    int p = port != 0 ? port : bit == MASK_TLS ? 5061 : 5060;
                    Probe probe = probe(bit, host, address, p);
                    if (probe != null)
                    {
                        ok = true;
                        foundTransport = bit == MASK_UDP ? TRANSPORT_UDP : bit == MASK_TCP ? TRANSPORT_TCP : TRANSPORT_TLS;
                        behindNat = probe.behindNat;
                        break;
                    }
                }
            }
        }
        catch (IOException | RuntimeException ex)
        {
            ok = false;
        }
        // Reached on success, failure and exception alike; NAT leads to STUN only when stun was
        // requested.
        report(run, ok, foundTransport, port, stun && behindNat);
    }

    private synchronized void report(int run, boolean ok, int foundTransport, int port, boolean needStun)
    {
        if (run != generation)
            return;
        success = ok;
        transport = foundTransport;
        // Example: port 5080 gives 5080; 0, 5060 and 5061 give 0.
        proxyPort = port != 0 && port != 5060 && port != 5061 ? port : 0;
        // "" together with stunDefaultServer true means the default STUN server; null means none.
        stunServer = ok && needStun ? "" : null;
        stunDefaultServer = ok && needStun;
        finished = true;
        worker = null;
        mainHandler.post(() ->
        {
            OnboardingActivity activity = OnboardingActivity.getInstance();
            // generation is checked again because a start or cancel may come between the post and
            // its run.
            if (activity != null && run == generation)
                activity.applyTestResult();
        });
    }

    /** What one transport's probe learned. */
    private static final class Probe
    {
        /** The server saw another address than ours (Via received=). */
        boolean behindNat;
    }

    /** Sends OPTIONS over one transport; null when the server is not reachable over it. */
    private static Probe probe(int bit, String host, InetAddress address, int port)
    {
        try
        {
            if (bit == MASK_UDP)
            {
                try (DatagramSocket socket = new DatagramSocket())
                {
                    socket.setSoTimeout(TIMEOUT_MS);
                    // Connecting fixes the peer, so getLocalAddress gives the interface on the
                    // route to the server, used in Via and the NAT check.
                    socket.connect(address, port);
                    InetAddress local = socket.getLocalAddress();
                    byte[] request = buildOptions(host, port, "UDP", local, socket.getLocalPort());
                    socket.send(new DatagramPacket(request, request.length));
                    byte[] buf = new byte[4096];
                    DatagramPacket reply = new DatagramPacket(buf, buf.length);
                    // No reply within TIMEOUT_MS throws SocketTimeoutException, an IOException, so
                    // UDP yields null.
                    socket.receive(reply);
                    String text = new String(buf, 0, reply.getLength(), StandardCharsets.UTF_8);
                    if (!text.startsWith("SIP/2.0"))
                        return null;
                    Probe probe = new Probe();
                    probe.behindNat = isBehindNat(text, local);
                    return probe;
                }
            }
            Socket socket = new Socket();
            try
            {
                socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                if (bit == MASK_TLS)
                {
                    // Layers TLS over the connected socket; autoClose true makes closing the TLS
                    // socket close the plain one too.
                    SSLSocket ssl = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                    ssl.setSoTimeout(TIMEOUT_MS);
                    // A failed handshake throws, so TLS counts as unreachable.
                    ssl.startHandshake();
                    // From here writes, reads and the final close go through TLS.
                    socket = ssl;
                }
                InetAddress local = socket.getLocalAddress();
                OutputStream out = socket.getOutputStream();
                out.write(buildOptions(host, port, bit == MASK_TLS ? "TLS" : "TCP", local, socket.getLocalPort()));
                out.flush();
                Probe probe = new Probe();
                // A connection the server accepted shows the transport works; a reply also tells
                // how it sees us.
                try
                {
                    InputStream in = socket.getInputStream();
                    byte[] buf = new byte[4096];
                    // One read only: the first 4096 bytes at most are checked, and -1 (server
                    // closed) leaves behindNat false.
                    int n = in.read(buf);
                    if (n > 0)
                        probe.behindNat = isBehindNat(new String(buf, 0, n, StandardCharsets.UTF_8), local);
                }
                catch (SocketTimeoutException ex)
                {
                    // no answer to OPTIONS: still reachable
                }
                return probe;
            }
            finally
            {
                socket.close();
            }
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    private static boolean isBehindNat(String response, InetAddress local)
    {
        // The lower-cased copy only finds the parameter name case-insensitively; the value is cut
        // from the original at the same positions.
        String lower = response.toLowerCase(Locale.ROOT);
        int pos = lower.indexOf("received=");
        if (pos == -1)
            return false;
        // 9 is the length of "received=".
        int end = pos + 9;
        while (end < response.length() && ";, \r\n".indexOf(response.charAt(end)) == -1)
            end++;
        String received = response.substring(pos + 9, end).trim();
        // Only the first received= in the response is looked at.
        return !received.isEmpty() && !received.equals(local.getHostAddress());
    }

    private static byte[] buildOptions(String host, int port, String transport, InetAddress local, int localPort)
    {
        Random random = new Random();
        // IPv6 addresses are bracketed so the host:port form in Via stays unambiguous.
        String localHost = local instanceof Inet4Address ? local.getHostAddress() : "[" + local.getHostAddress() + "]";
        // z9hG4bK is the RFC 3261 branch prefix; the mask clears the sign bit before the hex
        // conversion.
        String branch = "z9hG4bK" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String tag = Integer.toHexString(random.nextInt() & Integer.MAX_VALUE);
        String callId = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "@" + localHost;
        String target = "sip:" + host + ":" + port;
        // ;rport asks the server to report our source port (RFC 3581); the server's received=
        // parameter in the reply is what isBehindNat reads, and the empty line after
        // Content-Length: 0 ends a message without a body.
        String message = "OPTIONS " + target + " SIP/2.0\r\n"
            + "Via: SIP/2.0/" + transport + " " + localHost + ":" + localPort + ";branch=" + branch + ";rport\r\n"
            + "Max-Forwards: 70\r\n"
            + "From: <sip:test@" + host + ">;tag=" + tag + "\r\n"
            + "To: <sip:test@" + host + ">\r\n"
            + "Call-ID: " + callId + "\r\n"
            + "CSeq: 1 OPTIONS\r\n"
            + "Accept: application/sdp\r\n"
            + "Content-Length: 0\r\n\r\n";
        return message.getBytes(StandardCharsets.UTF_8);
    }
}
