// Stand-in for the bridge (the Wi-Fi gateway the SDK joins over its own access point), on
// 127.0.0.1. Its Wi-Fi "Alfred_<id>" is joined through Robolectric's Wi-Fi shadow once the SDK
// suggests it. An SSH server (sshd-core) takes "root" with the password of the JNI stand-in's
// getSSHKey and runs the netmgr commands that ApConnectionProcess defines (netstat shows netmgr's
// ports while it runs). netmgr's TCP link (frames as util/TcpClient builds them) and UDP link (raw
// datagrams) take the JSON requests, encrypted through the JNI stand-in: "wifi-list" is answered
// from the bridge's own networks; "wifi-config" registers the bridge with the cloud stand-in
// under the request's bind token, after which the bridge leaves (its links close) and the phone is
// back on a network with internet.
// start() points the SDK's bridge settings (bridge.host, bridge.ssh.port, bridge.udp.localPort)
// at it.
//
// Use from tests and the host runner:
//   BridgeStandIn bridge = BridgeStandIn.start(context, "B1", "Home", "Office");
//   bridge.isConnected(); bridge.configuredNetwork(); bridge.linksClosed();
//   bridge.dropLinks();      // the bridge closes its SSH and TCP links
//   bridge.removeNetmgr();   // netmgr stops and is gone until the SDK uploads and restarts it
//   bridge.answerTcp / answerUdp = false;   // that link takes requests but does not answer
//   bridge.stop();
package standin.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;
import android.os.Looper;

import com.elrifen.library.business.wifidev.ApConnectionProcess;
import com.elrifen.library.jni.JNIUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStandIn;

public final class BridgeStandIn {
    public static final String SSH_USER = "root";
    /** The JNI stand-in's getSSHKey. */
    public static final String SSH_PASSWORD = "bridge-standin-ssh";

    public final String id;
    public final String ssid;
    public final List<String> networks;
    public volatile boolean answerTcp = true;
    public volatile boolean answerUdp = true;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SshServer ssh = SshServer.setUpDefaultServer();
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Socket> links = new ArrayList<>();
    private volatile boolean netmgrRunning = true;
    private volatile byte[] netmgr = new byte[0];
    private volatile String configured;
    private volatile boolean leaving;
    private volatile int closed;

    /** Joins the phone to the bridge's Wi-Fi once the SDK has suggested it. */
    private final Runnable wifiWatcher = new Runnable() {
        @Override
        public void run() {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            for (WifiNetworkSuggestion suggestion : wifi.getNetworkSuggestions()) {
                if (ssid.equals(suggestion.getSsid()) && !("\"" + ssid + "\"").equals(wifi.getConnectionInfo().getSSID())) {
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(ssid);
                    shadowOf(wifi).setConnectionInfo(info);
                }
            }
            main.postDelayed(this, 200);
        }
    };

    private BridgeStandIn(Context context, String id, String... networks) throws IOException {
        this.context = context;
        this.id = id;
        this.ssid = "Alfred_" + id;
        this.networks = new ArrayList<>(Arrays.asList(networks));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 5, loopback);
        udp = new DatagramSocket(0, loopback);
        ssh.setHost("127.0.0.1");
        ssh.setPort(0);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((user, password, session) -> SSH_USER.equals(user) && SSH_PASSWORD.equals(password));
        ssh.setCommandFactory((channel, command) -> new ShellCommand(command));
        ssh.start();
    }

    public static BridgeStandIn start(Context context, String id, String... networks) throws IOException {
        BridgeStandIn bridge = new BridgeStandIn(context, id, networks);
        System.setProperty("bridge.host", "127.0.0.1");
        System.setProperty("bridge.ssh.port", String.valueOf(bridge.ssh.getPort()));
        System.setProperty("bridge.udp.localPort", "0");
        new Thread(bridge::acceptLinks, "bridge-tcp").start();
        new Thread(bridge::serveUdp, "bridge-udp").start();
        bridge.main.post(bridge.wifiWatcher);
        return bridge;
    }

    public void stop() throws IOException {
        main.removeCallbacks(wifiWatcher);
        ssh.stop(true);
        tcp.close();
        udp.close();
        closeLinks();
    }

    /** Whether the phone holds a link to netmgr. */
    public synchronized boolean isConnected() {
        return !links.isEmpty();
    }

    /** The network of the last accepted Wi-Fi config, or null. */
    public String configuredNetwork() {
        return configured;
    }

    /** How many netmgr links the phone has closed. */
    public int linksClosed() {
        return closed;
    }

    public void dropLinks() throws IOException {
        for (AbstractSession session : ssh.getActiveSessions()) {
            session.close(true);
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
        closeLinks();
    }

    public void removeNetmgr() {
        netmgrRunning = false;
        netmgr = null;
        closeLinks();
    }

    private synchronized void closeLinks() {
        for (Socket link : links) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
        links.clear();
    }

    // ---- SSH: the netmgr commands ---------------------------------------------------------------

    private int runShell(String command, InputStream in, OutputStream out) throws IOException {
        switch (command) {
            case ApConnectionProcess.CMD_DISABLE_LOG:
                return 0;
            case ApConnectionProcess.CMD_CHECK_NETSTAT:
                String lines = "tcp 0 0 0.0.0.0:22 0.0.0.0:* LISTEN 310/dropbear\n";
                if (netmgrRunning) {
                    lines += "tcp 0 0 0.0.0.0:" + tcp.getLocalPort() + " 0.0.0.0:* LISTEN 412/netmgr\n"
                            + "udp 0 0 0.0.0.0:" + udp.getLocalPort() + " 0.0.0.0:* 412/netmgr\n";
                }
                out.write(lines.getBytes(StandardCharsets.US_ASCII));
                return 0;
            case ApConnectionProcess.CMD_UPLOAD_NETMGR:
                netmgr = in.readAllBytes();
                return 0;
            case ApConnectionProcess.CMD_KILL_NETMGR:
                netmgrRunning = false;
                closeLinks();
                return 0;
            case ApConnectionProcess.CMD_RESTART_NETMGR:
                if (netmgr == null) {
                    return 127;
                }
                netmgrRunning = true;
                return 0;
            default:
                return 127;
        }
    }

    private final class ShellCommand implements Command {
        private final String command;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        ShellCommand(String command) {
            this.command = command;
        }

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        @Override public void destroy(ChannelSession channel) { }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(() -> {
                int code;
                try {
                    code = runShell(command, in, out);
                    out.flush();
                } catch (IOException e) {
                    code = 1;
                }
                exit.onExit(code);
            }, "bridge-ssh").start();
        }
    }

    // ---- netmgr: TCP and UDP --------------------------------------------------------------------

    private void acceptLinks() {
        while (!tcp.isClosed()) {
            try {
                Socket link = tcp.accept();
                if (!netmgrRunning) {
                    link.close();
                    continue;
                }
                synchronized (this) {
                    links.add(link);
                }
                new Thread(() -> serveLink(link), "bridge-link").start();
            } catch (IOException ignored) {
            }
        }
    }

    /** Frames: AC AC AE AE 00 01 01 00, six zero bytes, the payload length (2 bytes, big-endian). */
    private void serveLink(Socket link) {
        try {
            DataInputStream in = new DataInputStream(link.getInputStream());
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                byte[] payload = new byte[(header[14] & 0xFF) << 8 | header[15] & 0xFF];
                in.readFully(payload);
                if (!answerTcp) {
                    continue;
                }
                byte[] reply = answer(payload);
                byte[] frame = Arrays.copyOf(new byte[]{(byte) 0xAC, (byte) 0xAC, (byte) 0xAE, (byte) 0xAE, 0, 1, 1, 0}, 16 + reply.length);
                frame[14] = (byte) (reply.length >> 8);
                frame[15] = (byte) reply.length;
                System.arraycopy(reply, 0, frame, 16, reply.length);
                link.getOutputStream().write(frame);
                if (leaving) {
                    leaving = false;
                    leave();
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                // A link the phone closed, not one the bridge dropped.
                if (links.remove(link)) {
                    closed++;
                }
            }
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (netmgrRunning && answerUdp) {
                    byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** A request (encrypted JSON) and its encrypted reply. */
    private byte[] answer(byte[] encrypted) {
        JsonObject request = JsonParser.parseString(new String(JNIUtils.decryptText(encrypted), StandardCharsets.UTF_8)).getAsJsonObject();
        String command = request.get("request").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("response", command);
        if ("wifi-list".equals(command)) {
            reply.addProperty("code", 0);
            reply.addProperty("model", "standin-bridge");
            reply.addProperty("softver", "1.0.0");
            reply.addProperty("hardver", "1.0");
            JsonArray list = new JsonArray();
            for (int i = 0; i < networks.size(); i++) {
                JsonObject network = new JsonObject();
                network.addProperty("i", i);
                network.addProperty("ssid", networks.get(i));
                network.addProperty("open", 0);
                network.addProperty("signal", -40 - 10 * i);
                network.addProperty("ch", 1 + 5 * i);
                list.add(network);
            }
            JsonObject result = new JsonObject();
            result.add("wifilist", list);
            reply.add("result", result);
        } else if ("wifi-config".equals(command)) {
            String network = request.get("ssid").getAsString();
            if (networks.contains(network)) {
                // Joined the home network: the bridge registers with the cloud under the token.
                try {
                    if (request.has("token")) {
                        CloudStandIn.start().completeBind(request.get("token").getAsString(), id);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                configured = network;
                leaving = true;
                reply.addProperty("code", 0);
            } else {
                reply.addProperty("code", -5);
            }
        } else {
            reply.addProperty("code", -1);
        }
        return JNIUtils.encryptText(reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * After a good Wi-Fi config the bridge leaves its access point: its links close, and the phone
     * is back on a network that reaches the internet.
     */
    private void leave() {
        main.post(() -> {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        });
        new Thread(() -> {
            try {
                Thread.sleep(200);
                dropLinks();
            } catch (Exception ignored) {
            }
        }).start();
    }
}
