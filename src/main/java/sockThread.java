/**
 * Holds a server address and port set in advance, and each SendCmd call runs one blocking
 * send-then-receive exchange over a new sock2srv connection. SendCmd returns true only when both
 * steps return 0.
 */
public class sockThread extends Thread {
    private String GuiSrvIp = "";
    private int iSrvPort;

    public void setSrvIpAddr(String szSrvIp) {
        GuiSrvIp = szSrvIp;
    }

    public void setSrvPortNo(int iPort) {
        iSrvPort = iPort;
    }

    public boolean SendCmd (srvGui_req_frame CTLAppReqFrame) {
        sock2srv controller_sock = new sock2srv();

        if (CTLAppReqFrame == null) return false;
        // An empty address makes SendCmd return false without connecting.
        if (!GuiSrvIp.equals("")) {
            try {
                controller_sock.create_conn(GuiSrvIp, iSrvPort);
                int nRC = controller_sock.send_request_out(CTLAppReqFrame);
                if (nRC != 0) {
                    return false;
                }
                nRC = controller_sock.recv_request_in(CTLAppReqFrame);
                if (nRC != 0) {
                    return false;
                }
                controller_sock.dump_bytebuffer(CTLAppReqFrame);
                return true;

            } catch (Exception exp) {
                System.err.println(exp);
                return false;
            } finally {
                // Runs on every path once the address is set, including early returns and
                // exceptions, so each call releases its socket.
                controller_sock.close_conn();
            }
        }
        return false;
    }
}
