import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class EchoBack
{
   /**
    * Sizes the first dimension of bCtlrSN. The controller count read from the service is then used
    * as a loop bound over that array.
    */
   public static int iMax_DTR_Count = 64;
   /**
    * Allocated in main and passed as the reply buffer by every request helper; MulticastReceiver
    * also reads it directly, so any request overwrites the previous reply.
    */
   public static byte[] bRlyBuf;
   /**
    * Sixteen serial-number bytes per controller index, filled by main from each successful
    * GetCtlrSN reply and copied into later request frames.
    */
   static byte[][] bCtlrSN;
   /**
    * Holds the last controller string built by main; each one is also stored per index in both
    * receivers.
    */
   public static String sCtrlSN;

   public static void main(String args[])
   {
      System.out.println("EchoBack start.");

      // Must be allocated before the first request, since every helper wraps this array as its
      // reply buffer.
      bRlyBuf = new byte[1024 * 80];
      bCtlrSN = new byte[iMax_DTR_Count][16];
      // GetCtlrCount returns reply byte 4 as a signed byte, so a value of 0x80 or more comes back
      // negative and the polling loop does not run.
      int iCtlrCount = GetCtlrCount(0);
      System.out.println("iCtlrCount:" + iCtlrCount);
      // The receiver's sCtrlSN array is sized from iMAX_DTR_NO at construction, so this instance
      // gets the value in force before the assignment below; the static arrays were sized when the
      // class loaded.
      MulticastReceiver cMcr = new MulticastReceiver();
      MulticastReceiver.iMAX_DTR_NO = iCtlrCount;
      UDPBombermanServer.iMAX_DTR_NO = iCtlrCount;
      System.out.println("MulticastReceiver ready.");
      UDPBombermanServer cServer;

      try
      {
         // If the server cannot be created, main logs the SocketException and returns before any
         // polling or timers start.
         cServer = new UDPBombermanServer();
      }
      catch (SocketException se)
      {
         System.err.println(se);
				 System.out.println("err:" + se);
         return;
      }

      System.out.println("Polling Ctlr SN.");
      for (int i = 0; i < iCtlrCount; i++)
      {
			   System.out.println("GetCtlrSN :" + i + " got.");
         // On success the serial number sits at reply bytes 4 to 19 and is copied out before
         // GetPage reuses bRlyBuf.
         if (GetCtlrSN(i) == true)
         {
			   System.out.println("GetCtlrSN :" + i + " got.");
            for (int j = 0; j < 16; j++)
            {
               bCtlrSN[i][j] = bRlyBuf[4 + j];
            }

            // The page 0 reply supplies the fields read below: the model name at 24 to 39, single
            // bytes at 24+79 and 24+91, and the nickname at 24+96 to 24+111.
            GetPage(i, 0);

            // Example: index 2 with serial bytes S0 to S15 gives the char with code 2, then "@1",
            // the 16 bytes as chars with zeros kept as NUL chars, then "@2".
            sCtrlSN = Character.toString((char)i) + "@1" + Character.toString((char)bCtlrSN[i][0]) +
                    Character.toString((char)bCtlrSN[i][1]) +
                    Character.toString((char)bCtlrSN[i][2]) +
                    Character.toString((char)bCtlrSN[i][3]) +
                    Character.toString((char)bCtlrSN[i][4]) +
                    Character.toString((char)bCtlrSN[i][5]) +
                    Character.toString((char)bCtlrSN[i][6]) +
                    Character.toString((char)bCtlrSN[i][7]) +
                    Character.toString((char)bCtlrSN[i][8]) +
                    Character.toString((char)bCtlrSN[i][9]) +
                    Character.toString((char)bCtlrSN[i][10]) +
                    Character.toString((char)bCtlrSN[i][11]) +
                    Character.toString((char)bCtlrSN[i][12]) +
                    Character.toString((char)bCtlrSN[i][13]) +
                    Character.toString((char)bCtlrSN[i][14]) +
                    Character.toString((char)bCtlrSN[i][15]) +
                    "@2";

            cMcr.sCtrlSN[i] = sCtrlSN;
            cServer.sCtrlSN[i] = sCtrlSN;

            // Bytes are sign-extended into MulticastReceiver's int arrays, so a reply byte of 0xFF
            // is stored as -1.
            cMcr.iBP[i] = bRlyBuf[24 + 79];
            cServer.iBP[i] = bRlyBuf[24 + 79];

            cMcr.iBN[i] = bRlyBuf[24 + 91];
            cServer.iBN[i] = bRlyBuf[24 + 91];

            // MODEL name.
            for (int j = 0; j < 16; j++)
            {
               // Each of the 16 positions is written on every pass, so a shorter name leaves zeros
               // rather than bytes from an earlier read.
               if (bRlyBuf[24 + j] != 0)
               {
                  cMcr.bCtlrModelName[i][j] = bRlyBuf[24 + j];
                  cServer.bCtlrModelName[i][j] = bRlyBuf[24 + j];
               }
               else
               {
                  cMcr.bCtlrModelName[i][j] = 0;
                  cServer.bCtlrModelName[i][j] = 0;
               }
            }

            // Get Nickname.
            for (int j = 0; j < 16; j++)
            {
               if (bRlyBuf[24 + 96 + j] != 0)
               {
                  cMcr.bCtlrNickName[i][j] = bRlyBuf[24 + 96 + j];
                  cServer.bCtlrNickName[i][j] = bRlyBuf[24 + 96 + j];
               }
               else
               {
                  cMcr.bCtlrNickName[i][j] = 0;
                  cServer.bCtlrNickName[i][j] = 0;
               }
            }

         }
         else
         {
			   // A failed read leaves this index's sCtrlSN null in both receivers, and
			   // MulticastReceiver.EchoBack skips null entries.
			   System.out.println("GetCtlrSN :" + i + " continue.");
            continue;
         }
      }

      // EchoAliveThread.
      TimerTask tt = new TimerTask()
      {
         // Runs on the timer thread every 5000 ms from time 0; each run starts a separate
         // EchoAliveThread, so a slow send does not hold up the timer.
         public void run()
         {
            try
            {
               EchoAliveThread thread = new EchoAliveThread();
               thread.start();
            }
            catch (java.lang.Exception ee)
            {
               System.err.println(ee);
            }
         }
      };

      Timer timer = new Timer();
      timer.scheduleAtFixedRate(tt, 0, 5000);
      // The server is started only after its per-controller arrays were filled by the polling loop
      // above.
      cServer.start();

      TimerTask tt2 = new TimerTask()
      {
         // Builds a new receiver on each run and copies only sCtrlSN, since MulticastReceiver's
         // other arrays are static and keep their values. EchoBack blocks in its receive loop, and
         // a java.util.Timer runs its tasks on one thread, so this task runs again only after that
         // call returns on an IOException.
         public void run()
         {
            {
               MulticastReceiver cMcr = new MulticastReceiver();
               MulticastReceiver.iMAX_DTR_NO = iCtlrCount;
               System.out.println("MulticastReceiver ready.");
               for (int i = 0; i < iCtlrCount; i++)
               {
                  cMcr.sCtrlSN[i] = cServer.sCtrlSN[i];
               }
               cMcr.EchoBack("228.10.1.255", 8925);
               System.out.println("MulticastReceiver finish.");

            }
         }
      };

      timer = new Timer();
      timer.scheduleAtFixedRate(tt2, 0, 5000);
      // main returns here, while the two non-daemon timer threads keep the JVM running.
      System.out.println("EchoBack finish.");
   }

   /**
    * Builds a 21-byte frame: the header, the 16 saved serial bytes of iCtlrNo at 2 to 17, two 0x01
    * bytes, then the page number at byte 20. It requires bCtlrSN[iCtlrNo] to have been filled by
    * main.
    */
   static void GetPage(int iCtlrNo, int iPageNo)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(1);
      aFrame.setCtrlNo(0);
      aFrame.setCmdLen(21);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();

      for (int i = 0; i < 16; i++)
         cmdBuf[2 + i] = (byte)(bCtlrSN[iCtlrNo][i] & 0xff);
      cmdBuf[18] = 0x01;
      cmdBuf[19] = 0x01;
      cmdBuf[20] = (byte)iPageNo;

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);
   }

   /**
    * Sends a four-byte type-2 frame with code 0x03 at byte 2; the count is read from reply byte 4.
    */
   static int GetCtlrCount(int iCtlrNo)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(2);
      aFrame.setCmdLen(4);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();
      cmdBuf[2] = 0x03;
      cmdBuf[3] = 0x00;

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);

      return bRlyBuf[4];
   }

   /**
    * Builds a five-byte type-2 frame with code 0x04 and the low 8 bits of iCtlrNo at byte 4.
    * Success means reply byte 3 equals 0x50, and the serial then occupies bytes 4 to 19.
    */
   static boolean GetCtlrSN(int iCtlrNo)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(2);
      aFrame.setCmdLen(5);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();
      cmdBuf[2] = 0x04;
      cmdBuf[3] = 0x01;
      cmdBuf[4] = (byte)(iCtlrNo & 0xff);

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);

      if (bRlyBuf[3] == 0x50)
         return true;
      else
         return false;
   }

   /**
    * Has the same shape as GetCtlrSN but with code 0x12; only the 0x50 check on reply byte 3 is
    * returned, and the rest of the reply stays in bRlyBuf.
    */
   static boolean GetLocalInfo(int iCtlrNo)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(2);
      aFrame.setCmdLen(5);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();
      cmdBuf[2] = 0x12;
      cmdBuf[3] = 0x01;
      cmdBuf[4] = (byte)(iCtlrNo & 0xff);

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);

      if (bRlyBuf[3] == 0x50)
         return true;
      else
         return false;
   }

   /**
    * Builds a 19-byte type-3 frame: the header, the 16 serial bytes at 2 to 17, and 0x02 at byte
    * 18. Returns true when reply byte 3 is 0x50.
    */
   static boolean GetInBandEventPool(int iCtlrNo)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(3);
      aFrame.setCtrlNo(iCtlrNo);
      aFrame.setCmdLen(19);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();

      for (int i = 0; i < 16; i++)
         cmdBuf[2 + i] = (byte)(bCtlrSN[iCtlrNo][i] & 0xff);
      cmdBuf[18] = 0x02;

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);

      if (bRlyBuf[3] == 0x50)
         return true;
      else
         return false;
   }

   /**
    * Sends a four-byte type-2 query with code 0x0D and returns reply byte 4, sign-extended.
    */
   static int GetSrvPOSTSwitch()
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(2);
      aFrame.setCmdLen(4);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();
      cmdBuf[2] = 0x0D;
      cmdBuf[3] = 0x00;

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);

      return bRlyBuf[4];
   }

// Report Switch Status to server.
   static int SetSrvPOSTSwitch(int iSwStatus)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(2);
      aFrame.setCmdLen(5);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();
      cmdBuf[2] = 0x0E;
      cmdBuf[3] = 0x01;
      // Only the low 8 bits of iSwStatus fit here; for example, 257 is sent as 1. The method then
      // returns reply byte 4.
      cmdBuf[4] = (byte)iSwStatus;

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);

      return bRlyBuf[4];
   }

// Clear Event Pool.
   static void ClearEventPool(int iCtlrNo)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(2);
      aFrame.setCtrlNo(iCtlrNo);
      aFrame.setCmdLen(19);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();
      cmdBuf[2] = 0x0F;

      // Only serial bytes 0 to 12 go into frame bytes 3 to 15, and bytes 16 to 18 are zero, which
      // fills the 19-byte frame.
      for (int i = 0; i < 13; i++)
         cmdBuf[3 + i] = (byte)(bCtlrSN[iCtlrNo][i] & 0xff);
      cmdBuf[16] = 0x00;
      cmdBuf[17] = 0x00;
      cmdBuf[18] = 0x00;

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);
   }

   /**
    * Builds a 36-byte frame: the header, serial bytes 0 to 12 at 2 to 14, zeros at 15 to 17, and
    * 0x02 at 18. Byte 19 holds 16, the count of bytes 20 to 35 that follow, the last being a
    * terminating zero. The name bytes are fixed, and iCtlrNo only selects the serial.
    */
   static void SetNickname(int iCtlrNo)
   {
      srvGui_req_frame aFrame = new srvGui_req_frame();
      aFrame.setReqType(1);
      aFrame.setCtrlNo(0);
      aFrame.setCmdLen(36);

      byte cmdBuf[] = new byte[aFrame.getCmdLen()];
      cmdBuf[0] = -1;
      cmdBuf[1] = (byte)aFrame.getReqType();

      for (int i = 0; i < 13; i++)
         cmdBuf[2 + i] = (byte)(bCtlrSN[iCtlrNo][i] & 0xff);
      cmdBuf[15] = 0x00;
      cmdBuf[16] = 0x00;
      cmdBuf[17] = 0x00;

      cmdBuf[18] = 0x02;
      cmdBuf[19] = (byte)16;
      cmdBuf[20] = (byte)65;
      cmdBuf[21] = (byte)108;
      cmdBuf[22] = (byte)101;
      cmdBuf[23] = (byte)120;
      cmdBuf[24] = (byte)32;
      cmdBuf[25] = (byte)83;
      cmdBuf[26] = (byte)97;
      cmdBuf[27] = (byte)109;
      cmdBuf[28] = (byte)112;
      cmdBuf[29] = (byte)108;
      cmdBuf[30] = (byte)101;
      cmdBuf[31] = (byte)32;
      cmdBuf[32] = (byte)32;
      cmdBuf[33] = (byte)32;
      cmdBuf[34] = (byte)65;
      cmdBuf[35] = 0x00;  // Null char.

      aFrame.assignCmdBuf(ByteBuffer.wrap(cmdBuf));
      aFrame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));

      sockThread aThread = new sockThread();
      aThread.setSrvIpAddr("127.0.0.1");
      aThread.setSrvPortNo(8926);
      aThread.SendCmd(aFrame);
   }

}
