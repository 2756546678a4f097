/*
 * Draws attention to a frame by swapping its icon between two images on a background timer.
 * Activating the window or starting to close it stops the timer and restores the first icon. Each
 * timer tick calls run, which queues the icon change onto the Swing event thread. The timer, count
 * and icon updates are all guarded by the flasher's own monitor, so a stop cannot race with a
 * pending change.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class FrameIconFlasher {
    private static final Log log = LogFactory.getLog(FrameIconFlasher.class);

    private Frame frame;

    private Timer timer;

    /**
     * Index 0 is the normal icon and index 1 the alternate; both stay null if either URL was
     * missing.
     */
    private Image[] icons;

    /**
     * Counts ticks across restarts and is never reset, so a new flash may begin on either icon.
     */
    private int count;

    public FrameIconFlasher(Frame frame, URL iconUrl, URL iconUrl2) {
        this.frame = frame;

        this.loadIcons(iconUrl, iconUrl2);

        frame.setIconImage(icons[0]);
        frame.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                stopTimer();
            }
            public void windowClosing(WindowEvent e) {
                stopTimer();
            }
        });
    }

    private void loadIcons(URL iconUrl, URL iconUrl2) {
        this.icons = new Image[2];

        if (iconUrl != null && iconUrl2 != null) {
            icons[0] = new ImageIcon(iconUrl).getImage();
            icons[1] = new ImageIcon(iconUrl2).getImage();

            log.info("Loaded icons: " + iconUrl + ", " + iconUrl2);
        } else {
            log.error("Frame icons should not be null");
        }
    }

    /**
     * Restores the normal icon only when a timer was actually running.
     */
    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            frame.setIconImage(icons[0]);
            log.info("Notification timer cancelled");
        }
    }

    /**
     * Does nothing while a timer is already running. The daemon timer does not keep the JVM alive;
     * its first tick comes after 100 ms and then one follows every 500 ms.
     */
    public synchronized void startTimer() {
        if (timer == null) {
            timer = new Timer(true);

            log.info("Starting notification timer");
            timer.schedule(new TimerTask() {
                public void run() {
                    FrameIconFlasher.this.run();
                }
            }, 100, 500);
        }
    }

    public synchronized void run() {
        if (timer != null) {
            // Tick 0 picks icon 0, which is already shown, so the first visible change comes at
            // tick 1, about 600 ms after starting.
            final int iconIndex = count % 2;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // an update still queued when stopTimer restored the normal icon is dropped
                    synchronized (FrameIconFlasher.this) {
                        if (timer != null) {
                            frame.setIconImage(icons[iconIndex]);
                        }
                    }
                }
            });
            count++;
        }
    }
}
