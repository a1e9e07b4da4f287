/*
 * Shows one modal OK dialog built from the first four arguments: card SN, date-time and a text
 * line, with args[3] as the title.
 */
import javax.swing.JOptionPane;

public class jMsgFrame {
  public static void main(String[] args) {  
  	String dialogMsg = " Card SN: " + args[0] + "\n" + 
  							   " Date-Time: " + args[1] + "\n" + 
                   " " + args[2] + "\n";
 
    JOptionPane.showConfirmDialog(null, dialogMsg, args[3], 
                        JOptionPane.DEFAULT_OPTION);                // Modal mode, style 
  }
}
