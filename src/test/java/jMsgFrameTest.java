/*
 * Runs jMsgFrame.main with card SN, date-time, text and title on a thread of its own, because main
 * blocks until the dialog is closed. The test then finds the showing modal JDialog, checks its
 * title and message, clicks OK on the event thread and expects main to return.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class jMsgFrameTest {
    @Test
    void showsTheMessageInAModalDialogClosedByOk() throws Exception {
        Thread main = new Thread(() -> jMsgFrame.main(new String[] {"CARD0001", "2026-12-17 10:00", "Door opened", "Access"}));
        main.start();
        JDialog dialog = null;
        // Polls up to 100 × 100 ms = 10 s for the dialog to appear.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()) dialog = (JDialog) window;
        }
        assertNotNull(dialog);
        assertTrue(dialog.isModal());
        assertEquals("Access", dialog.getTitle());
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        // Each of the first three arguments becomes one line that starts with a space and ends
        // with a newline; the fourth argument is the title.
        assertEquals(" Card SN: CARD0001\n Date-Time: 2026-12-17 10:00\n Door opened\n", pane.getMessage());
        JButton ok = button(pane, "OK");
        // invokeAndWait runs the click on the Swing event thread.
        SwingUtilities.invokeAndWait(ok::doClick);
        main.join(5000);
        assertFalse(main.isAlive());
    }

    static JButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) return (JButton) c;
            // Depth-first search, so a button nested inside the option pane's panels is still
            // found; returns null when no button has that text.
            JButton inside = c instanceof Container ? button((Container) c, text) : null;
            if (inside != null) return inside;
        }
        return null;
    }
}
