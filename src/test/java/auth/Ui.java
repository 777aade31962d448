package auth;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/** What the tests share: the preferences, the windows and the mouse, as the user has them. */
class Ui {

    static final Preferences prefs = Preferences.userRoot().node("AuthClient");

    /** The component named name inside root, as the forms name them. */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, String name) {
        for (Component c : root.getComponents()) {
            if (name.equals(c.getName())) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses, releases and clicks the left button on c, on the event thread, without waiting. */
    static void click(Component c) {
        EventQueue.invokeLater(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                int down = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), down, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Runs task on the event thread and returns what it gives. */
    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        EventQueue.invokeLater(future);
        return future.get();
    }

    /** Waits up to millis for probe to give something other than null or false. */
    static <T> T await(long millis, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("waited " + millis + " ms in vain");
        return null;
    }

    /** The showing window of the given type. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        return await(5000, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && type.isInstance(w)) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    /** The option pane of the showing message box. */
    static JOptionPane messageBox() throws Exception {
        return await(5000, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    Component content = ((JDialog) w).getContentPane().getComponent(0);
                    if (content instanceof JOptionPane) {
                        return (JOptionPane) content;
                    }
                }
            }
            return null;
        });
    }

    /** The file name of the image a label shows. */
    static String image(JLabel label) {
        String url = ((ImageIcon) label.getIcon()).getDescription();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }
}
