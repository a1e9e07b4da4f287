/*
 * Stand-in for the controller server, the host program that commands the controllers and that
 * EchoBack, MulticastReceiver, UDPBombermanServer and EchoAliveThread ask on 127.0.0.1:8926.
 * It is not that server and commands nothing: it answers the requests they send from a text file
 * of controllers, one a line: SN (16 characters),model,nickname,battery %,battery no.,HS byte.
 * Start: java stubs/controller-server/ControllerServer.java stubs/controller-server/controllers.txt
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class ControllerServer extends Thread {
    public final List<String[]> controllers = new ArrayList<>();
    public final AtomicIntegerArray served = new AtomicIntegerArray(256); // requests served, by type
    private final ServerSocket server;

    public ControllerServer(String controllersFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(controllersFile)))
            if (!line.isBlank() && !line.startsWith("#")) controllers.add(line.split(","));
        server = new ServerSocket(8926, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        new ControllerServer(args[0]).run();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket sock = server.accept()) {
                // Frames both ways: 1, the length as 4 bytes (least significant first), then the data
                DataInputStream in = new DataInputStream(sock.getInputStream());
                byte[] head = new byte[5];
                in.readFully(head);
                byte[] request = new byte[ByteBuffer.wrap(head, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(request);
                byte[] reply = answer(request);
                sock.getOutputStream().write(ByteBuffer.allocate(5 + reply.length).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 1).putInt(reply.length).put(reply).array());
            } catch (IOException | RuntimeException e) {
                System.err.println("ControllerServer: " + e);
            }
        }
    }

    private byte[] answer(byte[] request) {
        int type = request[1] & 0xff;
        byte[] reply = new byte[type == 5 ? 4 : 136];
        reply[0] = 2;
        String[] ctlr = null;
        String line = "type " + type;
        if (type == 2 && request[2] == 0x03) {
            reply[4] = (byte) controllers.size();
            line += " GetCtlrCount " + controllers.size();
        } else if (type == 2 && request[2] == 0x04) {
            int index = request[4] & 0xff;
            if (index < controllers.size()) ctlr = controllers.get(index);
            if (ctlr != null) put(reply, 4, ctlr[0]);
            line += " GetCtlrSN " + index;
        } else if (type == 1) {
            String sn = new String(request, 2, 16, StandardCharsets.ISO_8859_1);
            for (String[] known : controllers)
                if (known[0].equals(sn)) ctlr = known;
            int page = request[20] & 0xff;
            if (ctlr != null && page == 0) {
                put(reply, 24, ctlr[1]);
                reply[103] = Byte.parseByte(ctlr[3].trim());
                reply[115] = Byte.parseByte(ctlr[4].trim());
                put(reply, 120, ctlr[2]);
            } else if (ctlr != null && page == 0x14) {
                reply[11] = Byte.parseByte(ctlr[5].trim());
            }
            line += " GetPage " + sn.trim() + " page " + page;
        } else if (type == 5) {
            line += " keep-alive";
        }
        if (ctlr != null) reply[3] = 0x50;
        served.incrementAndGet(type);
        System.out.println("ControllerServer: " + line + (ctlr != null ? " -> " + ctlr[0] : ""));
        return reply;
    }

    // Puts text into 16 bytes of the reply, zero-padded
    private static void put(byte[] reply, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, reply, at, Math.min(16, bytes.length));
    }
}
