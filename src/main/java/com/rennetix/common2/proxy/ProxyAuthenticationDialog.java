/*
 * Shows a modal Swing dialog that asks for a user name and password for a proxy authentication
 * scope and turns the answer into UsernamePasswordCredentials. The static getCredentials builds an
 * invisible owner frame and the dialog, centres it, and blocks in setVisible(true) until confirm,
 * Enter, cancel or a window close ends it. It then reads the user and pass fields that the button
 * handlers left behind. All visible text except the realm comes from a properties resource, looked
 * up with keys ending in a locale suffix chosen in the constructor.
 */
package com.rennetix.common2.proxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;

public class ProxyAuthenticationDialog extends JDialog
{
  /**
   * Static, so every dialog shares them; each constructor call reloads labels and may reset
   * keySuffix.
   */
  static Properties labels = new Properties();
  static String keySuffix = "zh_HK";

  private String realm;
  private String user, pass;
  private JPanel buttonPanel;
  private JButton cancelButton;
  private JPanel centerPanel;
  private JButton confirmButton;
  private JPanel containerPanel;
  private JPanel eastPanel;
  private JPanel inputPanel;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel messagePanel;
  private JEditorPane messageTextPane;
  private JPanel northPanel;
  private JPasswordField passwordField;
  private JLabel passwordLabel;
  private JPanel passwordPanel;
  private JLabel username;
  private JPanel usernamePanel;
  private JTextField usernameText;

  public ProxyAuthenticationDialog(java.awt.Frame parent, boolean modal) {
  }

  /** Creates the dialog asking for the credentials of the given scope. */
  public ProxyAuthenticationDialog(java.awt.Frame parent, boolean modal, AuthScope scope) {
    super(parent, modal);

    // pick the locale suffix and load properties here
    Locale locale = Locale.getDefault();
    // If no check matches, the suffix keeps its previous value, which starts as zh_HK. Later
    // checks override earlier ones, so en_US gives en and zh_CN gives zh_CN.
    if(locale.toString().toLowerCase().indexOf("en")!=-1) keySuffix = "en";
    if(locale.toString().toLowerCase().equals("zh_cn")) keySuffix = "zh_CN";
    if(locale.toString().toLowerCase().equals("zh_hk")) keySuffix = "zh_HK";

    try
    {
      // Read from the classpath root; an IOException while reading becomes an unchecked
      // RuntimeException, so the dialog cannot be built without this resource.
      InputStream is = getClass().getResourceAsStream("/proxyAuthenticationDialog.properties");
      labels.load(is);
      is.close();
    }
    catch(IOException ex)
    {
      throw new RuntimeException("load proxyAuthenticationDialog.properties fail.");
    }

    try
    {
      // The look and feel is a process-wide Swing setting. If the system one fails, the
      // cross-platform one is tried, and any failure is only printed.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex)
    {
        ex.printStackTrace();
        try
        {
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
        catch (Exception exp)
        {
          exp.printStackTrace();
        }
    }


    // realm must be set before initComponents, which puts it into the message pane as the dialog's
    // explanatory text.
    this.realm = scope.getRealm();
    initComponents();

    // pack in initComponents sizes the dialog to its preferred size first; this then fixes it at
    // 325 by 270 pixels.
    setSize(325,270);
    setResizable(false);
  }

  /**
   * Builds the component tree: a banner border at the top, then the realm message, then the user
   * name row above the password row, and the confirm and cancel buttons at the right of the bottom
   * row.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    Dimension dimension = new Dimension(80, 15);
          containerPanel = new JPanel();
          northPanel = new JPanel();
          centerPanel = new JPanel();
          messagePanel = new JPanel();
          messageTextPane = new JEditorPane();

          messageTextPane.setSize(325,80);
          inputPanel = new JPanel();
          jPanel1 = new JPanel();
          jPanel2 = new JPanel();
          passwordPanel = new JPanel();
          passwordLabel = new JLabel();
          passwordField = new JPasswordField();
          usernamePanel = new JPanel();
          username = new JLabel();
          usernameText = new JTextField();
          buttonPanel = new JPanel();
          eastPanel = new JPanel();
          confirmButton = new JButton();
          cancelButton = new JButton();

          setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
          setName("Form");
          getContentPane().setLayout(new BorderLayout(5, 5));

          containerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
          containerPanel.setName("containerPanel");
          containerPanel.setLayout(new BorderLayout(5, 5));

          // A 60-pixel top matte border filled with the image draws the banner; the panel has no
          // other content.
          northPanel.setBorder(BorderFactory.createMatteBorder(60, 0, 0, 0, new ImageIcon(getClass().getResource("/images/proxyAuthentication.png"))));
          northPanel.setName("northPanel");
          containerPanel.add(northPanel, BorderLayout.NORTH);

          centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10,0, 10));
          centerPanel.setName("centerPanel");
          centerPanel.setLayout(new BorderLayout(5, 5));

          messagePanel.setName("messagePanel");
          messagePanel.setLayout(new BorderLayout());

          messageTextPane.setBackground(new Color(236, 233, 216));
          messageTextPane.setFocusable(false);
          messageTextPane.setEditable(false);
          messageTextPane.setCaretPosition(0);
          messageTextPane.setAutoscrolls(false);
          messageTextPane.setText(realm);
          messageTextPane.setName("messageTextPane");
          messagePanel.add(messageTextPane, BorderLayout.CENTER);

          centerPanel.add(messagePanel, BorderLayout.NORTH);

          inputPanel.setName("inputPanel");
          inputPanel.setLayout(new BorderLayout(5, 5));

          jPanel1.setName("jPanel1");
          jPanel1.setLayout(new BorderLayout(5, 5));

          inputPanel.add(jPanel1, BorderLayout.CENTER);

          jPanel2.setName("jPanel2");
          jPanel2.setLayout(new BorderLayout(5, 5));

          passwordPanel.setName("passwordPanel");
          passwordPanel.setLayout(new BorderLayout(5, 5));

          // Keys are the base name plus "_" plus keySuffix, for example password_en. A key missing
          // from the file makes getProperty return null, which shows as "null: ".
          passwordLabel.setText(labels.getProperty("password" + "_" + keySuffix)+ ": ");
          passwordLabel.setName("passwordLabel");
          passwordLabel.setPreferredSize(dimension);
          passwordPanel.add(passwordLabel, BorderLayout.WEST);

          passwordField.setName("passwordField");
          passwordPanel.add(passwordField, BorderLayout.CENTER);

          jPanel2.add(passwordPanel, BorderLayout.CENTER);

          usernamePanel.setName("usernamePanel");
          usernamePanel.setLayout(new BorderLayout(5, 5));

          username.setText(labels.getProperty("username" + "_" + keySuffix)+ ": ");
          username.setName("username");
          username.setPreferredSize(dimension);
          usernamePanel.add(username, BorderLayout.WEST);

          usernameText.setName("usernameText");
          usernamePanel.add(usernameText, BorderLayout.CENTER);

          jPanel2.add(usernamePanel, BorderLayout.NORTH);

          inputPanel.add(jPanel2, BorderLayout.NORTH);

          centerPanel.add(inputPanel, BorderLayout.CENTER);

          buttonPanel.setName("buttonPanel");
          buttonPanel.setPreferredSize(new Dimension(129, 33));
          buttonPanel.setLayout(new BorderLayout());

          eastPanel.setName("eastPanel");

          confirmButton.setText(labels.getProperty("confirm" + "_" + keySuffix));
          confirmButton.setName("confirmButton");
          confirmButton.addActionListener(
              new java.awt.event.ActionListener() {
                  public void actionPerformed(java.awt.event.ActionEvent evt)
                  {
                      confirmButtonActionPerformed(evt);
                  }
              }
          );

          eastPanel.add(confirmButton);

          cancelButton.setText(labels.getProperty("cancel" + "_" + keySuffix));
          cancelButton.setName("cancelButton");
          cancelButton.addActionListener(
              new java.awt.event.ActionListener() {
                  public void actionPerformed(java.awt.event.ActionEvent evt)
                  {
                      cancelButtonActionPerformed(evt);
                  }
              }
          );

          eastPanel.add(cancelButton);

          buttonPanel.add(eastPanel, BorderLayout.EAST);

          centerPanel.add(buttonPanel, BorderLayout.SOUTH);

          containerPanel.add(centerPanel, BorderLayout.CENTER);

          getContentPane().add(containerPanel, BorderLayout.CENTER);

        	// Enter in either text field confirms through textKeyTyped, just like the confirm
        	// button.
        	usernameText.addKeyListener(new KeyAdapter()
            {
                public void keyPressed(final KeyEvent evt) {
                    textKeyTyped(evt);
                }
            });
        	passwordField.addKeyListener(new KeyAdapter()
            {
                public void keyPressed(final KeyEvent evt) {
                    textKeyTyped(evt);
                }
            });

          pack();
  }//GEN-END:initComponents

  private void confirmButtonActionPerformed(java.awt.event.ActionEvent evt)
  {//GEN-FIRST:event_confirmButtonActionPerformed
    // Hiding the modal dialog is what returns control to getCredentials, which then reads user and
    // pass.
    user = usernameText.getText();
    pass = passwordField.getText();
    setVisible(false);
  }//GEN-LAST:event_confirmButtonActionPerformed

  private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
  {//GEN-FIRST:event_cancelButtonActionPerformed
    // user is left untouched. Only confirm sets it, so a cancel leaves both fields null and
    // getCredentials returns null.
    pass = null;
    setVisible(false);
  }//GEN-LAST:event_cancelButtonActionPerformed

  /**
   * Deal with the enter press on the text field.
   * @param evt the keyboard event.
   */
  private void textKeyTyped(final KeyEvent evt) {
    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
    	// The confirm handler does not use its event, so null is passed.
    	confirmButtonActionPerformed(null);
    }
  }

  static public UsernamePasswordCredentials getCredentials(AuthScope authscope)
  {

    // The invisible frame only serves as owner of the modal dialog and is disposed once the dialog
    // returns.
    final JFrame frame = new JFrame();
    final ProxyAuthenticationDialog dialog = new ProxyAuthenticationDialog(frame, true, authscope);

    dialog.setTitle(labels.getProperty("connect_to"+"_"+keySuffix) +" " + authscope.getHost());
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres using the 325 by 270 size set in the constructor; on a 1920 by 1080 screen the
    // dialog lands at (797, 405).
    dialog.setLocation((int)(d.getWidth() - dialog.getWidth())/2,(int)(d.getHeight() - dialog.getHeight())/2);
    dialog.usernameText.requestFocus();
    // pack resizes the dialog to its preferred size, so setSize restores 325 by 270 before
    // showing.
    dialog.pack();
    dialog.setSize(325,270);
    // Blocks here because the dialog is modal, until a handler hides it or the window is closed.
    dialog.setVisible(true);
    dialog.dispose();
    frame.dispose();
    // Both null means cancel or close. Otherwise a null password is replaced by an empty string,
    // so UsernamePasswordCredentials gets a non-null value.
    if (dialog.user == null && dialog.pass == null) {
      return null;
    } else {
      dialog.pass = (dialog.pass == null) ? "" : dialog.pass;
      return new UsernamePasswordCredentials(dialog.user,dialog.pass);
    }
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    // Shows the dialog for a fixed host and port and prints the resulting credentials or null.
    AuthScope scope = new AuthScope("203.0.113.10", 3128);
    System.out.println(getCredentials(scope));
  }

}
