/*
 * Holds one request for sock2srv: type and controller number masked to 0..255 (default 255), the
 * command buffer and its length to send, and the reply buffer and length that recv_request_in
 * fills.
 */
import java.nio.ByteBuffer;

public class srvGui_req_frame {
	private int iReqType = 255;
	private int iCtlrNo = 255;
	private int iCmdLen = 0;
	private int iDataReplyLen = 0;
	
	private ByteBuffer BInCmdBuf = null;
	private ByteBuffer BOutCmdBuf = null;
	
	/**
	 * Keeps only the low 8 bits, so setReqType(257) stores 1.
	 */
	public void setReqType (int iTp) {iReqType = iTp & 0xff;} 
		
	public void setCtrlNo (int iCtrlNo) {iCtlrNo = iCtrlNo & 0xff;}
	
	public void setCmdLen (int iLen) {iCmdLen = iLen;}
	
	public void assignCmdBuf (ByteBuffer BCmdBuf) { BInCmdBuf = BCmdBuf; }
	
	public void setDataReplyLen (int iLen) {iDataReplyLen = iLen;}
	
	public void assignCmdReplyBuf (ByteBuffer BReplyBuf) { BOutCmdBuf = BReplyBuf; }
	
	public int getReqType() { return (iReqType & 0xff); }
	
	public int getCtlrNo() { return (iCtlrNo & 0xff); }
	
	public int getCmdLen() { return iCmdLen; }
	
	public int getDataReplyLen () { return iDataReplyLen; }
	
	public ByteBuffer getCmdBuf() {return BInCmdBuf; }
	
	public ByteBuffer getDataReplyBuf () {return BOutCmdBuf; }
}
