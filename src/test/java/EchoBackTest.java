import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Starts the controller-server stand-in with two controllers, then EchoBack once, as a user does. */
class EchoBackTest {
    /**
     * Shared by all tests, which read its controllers list and served counters; one test also
     * edits the list while EchoBack keeps querying it.
     */
    static ControllerServer server;
    static String startUpOutput;

    @BeforeAll
    static void startEchoBack() throws Exception {
        server = new ControllerServer("stubs/controller-server/controllers.txt");
        server.start();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            EchoBack.main(new String[0]);
        } finally {
            // Restored in finally, so a failing start-up does not leave the console swallowed for
            // the rest of the run.
            System.setOut(out);
        }
        startUpOutput = captured.toString();
        // Echoes the captured text to the real console so the run stays visible.
        out.print(startUpOutput);
    }

    @Test
    void startUpAsksTheServerForEachControllerAndItsPage() {
        assertTrue(startUpOutput.contains("iCtlrCount:2"), startUpOutput);
        for (String[] ctlr : server.controllers)
            assertTrue(startUpOutput.contains("GetPage " + ctlr[0] + " page 0 -> "), startUpOutput);
        assertTrue(startUpOutput.contains("GetCtlrSN :1 got."), startUpOutput);
        assertTrue(startUpOutput.contains("EchoBack finish."), startUpOutput);
    }

    @Test
    void udpClientQueryIsAnsweredPerControllerReadAfresh() throws Exception {
        SocketAddress echoBack = new InetSocketAddress("127.0.0.1", 8930);
        // Bound to an ephemeral loopback port so the replies come back to this socket; the 3 s
        // timeout turns a missing reply into a SocketTimeoutException.
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(3000);
            send(client, "Client:", echoBack);
            // beforeHost is empty because UDP replies carry the host right after "@2", while
            // multicast replies put a space first.
            assertStatus(receive(client), "");
            server.controllers.get(0)[3] = "55";
            send(client, "Client:", echoBack);
            List<String> again = receive(client);
            assertTrue(again.get(0).contains("@355@4"), again.get(0));
            assertStatus(again, "");
            // A datagram without "Client:" must go unanswered; the shorter 1.5 s timeout limits
            // how long this wait costs.
            client.setSoTimeout(1500);
            send(client, "Hello", echoBack);
            assertThrows(SocketTimeoutException.class, () -> receive(client));
            // As if controller 0's SN had not been read at start-up: the other one is still answered
            UDPBombermanServer running = (UDPBombermanServer) Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t instanceof UDPBombermanServer).findFirst().get();
            // Blanks the first stored SN of EchoBack's UDP thread, found among all live threads;
            // the SN is put back in finally so the multicast test still sees both controllers.
            String sn = running.sCtrlSN[0];
            running.sCtrlSN[0] = null;
            try {
                send(client, "Client:", echoBack);
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                // Reads the first datagram raw, because receive would wait for one reply per
                // controller; that datagram must belong to controller 1, so controller 0 was
                // skipped.
                client.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                assertTrue(text.startsWith("AAA Server:@1" + server.controllers.get(1)[0]), text);
            } finally {
                running.sCtrlSN[0] = sn;
            }
        }
    }

    @Test
    void multicastClientQueryIsAnsweredToTheGroup() throws Exception {
        InetAddress group = InetAddress.getByName("228.10.1.255");
        // Bound to 8925 itself, so this member also gets its own queries back; receive skips them
        // because they lack the "AAA Server:" prefix.
        try (MulticastSocket member = new MulticastSocket(8925)) {
            member.joinGroup(group);
            member.setSoTimeout(1000);
            // EchoBack joins the group from its timer thread: ask until it answers
            for (int tries = 1; ; tries++) {
                // Up to 10 tries of 1 s each, because the first queries may arrive before EchoBack
                // has joined the group.
                send(member, "Client:", new InetSocketAddress(group, 8925));
                try {
                    assertStatus(receive(member), " ");
                    break;
                } catch (SocketTimeoutException e) {
                    if (tries == 10) throw e;
                }
            }
            // "Client:" at the end of EchoBack's 128-byte buffer; its own shorter replies to the group are no query
            send(member, " ".repeat(121) + "Client:", new InetSocketAddress(group, 8925));
            // 121 spaces plus the 7 characters of "Client:" make exactly 128 bytes, so the marker
            // sits at the very end of the buffer and must still be found.
            assertStatus(receive(member), " ");
            // No further datagram may arrive within 1 s: the replies EchoBack sends to the group
            // reach it too, and they must not count as new queries.
            assertThrows(SocketTimeoutException.class, () -> receive(member));
        }
    }

    @Test
    void keepAliveReachesTheServerEveryFiveSeconds() throws Exception {
        int seen = server.served.get(5);
        for (int i = 0; i < 80 && server.served.get(5) == seen; i++) Thread.sleep(100);
        assertTrue(server.served.get(5) > seen);
    }

    static void send(DatagramSocket socket, String text, SocketAddress to) throws IOException {
        // ISO-8859-1 maps each char to one byte, so the datagram length equals the text length.
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /* One status datagram a controller, skipping what is no status */
    static List<String> receive(DatagramSocket socket) throws IOException {
        List<String> replies = new ArrayList<>();
        byte[] buffer = new byte[2048];
        // Blocks until there is one status per controller, or until the socket timeout throws; a
        // new packet is made on each pass, so its length is again the full buffer.
        while (replies.size() < server.controllers.size()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
            // NUL characters are removed before comparing, so zero-filled bytes in a reply do not
            // spoil the match.
            if (text.startsWith("AAA Server:")) replies.add(text.replace("\0", ""));
        }
        return replies;
    }

    /* SN, host, battery %, battery no., model, nickname and HS of each controller, in order */
    static void assertStatus(List<String> replies, String beforeHost) throws IOException {
        for (int i = 0; i < replies.size(); i++) {
            String[] c = server.controllers.get(i);
            // Expected field order: @1 SN c[0], @2 host as InetAddress.getLocalHost() prints it
            // (name and address joined by a slash), @3 battery % c[3], @4 battery no. c[4], @5
            // model c[1], @6 nickname c[2], @7 HS c[5], then GuiSrvEnd; reply i must belong to
            // controller i.
            String expected = "AAA Server:@1" + c[0] + "@2" + beforeHost + InetAddress.getLocalHost() + "@3" + c[3]
                    + "@4" + c[4] + "@5" + c[1] + "@6" + c[2] + "@7" + c[5] + "GuiSrvEnd";
            assertEquals(expected, replies.get(i));
        }
    }
}
