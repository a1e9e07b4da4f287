/*
 * A TCP client for a framed request/reply exchange, used in the order create_conn,
 * send_request_out, recv_request_in, close_conn. Each frame is a 5-byte header (flag 1, then a
 * 4-byte little-endian length) followed by a body of that length whose first byte is flag 2.
 * Errors come back as integer codes, with text left in ret_message. Exceptions during send or
 * receive end the process through System.exit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class sock2srv {
	private Socket sock;
	private DataInputStream din;
	private DataOutputStream dout;
	private String ret_message = "";
	
	public int getDataInLen () {
		return 1024;
	}
	
	public int getDataOutLen () {
		return 1024;	
	}

	public int create_conn (String srv_ip_addr, int srv_port) {
		 try {
			 sock = new Socket (srv_ip_addr, srv_port);

			 din = new DataInputStream (sock.getInputStream());
			 dout = new DataOutputStream (sock.getOutputStream());

		     return 0;
		 } // try
         catch (UnknownHostException uhe) { 
              ret_message = "Cannot find the host!";
			  return 1; 
		 } // catch
	     catch (IOException ioe) { 
		    ret_message = "Socket Error: " + ioe.getMessage();
			return 2; 
		 } // catch
	} // create_conn
	
	/**
	 * Closes input, output and socket in turn, then nulls the fields so a second call does
	 * nothing.
	 */
	public void close_conn () {
		 try {
			 if (din != null) din.close ();
			 if (dout != null) dout.close ();
			 if (sock != null) sock.close ();
			 din = null;
			 dout = null;
			 sock = null;
		 } // try
		 catch (UnknownHostException uhe) { 
              ret_message = "Cannot find the host!";
          } // catch
	      catch (IOException ioe) { 
		    ret_message = "Socket Error: " + ioe.getMessage();
		 } // catch		
	} // close_conn

	public String get_message () { return ret_message; }

	public int send_request_out (srvGui_req_frame ctlAppFrame) {
		try {
			int i, reqlen = ctlAppFrame.getCmdLen ();
			byte[] byteArr = new byte[4 + 1];

			byteArr[0] = 1; /* Request Type Flag */
			// Splits the length into little-endian bytes; for example reqlen 300 (0x12C) is sent
			// as 0x2C, 0x01, 0x00, 0x00.
			byteArr[ 1] = (byte)(reqlen & 0xff); /* length LSB */
			byteArr[ 2] = (byte)((reqlen >> 8) & 0xff);
			byteArr[ 3] = (byte)((reqlen >> 16) & 0xff);
			byteArr[ 4] = (byte)((reqlen >> 24) & 0xff); /* length MSB */

			dout.write (byteArr, 0, 4+1);

			byte[] dataAr = new byte[reqlen];

			dataAr[0] = 2; /* Buffer Type Flag */
			// Body byte 0 is always the flag 2, so command byte 0 is never sent. Absolute get(i)
			// leaves the command buffer's position unchanged, but the buffer needs at least reqlen
			// bytes.
			for (i = 1; i < ctlAppFrame.getCmdLen (); i++) {
				dataAr[i] = ctlAppFrame.getCmdBuf().get (i);
			} // for

			dout.write (dataAr, 0, reqlen);

			return 0;
		 } // try
         catch (UnknownHostException uhe) { 
              ret_message = "Cannot find the host!";
			  System.exit (0);
			  return 1; 
		 } // catch
	     catch (IOException ioe) { 
		    ret_message = " Socket Error: " + ioe.getMessage();
			System.exit (0);
			return 2; 
		 } // catch
		 catch (Exception ee) {
			 ret_message = " Stage 33";
			 System.exit (0);
			 return 3;
		 }
	} // send_request_out

	public int recv_request_in (srvGui_req_frame ctlAppFrame) {
		try {
			int i, offset, dataAmount;

			// First reading data's length
			byte[] bRead = new byte[4 + 1];

			offset = 0;
			// Keeps reading until all 5 header bytes arrive. If the stream ends first, unread
			// bytes stay 0, so an empty stream fails the flag check below and returns 16.
			while (offset < 4 + 1 && (dataAmount = din.read (bRead, offset, 4 + 1 - offset)) > 0)
				offset += dataAmount;
			if (bRead[0] != 1) {
				return 16;
			} // if
			// Rebuilds the little-endian length. Masking with 0xff stops sign extension, so bytes
			// 2C 01 00 00 give 300. A top byte of 0x80 or more makes the value negative, which the
			// range check rejects.
			int buflen = ((bRead[ 4] & 0xff) << 24) + ((bRead[ 3] & 0xff) << 16) + 
				         ((bRead[ 2] & 0xff) << 8)  + (bRead[ 1] & 0xff);
			// The reply must hold the start flag and fit into the reply buffer
			if (buflen < 1 || buflen > ctlAppFrame.getDataReplyBuf().remaining()) {
				return 16;
			} // if

			byte[] bReadBuf = new byte[buflen];
			// Blocks until buflen bytes arrive; an early end of stream throws EOFException and
			// takes the IOException path.
			din.readFully (bReadBuf);

			// Validate startFlag here
			if (bReadBuf[0] != 2) {
			   return 17;
			} // if

			/* Copy the received reply into the reply ByteBuffer */
			for (i = 0; i < buflen; i++)
				ctlAppFrame.getDataReplyBuf().put (bReadBuf[i]);
			ctlAppFrame.setDataReplyLen (buflen);

			return 0;
		 } // try
         catch (UnknownHostException uhe) { 
              ret_message = "Cannot find the host!";
			  System.exit (0);
			  return 1; 
		 } // catch
	     catch (IOException ioe) { 
		    ret_message = " Socket Error: " + ioe.getMessage();
			System.exit (0);
			return 2; 
		 } // catch
		 catch (Exception ee) {
			 System.exit (0);
			 return 3;
		 } // catch
	} // recv_request_in

	public void dump_bytebuffer (srvGui_req_frame ctlAppFrame) {
		int x;

		ctlAppFrame.getDataReplyBuf().position ();
		// Absolute get(i) leaves the reply buffer's position unchanged, and it requires the reply
		// buffer to hold at least getCmdLen() bytes.
		for (int i = 0; i < ctlAppFrame.getCmdLen (); i++) {
			x = ctlAppFrame.getDataReplyBuf().get (i) & 0xff;
		} // for
	} // dump_bytebuffer

} // sock2srv
