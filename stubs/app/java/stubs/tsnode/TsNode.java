// Stand-in for the Tailscale node inside the gomobile Tsbridge library, which is not
// available here. stubs/app/jni/tsbridge.c forwards each Tsbridge native method to the static
// methods below. It cannot reach a control server: it keeps its identity in the state folder,
// accepts keys of the auth-key form, knows as peers the servers it is asked to forward to, pings
// them by timing a real TCP connect, and forwards loopback TCP connections to them.
package stubs.tsnode;

import com.brivelor.ts.tsbridge.InterfaceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class TsNode {
    private static final String STATE_FILE = "tailscaled.state";
    private static final Pattern AUTH_KEY = Pattern.compile("tskey-(auth-)?[A-Za-z0-9]+(-[A-Za-z0-9]+)*");
    private static final int MAX_LOG_LINES = 500;

    private static final List<String> log = new ArrayList<>();
    private static InterfaceProvider provider;
    private static boolean running;
    private static String hostname;
    private static String tailnetIp;
    /** Peer name to "host:port", filled by forward(). */
    private static final Map<String, String> peers = new LinkedHashMap<>();
    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private TsNode() {
    }

    public static void init() {
        logf("tsbridge: bindings loaded");
    }

    public static synchronized void setInterfaceProvider(InterfaceProvider p) {
        provider = p;
        logf("netmon: interface provider set");
    }

    public static synchronized String start(String stateDir, String authKey, String name, long timeoutSec)
            throws Exception {
        if (running) {
            logf("start: node already running, restarting");
            stop();
        }
        if (provider == null) throw new IllegalStateException("no interface provider set");
        int usable = 0;
        for (String line : provider.interfaces().split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 5) continue;
            boolean up = (',' + f[3] + ',').contains(",up,");
            if (up && !f[4].isEmpty()) usable++;
            logf("netmon: interface " + f[0] + (up ? " up " : " down ") + f[4]);
        }
        if (usable == 0) throw new IOException("no usable network interface");

        File dir = new File(stateDir);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't create state dir " + stateDir);
        File stateFile = new File(dir, STATE_FILE);
        Properties state = new Properties();
        if (stateFile.isFile()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            }
            logf("ipn: loaded state from " + stateFile);
        }
        if (authKey == null || !AUTH_KEY.matcher(authKey.trim()).matches()) {
            logf("control: login failed: invalid auth key");
            throw new Exception("invalid key: not a Tailscale auth key");
        }
        String nodeId = state.getProperty("node_id");
        if (nodeId == null) {
            byte[] b = new byte[4];
            new SecureRandom().nextBytes(b);
            nodeId = String.format("%02x%02x%02x%02x", b[0], b[1], b[2], b[3]);
            logf("ipn: new node " + nodeId);
        }
        int n = (int) Long.parseLong(nodeId, 16);
        tailnetIp = "100." + (64 + ((n >>> 16) & 63)) + "." + ((n >>> 8) & 255) + "." + Math.max(1, n & 255);
        hostname = name;
        state.setProperty("node_id", nodeId);
        state.setProperty("hostname", name);
        state.setProperty("tailnet_ip", tailnetIp);
        // Only the key's public part is kept, never the secret.
        state.setProperty("auth_key_id", authKey.trim().split("-").length > 2
                ? authKey.trim().split("-")[2] : "");
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "tailscale node state (stand-in)");
        }
        running = true;
        logf("control: logged in as " + name + " (" + tailnetIp + ")");
        return tailnetIp;
    }

    public static synchronized void stop() {
        for (ServerSocket s : listeners) closeQuietly(s);
        listeners.clear();
        for (Socket s : open) closeQuietly(s);
        open.clear();
        peers.clear();
        if (running) logf("ipn: node stopped");
        running = false;
    }

    public static synchronized String logs() {
        return String.join("\n", log);
    }

    public static String ping(String target, long timeoutSec) throws Exception {
        String address = null;
        String name = null;
        synchronized (TsNode.class) {
            if (!running) throw new IllegalStateException("node is not running");
            for (Map.Entry<String, String> e : peers.entrySet()) {
                if (e.getKey().equals(target) || e.getKey().startsWith(target + ".")) {
                    name = e.getKey();
                    address = e.getValue();
                }
            }
            if (address == null) throw new IOException("no peer named " + target);
        }
        String host = address.substring(0, address.lastIndexOf(':'));
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        InetAddress ip = InetAddress.getByName(host);
        long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), (int) Math.min(Integer.MAX_VALUE, timeoutSec * 1000));
        } catch (IOException e) {
            logf("ping " + target + ": timeout or refused: " + e.getMessage());
            throw new IOException("ping " + target + ": no reply (" + e.getMessage() + ")");
        }
        double ms = (System.nanoTime() - t0) / 1e6;
        String endpoint = ip.getHostAddress() + ":" + port;
        logf("ping " + target + ": pong via " + endpoint + " in " + String.format(Locale.US, "%.2f", ms) + "ms");
        try {
            return new JSONObject()
                    .put("peer", name)
                    .put("endpoint", endpoint)
                    .put("direct", true)
                    .put("derp", "")
                    .put("latency_ms", ms)
                    .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static synchronized long forward(String address) throws Exception {
        if (!running) throw new IllegalStateException("node is not running");
        int colon = address.lastIndexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("bad address " + address);
        String host = address.substring(0, colon);
        int port = Integer.parseInt(address.substring(colon + 1));
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        listeners.add(server);
        peers.put(host, address);
        Thread t = new Thread(() -> accept(server, host, port), "tsnode-forward-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
        logf("forward: 127.0.0.1:" + server.getLocalPort() + " -> " + address);
        return server.getLocalPort();
    }

    /** What a Go-side InterfaceProvider would answer: the interfaces the node was given. */
    public static synchronized String proxyInterfaces() {
        return provider == null ? "" : provider.interfaces();
    }

    private static void accept(ServerSocket server, String host, int port) {
        while (!server.isClosed()) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            // A connection that raced in while the node was stopping is refused.
            if (server.isClosed()) {
                closeQuietly(client);
                return;
            }
            open.add(client);
            Thread t = new Thread(() -> connect(client, host, port), "tsnode-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private static void connect(Socket client, String host, int port) {
        Socket upstream = new Socket();
        open.add(upstream);
        try {
            upstream.connect(new InetSocketAddress(host, port), 15_000);
            logf("forward: connection from 127.0.0.1:" + client.getPort() + " -> " + host + ":" + port);
            Thread back = new Thread(() -> pipe(upstream, client), "tsnode-pipe");
            back.setDaemon(true);
            back.start();
            pipe(client, upstream);
            back.join();
        } catch (IOException e) {
            logf("forward: " + host + ":" + port + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            closeQuietly(client);
            closeQuietly(upstream);
            open.remove(client);
            open.remove(upstream);
        }
    }

    /** Copies one direction until end of stream, then half-closes the other side. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[64 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // One side went away: end both directions.
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static synchronized void logf(String msg) {
        log.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg);
        if (log.size() > MAX_LOG_LINES) log.remove(0);
    }
}
