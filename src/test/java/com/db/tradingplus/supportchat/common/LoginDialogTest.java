/*
 * Drives the login dialog with a real Enter key press in the name field. Enter confirms when a
 * name is set and cancels when the name is empty.
 */
package com.db.tradingplus.supportchat.common;

import static com.db.tradingplus.supportchat.ChatTestClient.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

public class LoginDialogTest {

    private static int pressEnterInNameField(String name) throws Exception {
        final LoginDialog dialog = new LoginDialog(new JFrame(), true);
        dialog.setUserName(name);
        // Shown through invokeLater, so this thread stays free while the dialog is visible.
        EventQueue.invokeLater(() -> dialog.setVisible(true));
        // Waits for the text field to take focus, so that Enter reaches the name field.
        waitFor(() -> dialog.getFocusOwner() instanceof JTextField);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        waitFor(() -> !dialog.isVisible());
        return dialog.getReturnStatus();
    }

    @Test
    public void enterInTheNameFieldConfirmsWithANameAndCancelsWithout() throws Exception {
        assertEquals(LoginDialog.RET_OK, pressEnterInNameField("alice"));
        // An empty name turns the same Enter into a cancel.
        assertEquals(LoginDialog.RET_CANCEL, pressEnterInNameField(""));
    }
}
