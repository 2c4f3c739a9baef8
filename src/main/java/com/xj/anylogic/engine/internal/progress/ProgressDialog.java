/*
 * A modal Swing dialog with a message over a progress bar and, when delayMillis is zero or more, a
 * remaining-time row below. The show factory builds, sizes and places the dialog without
 * displaying it. setVisible records the start time on first display, and setProgress switches
 * between indeterminate and percent modes and updates the estimate. close or dispose ends it, and
 * once it is disposed, setVisible does nothing.
 */
package com.xj.anylogic.engine.internal.progress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import com.xj.anylogic.engine.internal.presentation.WindowUtils;
import com.xj.anylogic.engine.internal.support.Messages;

final class ProgressDialog extends JDialog {

    private static final long serialVersionUID = -7255203096118242975L;

    private JPanel contentPanel = null;
    private JProgressBar progressBar = null;

    private JLabel messageLabel = null;
    private JLabel timeLabel = null;

    /**
     * Starts true so the bar is created spinning; setProgress clears it on the first non-negative
     * value.
     */
    private boolean indeterminate = true;
    private boolean disposed = false;
    private final boolean showPercent;
    /**
     * A negative value leaves out the remaining-time row entirely; otherwise it is how long after
     * first display the estimate waits to appear.
     */
    private final long delayMillis;

    private long startTime = -1;
    private JPanel timePanel;

    private ProgressDialog(Frame parent, String title, boolean showPercent, long delayMillis) {
        super(parent, title);
        this.showPercent = showPercent;
        this.delayMillis = delayMillis;
        initLayout();
    }

    private JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar();
            progressBar.setMinimum(0);
            progressBar.setMaximum(100);
            progressBar.setValue(0);
            if (indeterminate) {
                progressBar.setIndeterminate(true);
            }
        }
        return progressBar;
    }

    public final void setMessage(String message) {
        if (messageLabel != null) {
            messageLabel.setText(message);
            invalidate();
            // The dialog is repacked only when the new text needs more width, and is then kept on
            // screen.
            if (getPreferredSize().width > getWidth()) {
                pack();
                WindowUtils.fitWindowToScreen(this, null);
            }
        }
    }

    @Override
    public final void dispose() {
        disposed = true;
        startTime = -1;
        if (indeterminate) {
            progressBar.setIndeterminate(false);
        }
        super.dispose();
    }

    private void initLayout() {
        // Closing from the title bar does nothing, so the dialog ends only through close or
        // dispose.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setBounds(0, 0, 300, 80);
        setModal(true);
        setResizable(false);
        setContentPane(getContentPanel());
    }

    private JPanel getContentPanel() {
        if (contentPanel == null) {
            messageLabel = new JLabel();
            contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout(5, 5));
            contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            contentPanel.add(getProgressBar(), BorderLayout.CENTER);
            contentPanel.add(messageLabel, BorderLayout.NORTH);
            // The time row is built only when an estimate is wanted, and stays hidden until
            // setProgress has one.
            if (delayMillis >= 0) {
                timeLabel = new JLabel("--:--:--");
                timePanel = new JPanel(new BorderLayout(20, 5));
                timePanel.add(new JLabel(Messages.remainingTimeText), BorderLayout.WEST);
                timePanel.add(timeLabel, BorderLayout.EAST);
                timePanel.setVisible(false);
                contentPanel.add(timePanel, BorderLayout.SOUTH);
            }
        }
        return contentPanel;
    }

    public static ProgressDialog show(Component responseParent, String message, String title, boolean showPercent, long delayMillis) {
        final ProgressDialog dialog = new ProgressDialog(JOptionPane.getFrameForComponent(responseParent), title, showPercent, delayMillis);
        int width = 0;
        dialog.setMessage(message);
        // Packs once with the time row visible to measure its width, then hides the row again but
        // keeps that width, so the dialog already fits it later.
        if (dialog.timePanel != null) {
            dialog.timePanel.setVisible(true);
            dialog.invalidate();
            dialog.pack();
            width = dialog.getWidth();
            dialog.timePanel.setVisible(false);
            dialog.invalidate();
        }
        dialog.pack();
        if (dialog.getWidth() < width) {
            dialog.setSize(width, dialog.getHeight());
        }
        // The dialog is centred on the parent and fitted to the screen but not shown here.
        dialog.setLocationRelativeTo(responseParent);
        WindowUtils.fitWindowToScreen(dialog, null);
        return dialog;
    }

    public final void setProgress(int progress) {
        // A negative progress returns the bar to indeterminate mode and replaces the estimate with
        // "-".
        if (progress < 0) {
            if (!indeterminate) {
                if (delayMillis >= 0) {
                    timeLabel.setText("-");
                }
                indeterminate = true;
                getProgressBar().setIndeterminate(true);
                if (showPercent) {
                    getProgressBar().setStringPainted(false);
                }
            }
        } else {
            if (indeterminate) {
                indeterminate = false;
                getProgressBar().setIndeterminate(false);
                if (showPercent) {
                    getProgressBar().setStringPainted(true);
                }
            }
            // Values are clamped to 0..100, so 150 shows as 100.
            progress = Math.min(100, Math.max(0, progress));
            getProgressBar().setValue(progress);

            long millis;
            // The estimate appears only once delayMillis has passed and progress is above 0, which
            // also keeps the division below off zero.
            if (delayMillis >= 0 && (millis = System.currentTimeMillis()) - startTime >= delayMillis && progress > 0) {
                if (!timePanel.isVisible()) {
                    timePanel.setVisible(true);
                    invalidate();
                    pack();
                    WindowUtils.fitWindowToScreen(this, null);
                }
                // Elapsed time scaled by the share still to do: 60000 ms at 25% gives 60000 / 25 *
                // 75 / 1000 = 180 s, shown as 00:03:00.
                long remainingSeconds = Math.round((double) (millis - startTime) / progress * (100.0 - progress) / 1000);
                int remainingMinutes = (int) (remainingSeconds / 60);
                remainingSeconds = remainingSeconds - remainingMinutes * 60;

                int remainingHours = remainingMinutes / 60;
                remainingMinutes = remainingMinutes - remainingHours * 60;

                StringBuilder sb = new StringBuilder();
                // Each field is zero-padded to two digits; hours above 99 print in full.
                if (remainingHours < 10) {
                    sb.append('0');
                }
                sb.append(remainingHours).append(':');
                if (remainingMinutes < 10) {
                    sb.append('0');
                }
                sb.append(remainingMinutes).append(':');
                if (remainingSeconds < 10) {
                    sb.append('0');
                }
                sb.append(remainingSeconds);
                timeLabel.setText(sb.toString());
            }
        }
    }

    /**
     * Same hh:mm:ss layout as setProgress; 3725 seconds gives 01:02:05.
     */
    private static String formatTime(long timeInSeconds) {
        int remainingMinutes = (int) (timeInSeconds / 60);
        long remainingSeconds = timeInSeconds - remainingMinutes * 60;

        int remainingHours = remainingMinutes / 60;
        remainingMinutes = remainingMinutes - remainingHours * 60;

        StringBuilder sb = new StringBuilder();
        if (remainingHours < 10) {
            sb.append('0');
        }
        sb.append(remainingHours).append(':');
        if (remainingMinutes < 10) {
            sb.append('0');
        }
        sb.append(remainingMinutes).append(':');
        if (remainingSeconds < 10) {
            sb.append('0');
        }
        sb.append(remainingSeconds);

        return sb.toString();
    }

    @Override
    public final void setVisible(boolean visible) {
        if (!disposed) {
            // The clock starts only on the first show, so hiding and showing again keeps the
            // original start.
            if (visible && startTime < 0) {
                startTime = System.currentTimeMillis();
            }
            super.setVisible(visible);
        }
    }

    /**
     * Hiding first ends a blocking modal setVisible(true) call, then the dialog is disposed.
     */
    public final void close() {
        setVisible(false);
        disposed = false;
        dispose();
    }

}
