import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * UDP Server base class
 *
 */
public abstract class UDPServer extends Thread {
    private int bufferSize; // default 8K
	protected DatagramSocket ds;

    /* Construct an UDPServer, specify the port & buffersize */
    public UDPServer (int port, int bufferSize) throws SocketException {
        this.bufferSize = bufferSize;
        this.ds = new DatagramSocket(port);
    }

    /* Construct an UDPServer, specify the port */
    public UDPServer (int port) throws SocketException {
        this(port, 8*1024);
    }

    /* Loop forever, listening for datagram requests, and responding.
     * Subclasses should override respond() to get the desired functionality
     */
    @Override
    public void run () {
        byte[] buffer = new byte[bufferSize];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ds.receive (packet);
                respond (packet);
            } catch (IOException ie) {
                System.err.println(ie);
            }

        }
    }

    /* Override this method to change the output of the server.
     */
    public abstract void respond(DatagramPacket packet);

}
