/*
 * Checks on a real desktop, using Robot clicks, that the flasher swaps a frame's icon back and
 * forth while the frame is inactive. It also checks that activating the frame leaves the starting
 * icon in place.
 */
package com.db.tradingplus.supportchat.common;

import static com.db.tradingplus.supportchat.ChatTestClient.waitFor;
import static org.junit.Assert.assertSame;

import java.awt.Image;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Test;

public class FrameIconFlasherTest {

    /**
     * Writes a 16x16 PNG to a temporary file deleted at exit, with only the top-left pixel set to
     * rgb, so two colours give two distinct icons.
     */
    private static URL icon(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        File file = File.createTempFile("icon", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.toURI().toURL();
    }

    private static void clickToActivate(final JFrame frame) throws Exception {
        final Robot robot = new Robot();
        // Clicks 100 px inside the frame until it reports active, because activation can lag
        // behind the click.
        waitFor(() -> {
            robot.mouseMove(frame.getX() + 100, frame.getY() + 100);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            return frame.isActive();
        });
    }

    @Test
    public void flashesTheIconUntilTheFrameIsActivated() throws Exception {
        JFrame frame = new JFrame("chat");
        FrameIconFlasher flasher = new FrameIconFlasher(frame, icon(0xff0000), icon(0x00ff00));
        final Image first = frame.getIconImage();
        frame.setBounds(0, 0, 200, 200);
        frame.setVisible(true);
        JFrame other = new JFrame("other");
        other.setBounds(300, 0, 200, 200);
        other.setVisible(true);
        // The other frame is activated first, so the chat frame is inactive when the timer starts.
        clickToActivate(other);

        flasher.startTimer();
        // Changing, changing back, then changing again shows the icon alternates and did not
        // change just once.
        waitFor(() -> frame.getIconImage() != first);
        waitFor(() -> frame.getIconImage() == first);
        waitFor(() -> frame.getIconImage() != first);

        clickToActivate(frame);
        // After activation, the icon must still be the first image 700 ms later.
        Thread.sleep(700);
        assertSame(first, frame.getIconImage());
    }
}
