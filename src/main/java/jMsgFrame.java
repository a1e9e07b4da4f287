import javax.swing.JOptionPane;

public class jMsgFrame {
  public static void main(String[] args) {  
  	String dialogMsg = " Card SN: " + args[0].toString() + "\n" + 
  							   " Date-Time: " + args[1].toString() + "\n" + 
                   " " + args[2].toString() + "\n";
 
    JOptionPane.showConfirmDialog(null, dialogMsg, args[3].toString(), 
                        JOptionPane.DEFAULT_OPTION);                // Modal mode, style 
  }
}
