/*
 * Command-line tool that sends one plain-text mail through an SMTP host with authentication. main
 * takes seven arguments in order: host, sender, recipients, subject, user name, password and body
 * file. readTextFile must run first because it fills sMailBody, which issueMailOut then sends. Any
 * failure in either step prints the exception and exits with status 1.
 */
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

// ----------------------------------------------
// Send mail.
// ----------------------------------------------

public class SendMail
{

  public static String username;
  public static String password;
  public static String sHostName;

  public static String sNameMailFrom;
  public static String sNameMailTo;
  public static String sMailTitle;
  public static String sMailBody;
  public static String sMailBodyFileName;

  // -------------------------------
  // readTextFile.
  // -------------------------------
  public static void readTextFile()
  {
    FileReader aFileReader = null;

    try
    {
      // The file is read with the platform default charset, one char at a time, with each char
      // appended to sMailBody.
      aFileReader = new FileReader(sMailBodyFileName);

      BufferedReader aBufferedReader = new BufferedReader(aFileReader);
      int c = 0;
      sMailBody = "";

      while (true)
      {
        if ( (c = aBufferedReader.read()) == -1)
          break;
        sMailBody += Character.toString( (char) c);
      }
      aBufferedReader.close();
    }

    catch (Exception e)
    {
      System.err.println(e);
      System.exit(1);
    }
  }

  // -------------------------------
  // MAIN.
  // -------------------------------
  public static void main(String[] args)
  {
    // Fewer than seven arguments throws ArrayIndexOutOfBoundsException here, before any mail work.
    sHostName = args[0];
    sNameMailFrom = args[1];
    sNameMailTo = args[2];
    sMailTitle = args[3];
    username = args[4];
    password = args[5];
    sMailBodyFileName = args[6];

    // Prepare mail body text.
    readTextFile();
    // Sent out the mail.
    issueMailOut();
  }

  // -------------------------------
  // Issue out mail.
  // -------------------------------
  public static void issueMailOut()
  {
    Security.addProvider(new Provider());
    // These settings are written into the JVM's own system properties, not into a separate copy.
    Properties props = System.getProperties();

    props.put("mail.smtp.host", sHostName);
    props.put("mail.smtp.auth", "true");

    // getDefaultInstance returns a session shared across the JVM, and the authenticator supplies
    // the stored user name and password when the server asks for them.
    Session session = Session.getDefaultInstance(props, new Authenticator()
    {
      protected PasswordAuthentication getPasswordAuthentication()
      {
        return new PasswordAuthentication(username, password);
      }
    }
    );

    Message msg = new MimeMessage(session);
    try
    {
      msg.setFrom(new InternetAddress(sNameMailFrom));
      // The recipient string may hold several comma-separated addresses, and passing false makes
      // the parsing lenient.
      msg.setRecipients(Message.RecipientType.TO,
                        InternetAddress.parse(sNameMailTo, false));
      msg.setSubject(sMailTitle);
      msg.setText(sMailBody);
      msg.setSentDate(new Date());
      Transport.send(msg);
    }
    catch (Exception e)
    {
      System.err.println(e);
      System.exit(1);
    }
  }

}
