/*
 * Answers UDP status queries on port 8930 by sending one datagram per known controller back to the
 * querying address. UDPServer.run receives each packet into a reused buffer and calls respond.
 * respond reads each controller's pages through EchoBack, caches the fields in the static per-slot
 * arrays and formats them as an "@"-tagged text record. Slots whose serial number in sCtrlSN is
 * null are skipped.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/* The UDP Bomberman server application
 * extends the UDPServer class with our
 * reply logic
 *
 */
public class UDPBombermanServer extends UDPServer {
    /**
     * Sizes all six per-controller arrays when they are created, so slot indexes run 0..63.
     */
    public static int iMAX_DTR_NO = 64;         // maximum terminal number
    public String[] sCtrlSN = new String[iMAX_DTR_NO];
    public static int[] iBP = new int[iMAX_DTR_NO];
    public static int[] iBN = new int[iMAX_DTR_NO];
    public static byte[][] bCtlrModelName = new byte[iMAX_DTR_NO][16];       // Controller Model Name
    public static byte[][] bCtlrNickName = new byte[iMAX_DTR_NO][16];        // Controller Nick Name
    public static int[] iHS = new int[iMAX_DTR_NO];

	public static final int DEFAULT_PORT = 8930;

    /* Default UDP receive buffer is 8K large */
    public UDPBombermanServer () throws SocketException {
        // Binds the DatagramSocket on 8930 with the 8K receive buffer, and throws SocketException
        // here if the port is already bound. Receiving begins only once start() runs the inherited
        // loop.
        super (DEFAULT_PORT);
		System.out.println ("UDPBombermanServer start.");
    }

    /* Answers a "Client:" request with one status datagram per controller,
     * sent back to the requesting address and port.
     */
    @Override
    public void respond(DatagramPacket packet) {
        try {
            String message;
            // Decodes only getLength() bytes with the platform charset, because the receive buffer
            // is reused and may still hold bytes from a longer earlier packet.
            String recvStr = new String(packet.getData(), 0, packet.getLength());
			System.out.println ("UDPBombermanServer RecvStr:" + recvStr);

            // indexOf matches "Client:" anywhere in the text, not only as a prefix; any other
            // datagram gets no reply at all.
            if (recvStr.indexOf ("Client:") != -1) {
                /*Read All controllers status data*/
                for (int iI = 0; iI < iMAX_DTR_NO; iI++) {
                    /* Skip a controller whose SN was not read at start-up */
                    if (sCtrlSN[iI] == null) continue;
                    /* Get Battery Percentage Energy */
                    EchoBack.GetPage (iI, 0 /* Read from offset 0 */);
                    // Java bytes are signed, so a raw value above 0x7F is stored as a negative
                    // int; for example 0x9C becomes -100.
                    iBP[iI] = EchoBack.bRlyBuf[103];
                    /* Get Battery channel number */
                    iBN[iI] = EchoBack.bRlyBuf[115];
                    /*Get controller model name*/
                    for (int iJ = 0; iJ < 16; iJ++) {
                        // Both branches store the source byte, so the slot ends as an exact copy
                        // of bRlyBuf bytes 24..39, zero padding included.
                        if (EchoBack.bRlyBuf[24 + iJ] != 0) {
                            bCtlrModelName[iI][iJ] = EchoBack.bRlyBuf[24 + iJ];
                        } else {
                            bCtlrModelName[iI][iJ] = 0;
                        }
                    }
                    /*Get controller nick name*/
                    for (int iJ = 0; iJ < 16; iJ++) {
                        // Same copy as the model name, taken from bRlyBuf bytes 120..135.
                        if (EchoBack.bRlyBuf[120 + iJ] != 0) {
                            bCtlrNickName[iI][iJ] = EchoBack.bRlyBuf[120 + iJ];
                        } else {
                            bCtlrNickName[iI][iJ] = 0;
                        }
                    }
                    // This second read replaces the contents of bRlyBuf, so every field taken from
                    // offset 0 must be copied out before this call.
                    EchoBack.GetPage (iI, 20 /* Read from offset 20 */);
                    /* Get Controller HS byte */
                    iHS[iI] = EchoBack.bRlyBuf[11];

					// Each name is emitted as all 16 chars, NULs included. With BP 85, BN 2 and HS
					// 1 the record is "AAA Server:" + trimmed SN + hostname/address + "@385@42@5"
					// + 16 model chars + "@6" + 16 nick chars + "@71GuiSrvEnd".
					message = "AAA Server:" + sCtrlSN[iI].trim() + InetAddress.getLocalHost() + "@3" + Integer.toString(iBP[iI]) +
						"@4" + Integer.toString(iBN[iI]) + "@5" + Character.toString((char)bCtlrModelName[iI][0]) + Character.toString((char)bCtlrModelName[iI][1]) +
						Character.toString((char)bCtlrModelName[iI][2]) + Character.toString((char)bCtlrModelName[iI][3]) +
						Character.toString((char)bCtlrModelName[iI][4]) + Character.toString((char)bCtlrModelName[iI][5]) +
						Character.toString((char)bCtlrModelName[iI][6]) + Character.toString((char)bCtlrModelName[iI][7]) + 
						Character.toString((char)bCtlrModelName[iI][8]) + Character.toString((char)bCtlrModelName[iI][9]) +
						Character.toString((char)bCtlrModelName[iI][10]) + Character.toString((char)bCtlrModelName[iI][11]) +
						Character.toString((char)bCtlrModelName[iI][12]) + Character.toString((char)bCtlrModelName[iI][13]) + 
						Character.toString((char)bCtlrModelName[iI][14]) + Character.toString((char)bCtlrModelName[iI][15]) +
						"@6" + Character.toString((char)bCtlrNickName[iI][0]) + Character.toString((char)bCtlrNickName[iI][1]) +
						Character.toString((char)bCtlrNickName[iI][2]) + Character.toString((char)bCtlrNickName[iI][3]) +
						Character.toString((char)bCtlrNickName[iI][4]) + Character.toString((char)bCtlrNickName[iI][5]) +
						Character.toString((char)bCtlrNickName[iI][6]) + Character.toString((char)bCtlrNickName[iI][7]) +
						Character.toString((char)bCtlrNickName[iI][8]) + Character.toString((char)bCtlrNickName[iI][9]) +
						Character.toString((char)bCtlrNickName[iI][10]) + Character.toString((char)bCtlrNickName[iI][11]) +
						Character.toString((char)bCtlrNickName[iI][12]) + Character.toString((char)bCtlrNickName[iI][13]) +
						Character.toString((char)bCtlrNickName[iI][14]) + Character.toString((char)bCtlrNickName[iI][15]) +						
						"@7" + Integer.toString(iHS[iI]) + "GuiSrvEnd";

			        byte data[] = message.getBytes ();
					// Sends the reply to the request's source address and port, so the client
					// receives one datagram per controller.
					DatagramPacket packet_OUT = new DatagramPacket(data, data.length, packet.getAddress (), packet.getPort ());
					ds.send (packet_OUT);
                } // for
            }
        } // try
        catch(IOException ie) {
            // An exception from getLocalHost or send lands here and ends the loop, so controllers
            // after the failing slot get no reply to this query.
            System.err.println(ie);
        }
    } // respond

} // UDPBombermanServer
