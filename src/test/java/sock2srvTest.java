/*
 * Tests sock2srv's reply handling against a loopback ServerSocket that reads the 10-byte request
 * and writes scripted reply bytes. A reply frame is byte 1, then a 4-byte little-endian length,
 * then data that must start with 2 and fit the reply buffer. recv_request_in must return 16 for a
 * bad flag, a zero length or a length over the 8-byte buffer, 17 for data not starting with 2, and
 * 0 otherwise, also when the reply arrives in pieces. A second test checks that sockThread.SendCmd
 * returns false when the reply is rejected.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class sock2srvTest {
    @Test
    void checksTheReplyFrameBeforeTakingIt() throws Exception {
        assertEquals(16, exchange(new byte[] {0, 3, 0, 0, 0, 2, 7, 8}, new byte[8]));      // header flag not 1
        assertEquals(16, exchange(new byte[] {1, 0, 0, 0, 0}, new byte[8]));               // length 0
        assertEquals(16, exchange(new byte[] {1, 9, 0, 0, 0, 2, 1, 2, 3, 4, 5, 6, 7, 8}, new byte[8])); // over the buffer
        assertEquals(17, exchange(new byte[] {1, 3, 0, 0, 0, 9, 7, 8}, new byte[8]));      // data not starting with 2
        byte[] replyBuf = new byte[8];
        srvGui_req_frame frame = frame(replyBuf);
        assertEquals(0, exchange(frame, new byte[] {1, 3, 0, 0, 0, 2, 7, 8}));
        // Only the data is copied, without the header: 2, 7, 8, and getDataReplyLen gives the same
        // 3.
        assertArrayEquals(new byte[] {2, 7, 8}, Arrays.copyOf(replyBuf, 3));
        assertEquals(3, frame.getDataReplyLen());
        // The reply in two pieces, the second followed by bytes that are not the reply's
        replyBuf = new byte[8];
        // The length is 4 but the first piece holds only 2 data bytes, so the read must wait 200
        // ms for 8 and 9 and stop there; buffer byte 4 stays 0 although 5s follow.
        assertEquals(0, exchange(frame(replyBuf), new byte[] {1, 4, 0, 0, 0, 2, 7}, new byte[] {8, 9, 5, 5, 5}));
        assertArrayEquals(new byte[] {2, 7, 8, 9, 0}, Arrays.copyOf(replyBuf, 5));
    }

    @Test
    void sendCmdFailsWhenTheReplyIsRejected() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Data starting with 9 instead of 2 is the case that recv_request_in rejects with 17
            // above.
            Thread peer = answer(server, new byte[] {1, 3, 0, 0, 0, 9, 7, 8});
            sockThread thread = new sockThread();
            thread.setSrvIpAddr("127.0.0.1");
            thread.setSrvPortNo(server.getLocalPort());
            assertFalse(thread.SendCmd(frame(new byte[8])));
            peer.join();
        }
    }

    static int exchange(byte[] reply, byte[] replyBuf) throws Exception {
        return exchange(frame(replyBuf), reply);
    }

    static srvGui_req_frame frame(byte[] replyBuf) {
        srvGui_req_frame frame = new srvGui_req_frame();
        frame.setReqType(5);
        frame.setCmdLen(5);
        // Request type 5 with a 5-byte command; with the 5-byte frame header this makes the
        // 10-byte request that the peer reads in full.
        frame.assignCmdBuf(ByteBuffer.wrap(new byte[] {-1, 5, 0x11, 0x11, 0x11}));
        frame.assignCmdReplyBuf(ByteBuffer.wrap(replyBuf));
        return frame;
    }

    /* A server that reads the request and sends the reply in the given pieces, 200 ms apart */
    static Thread answer(ServerSocket server, byte[]... pieces) {
        Thread peer = new Thread(() -> {
            try (Socket sock = server.accept()) {
                // readFully waits for the whole request, so the reply never goes out before it.
                new DataInputStream(sock.getInputStream()).readFully(new byte[5 + 5]);
                for (byte[] piece : pieces) {
                    sock.getOutputStream().write(piece);
                    // Spaces the pieces 200 ms apart, so the client tends to get them in separate
                    // reads.
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        peer.start();
        return peer;
    }

    static int exchange(srvGui_req_frame frame, byte[]... pieces) throws Exception {
        // Backlog 1 on an ephemeral loopback port; the try closes the server socket after each
        // exchange.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = answer(server, pieces);
            sock2srv conn = new sock2srv();
            assertEquals(0, conn.create_conn("127.0.0.1", server.getLocalPort()));
            assertEquals(0, conn.send_request_out(frame));
            int rc = conn.recv_request_in(frame);
            conn.close_conn();
            // Joining the peer ensures every piece has been written before the next exchange
            // starts.
            peer.join();
            return rc;
        }
    }
}
