/*
 * Swing dialog that asks for a user name and, optionally, a password. Every way of closing it ends
 * in doClose, which records RET_OK or RET_CANCEL and then hides and disposes the window. A caller
 * shows the dialog and afterwards reads getReturnStatus, getUserName and getPassword. The password
 * row is hidden when the dialog is built and shown only after setPasswordRequired(true).
 */
package com.db.tradingplus.supportchat.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

	/** A return status code - returned if Cancel button has been pressed */
	public static final int RET_CANCEL = 0;
	/** A return status code - returned if OK button has been pressed */
	public static final int RET_OK = 1;
    /**
     * Only records what setPasswordRequired was given; no close path in this class checks it.
     */
    private boolean passwordRequired=false;

	public LoginDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
        // Has to run after initComponents, since the label and password field are created there.
        jLabel2.setVisible(false);
        passwordField.setVisible(false);

	}

	/** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
	public int getReturnStatus() {
		return returnStatus;
	}

	public String getUserName() {
		return userNameTextField.getText();
	}

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents()
  {//GEN-BEGIN:initComponents
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    mainPanel = new JPanel();
    jLabel1 = new JLabel();
    userNameTextField = new JTextField();
    jLabel2 = new JLabel();
    passwordField = new JPasswordField();

    setTitle("Login");
    // Closing the window from its frame counts as Cancel.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        closeDialog(evt);
      }
    });

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

    okButton.setText("OK");
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        okButtonActionPerformed(evt);
      }
    });

    buttonPanel.add(okButton);

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        cancelButtonActionPerformed(evt);
      }
    });

    buttonPanel.add(cancelButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    mainPanel.setLayout(new GridBagLayout());

    mainPanel.setMinimumSize(new Dimension(270, 80));
    mainPanel.setPreferredSize(new Dimension(270, 60));
    jLabel1.setText("User name: ");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(5, 5, 2, 5);
    mainPanel.add(jLabel1, gridBagConstraints);

    userNameTextField.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent evt)
      {
        userNameTextFieldKeyPressed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    // gridx is left at RELATIVE, so the field goes in the next cell after the label on row 0.
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    // Gives the name column the spare width. The password field sits in the same column with
    // horizontal fill, so it takes that width too.
    gridBagConstraints.weightx = 0.6;
    gridBagConstraints.insets = new Insets(5, 5, 2, 5);
    mainPanel.add(userNameTextField, gridBagConstraints);

    jLabel2.setText("password:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(2, 5, 5, 5);
    mainPanel.add(jLabel2, gridBagConstraints);

    passwordField.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent evt)
      {
        passwordFieldKeyPressed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(2, 5, 5, 5);
    mainPanel.add(passwordField, gridBagConstraints);

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // Sizes the window to the panels' preferred sizes.
    pack();
  }//GEN-END:initComponents

private void passwordFieldKeyPressed(KeyEvent evt) {//GEN-FIRST:event_passwordFieldKeyPressed

    // Enter closes the dialog with RET_OK only when the user name is non-empty, and with
    // RET_CANCEL otherwise. The password is not checked.
    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			// Consuming the key keeps Enter from being handled again after the dialog closes.
			evt.consume();
			if (userNameTextField.getText().length() > 0) {
				doClose(RET_OK);
			} else {
				doClose(RET_CANCEL);
			}
		}
}//GEN-LAST:event_passwordFieldKeyPressed

private void userNameTextFieldKeyPressed(KeyEvent evt) {//GEN-FIRST:event_userNameTextFieldKeyPressed
  // Same Enter rule as the password field: a non-empty user name means OK, an empty one means
  // Cancel.
  if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			evt.consume();
			if (userNameTextField.getText().length() > 0) {
				doClose(RET_OK);
			} else {
				doClose(RET_CANCEL);
			}
		}
}//GEN-LAST:event_userNameTextFieldKeyPressed

private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
  // Unlike Enter, the OK button closes with RET_OK even when the user name is empty.
  doClose(RET_OK);
}//GEN-LAST:event_okButtonActionPerformed

private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
  doClose(RET_CANCEL);
}//GEN-LAST:event_cancelButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {
		doClose(RET_CANCEL);
	}

	private void doClose(int retStatus) {
		// The status is stored before the window is hidden. With a modal dialog, setVisible(true)
		// returns to its caller on that hide, and the caller can then read the status.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Builds and shows the dialog on the event dispatch thread, with a throwaway frame as its
		// parent.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				LoginDialog dialog = new LoginDialog(new JFrame(),
						true);
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Starts as Cancel, so reading the status before any close path runs reports RET_CANCEL.
	 */
	private int returnStatus = RET_CANCEL;

	public void setUserName(String userName) {
		this.userNameTextField.setText(userName);
	}

  public boolean isPasswordRequired() {
    return passwordRequired;
  }

  public void setPasswordRequired(boolean passwordRequired) {
    this.passwordRequired = passwordRequired;
     // Shows or hides the password label and field together. Call pack() afterwards if the window
     // should resize.
     jLabel2.setVisible(passwordRequired);
      passwordField.setVisible(passwordRequired);
  }

  public String getPassword() {
    // Returns whatever is typed, even while the field is hidden.
    return passwordField.getText();
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JPanel buttonPanel;
  private JButton cancelButton;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JPanel mainPanel;
  private JButton okButton;
  private JPasswordField passwordField;
  private JTextField userNameTextField;
  // End of variables declaration//GEN-END:variables

}
