import java.nio.ByteBuffer;

public class EchoAliveThread extends Thread
{
	private String GuiSrvIp = "";
  private int iSrvPort;

  public void setSrvIpAddr(String sIpAddr)
  {
     GuiSrvIp = sIpAddr;
  }

  public void setSrvPortNo(int iPortNo)
  {
     iSrvPort = iPortNo;
  }

  public void run()
  {
     srvGui_req_frame aFrame = new srvGui_req_frame();
     aFrame.setReqType(5);
     aFrame.setCmdLen(5);


     byte cmdBuf[] = new byte[aFrame.getCmdLen()];
     // Byte 0 is 0xFF and byte 1 is the request type, the same header that every frame built in
     // EchoBack uses.
     cmdBuf[0] = -1;
     cmdBuf[1] = (byte)aFrame.getReqType();
     cmdBuf[2] = 0x11;
     cmdBuf[3] = 0x11;
     cmdBuf[4] = 0x11;

     aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
     aFrame.assignCmdReplyBuf(ByteBuffer.wrap(new byte[600]));


     sockThread aThread = new sockThread();
     aThread.setSrvIpAddr("127.0.0.1");
     aThread.setSrvPortNo(8926);

     aThread.SendCmd(aFrame);
     sockThread.yield();
  }
}
