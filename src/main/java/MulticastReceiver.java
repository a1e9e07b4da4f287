/*
 * Answers multicast discovery datagrams with one description per known controller. EchoBack joins
 * a group and waits for any datagram whose text contains "Client:". For each index with a non-null
 * sCtrlSN, it re-reads pages 0 and 0x14 through EchoBack's request helpers, refreshes the static
 * arrays from EchoBack.bRlyBuf, and sends an "AAA Server:" message to the group on the same port.
 * The static arrays are shared by every instance, while sCtrlSN belongs to each instance and must
 * be filled by the caller before EchoBack runs.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.TimerTask;

public class MulticastReceiver
{
   /**
    * Read when an instance is created to size sCtrlSN. The static arrays below took their size
    * from the initial value when the class loaded, so later assignments do not resize them.
    */
   public static int iMAX_DTR_NO = 64;
   public String[] sCtrlSN = new String[iMAX_DTR_NO];
   public static int[] iBP = new int[iMAX_DTR_NO];
   public static int[] iBN = new int[iMAX_DTR_NO];
   public static byte[][] bCtlrModelName = new byte[iMAX_DTR_NO][16];
   public static byte[][] bCtlrNickName = new byte[iMAX_DTR_NO][16];
   TimerTask tt2 = null;
   public static int[] iHS = new int[iMAX_DTR_NO];

   public MulticastReceiver()
   {
      System.out.println("MulticastReceiver start.");
      System.out.println("MulticastReceiver iMAX_DTR_NO:" + iMAX_DTR_NO);
   }

   /**
    * Runs until an I/O error, since the loop has no other exit; the catch and finally then log the
    * error and close the socket.
    */
   public void EchoBack(String sIpAddr, int iPortNo)
   {
      MulticastSocket socket = null;

      try
      {
         InetAddress address = InetAddress.getByName(sIpAddr);
         socket = new MulticastSocket(iPortNo);
         // A datagram longer than 128 bytes is cut to that length, so "Client:" is matched only
         // within the first 128 bytes.
         byte buf[] = new byte[128];
         DatagramPacket recv = new DatagramPacket(buf, buf.length);
         socket.joinGroup(address);

         while (true)
         {
            socket.receive(recv);

            // Decodes only the received length with the platform default charset, so bytes left
            // over from a longer earlier datagram are ignored.
            String RecvStr = new String(recv.getData(), 0, recv.getLength());
            System.out.println("MulticastReceiver RecvStr:" + RecvStr);

            if (RecvStr.indexOf("Client:") != -1)
            {
               // The bound iMAX_DTR_NO must not exceed the length of sCtrlSN or of the static
               // arrays.
               for (int i = 0; i < iMAX_DTR_NO; i++)
               {
                  // Skip a controller whose SN was not read at start-up.
                  if (sCtrlSN[i] == null) continue;
                  // Each GetPage overwrites EchoBack.bRlyBuf, so the page 0 fields are copied out
                  // before the page 0x14 request below.
                  EchoBack.GetPage(i, 0);

                  iBP[i] = EchoBack.bRlyBuf[24 + 79];
                  iBN[i] = EchoBack.bRlyBuf[24 + 91];

                  // MODEL name.
                  for (int j = 0; j < 16; j++)
                  {
                     if (EchoBack.bRlyBuf[24 + j] != 0)
                        bCtlrModelName[i][j] = EchoBack.bRlyBuf[24 + j];
                     else
                        bCtlrModelName[i][j] = 0;
                  }

                  // Get Nickname.
                  for (int j = 0; j < 16; j++)
                  {
                     if (EchoBack.bRlyBuf[24 + 96 + j] != 0)
                        bCtlrNickName[i][j] = EchoBack.bRlyBuf[24 + 96 + j];
                     else
                        bCtlrNickName[i][j] = 0;
                  }

                  EchoBack.GetPage(i, 0x14);
                  iHS[i] = EchoBack.bRlyBuf[11];

                  // trim() drops leading and trailing chars at or below U+0020, which removes the
                  // index char that EchoBack puts first for controllers 0 to 32. InetAddress's
                  // toString gives the host name and address joined by a slash, and NUL chars from
                  // zero name bytes stay in the message.
                  String message = "AAA Server:" +
                          sCtrlSN[i].trim() + " " +
                          InetAddress.getLocalHost() + "@3" + Integer.toString(iBP[i]) + "@4" +
                          Integer.toString(iBN[i]) + "@5" +
                          Character.toString((char)bCtlrModelName[i][0]) +
                          Character.toString((char)bCtlrModelName[i][1]) +
                          Character.toString((char)bCtlrModelName[i][2]) +
                          Character.toString((char)bCtlrModelName[i][3]) +
                          Character.toString((char)bCtlrModelName[i][4]) +
                          Character.toString((char)bCtlrModelName[i][5]) +
                          Character.toString((char)bCtlrModelName[i][6]) +
                          Character.toString((char)bCtlrModelName[i][7]) +
                          Character.toString((char)bCtlrModelName[i][8]) +
                          Character.toString((char)bCtlrModelName[i][9]) +
                          Character.toString((char)bCtlrModelName[i][10]) +
                          Character.toString((char)bCtlrModelName[i][11]) +
                          Character.toString((char)bCtlrModelName[i][12]) +
                          Character.toString((char)bCtlrModelName[i][13]) +
                          Character.toString((char)bCtlrModelName[i][14]) +
                          Character.toString((char)bCtlrModelName[i][15]) + "@6" +
                          Character.toString((char)bCtlrNickName[i][0]) +
                          Character.toString((char)bCtlrNickName[i][1]) +
                          Character.toString((char)bCtlrNickName[i][2]) +
                          Character.toString((char)bCtlrNickName[i][3]) +
                          Character.toString((char)bCtlrNickName[i][4]) +
                          Character.toString((char)bCtlrNickName[i][5]) +
                          Character.toString((char)bCtlrNickName[i][6]) +
                          Character.toString((char)bCtlrNickName[i][7]) +
                          Character.toString((char)bCtlrNickName[i][8]) +
                          Character.toString((char)bCtlrNickName[i][9]) +
                          Character.toString((char)bCtlrNickName[i][10]) +
                          Character.toString((char)bCtlrNickName[i][11]) +
                          Character.toString((char)bCtlrNickName[i][12]) +
                          Character.toString((char)bCtlrNickName[i][13]) +
                          Character.toString((char)bCtlrNickName[i][14]) +
                          Character.toString((char)bCtlrNickName[i][15]) + "@7" +
                          Integer.toString(iHS[i]) + "GuiSrvEnd";

                  byte[] data = message.getBytes();

                  // The reply is sent to the group address and port, not to the sender, so every
                  // member of the group receives it.
                  DatagramPacket aPacket = new DatagramPacket(data, data.length, address, iPortNo);
                  socket.send(aPacket);
               }

            }
         }
      }
      catch (IOException ioe)
      {
         System.err.println(ioe);
      }
      finally
      {
         // The null check covers failures in getByName or in the socket constructor, which happen
         // before the socket is assigned.
         if (socket != null) socket.close();
      }
   }

}
