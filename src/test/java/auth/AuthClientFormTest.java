/*
 * Tests the main window's own behaviour: starting it, the options dialog and the saved login and
 * password. Every test reads and writes the same user preferences node through Ui.prefs, so each
 * test starts by clearing it and ends by disposing every window. Swing work goes through Ui.onEdt
 * on the event thread. Button presses go through Ui.click, which does not wait, so the effects are
 * polled with Ui.await, Ui.window or Ui.messageBox.
 */
package auth;

import static auth.Ui.await;
import static auth.Ui.click;
import static auth.Ui.find;
import static auth.Ui.onEdt;
import static auth.Ui.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main window's own jobs: start, options and the saved password. */
public class AuthClientFormTest {

    @Before
    public void clearPrefs() throws Exception {
        // Without this, values stored by an earlier test would replace the defaults that the
        // assertions expect.
        prefs.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Ui.window returns the first showing window of a type, so a window left over from an
        // earlier test could be picked up by the next one.
        Ui.disposeAll();
    }

    @Test
    public void startOpensTheWindows() throws Exception {
        AuthClientApp.main(new String[0]);
        AuthClientForm form = Ui.window(AuthClientForm.class);
        assertEquals("Клиент авторизации 1.0 для Java", form.getTitle());
        assertEquals("status_off.png", Ui.image(find(form, "jStatusImage")));
        assertTrue(find(form, "jLogin").isEnabled()); // AuthType 2 by default
        form.dispose();

        // With the IP and password type stored, the window opened next starts with the login field
        // disabled.
        prefs.putInt("AuthType", AuthClient.AUTH_IP_PASSWD);
        AuthClientForm.main(null);
        assertFalse(find(Ui.window(AuthClientForm.class), "jLogin").isEnabled());
        AuthClientOptions.main(null);
        Ui.window(AuthClientOptions.class);
    }

    /** Opens the options dialog from the main window's button. */
    private AuthClientOptions openOptions(AuthClientForm form) throws Exception {
        click(find(form, "jButtonOptions"));
        return Ui.window(AuthClientOptions.class);
    }

    @Test
    public void optionsShowTheDefaultsAndOkStoresThem() throws Exception {
        // The window is built on the event thread, as Swing needs.
        AuthClientForm form = onEdt(AuthClientForm::new);
        AuthClientOptions options = openOptions(form);
        JTextField port = find(options, "jAuthPort");
        assertEquals("localhost", ((JTextField) find(options, "jAuthServer")).getText());
        assertEquals("7070", port.getText());
        assertEquals(1, ((JComboBox<?>) find(options, "jAuthType")).getSelectedIndex());
        assertEquals("http://localhost/", ((JTextField) find(options, "jPOLink")).getText());
        assertEquals("Java: " + System.getProperty("java.version"), ((JLabel) find(options, "jJavaVersion")).getText());

        onEdt(() -> {
            ((JTextField) find(options, "jAuthServer")).setText("auth.test");
            port.setText("port");
            ((JComboBox<?>) find(options, "jAuthType")).setSelectedIndex(0);
            ((JTextField) find(options, "jPOLink")).setText("http://office.test/");
            return null;
        });
        // The click is only queued, so the error box is polled for and not expected at once.
        click(find(options, "jButtonOK"));
        JOptionPane box = Ui.messageBox();
        assertEquals("Неверный номер порта", box.getMessage());
        onEdt(() -> {
            // Setting the pane's value answers the box as pressing OK would.
            box.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        assertTrue("a non-numeric port leaves the dialog open", options.isShowing());
        // The rejected port stored nothing at all, not even the fields that were valid.
        assertEquals(0, prefs.keys().length);

        onEdt(() -> {
            port.setText("7071");
            return null;
        });
        click(find(options, "jButtonOK"));
        await(5000, () -> !options.isShowing());
        assertEquals("auth.test", prefs.get("AuthServer", null));
        assertEquals(7071, prefs.getInt("AuthPort", -1));
        assertEquals(AuthClient.AUTH_IP_PASSWD, prefs.getInt("AuthType", -1));
        // The protocol was never touched, so the default TCP is what gets stored.
        assertEquals(AuthClient.AUTH_PROTOCOL_TCP, prefs.getInt("AuthProtocol", -1));
        assertEquals("http://office.test/", prefs.get("PersonalOfficeLink", null));
        assertFalse(prefs.getBoolean("ConnectOnStart", true));
        // The main window reacts to the newly stored IP and password type by disabling its login
        // field, which may take a moment.
        await(5000, () -> !find(form, "jLogin").isEnabled());
    }

    @Test
    public void cancelAndClosingStoreNothing() throws Exception {
        AuthClientForm form = onEdt(AuthClientForm::new);
        AuthClientOptions options = openOptions(form);
        onEdt(() -> {
            ((JTextField) find(options, "jAuthServer")).setText("auth.test");
            return null;
        });
        click(find(options, "jButtonCancel"));
        await(5000, () -> !options.isShowing());

        AuthClientOptions again = openOptions(form);
        onEdt(() -> {
            ((JTextField) find(again, "jAuthServer")).setText("auth.test");
            // Sending WINDOW_CLOSING on the event thread acts like closing the dialog from its
            // title bar.
            again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        await(5000, () -> !again.isShowing());
        assertEquals(0, prefs.keys().length);
    }

    @Test
    public void disableAuthEditClearsTheSettingsAndLocksTheFields() throws Exception {
        // putResource is private, so it is reached through reflection to set DisableAuthEdit in
        // the config's resource map.
        ResourceMap config = Application.getInstance(AuthClientApp.class).getContext().getResourceMap(AuthClientConfig.class);
        Method put = ResourceMap.class.getDeclaredMethod("putResource", String.class, Object.class);
        put.setAccessible(true);
        put.invoke(config, "DisableAuthEdit", 1);
        try {
            prefs.put("AuthServer", "auth.test");
            onEdt(AuthClientForm::new);
            // Building the window with editing disabled wipes the stored settings, including the
            // AuthServer value put just before.
            assertEquals(0, prefs.keys().length);

            AuthClientOptions options = onEdt(AuthClientOptions::new);
            for (String field : new String[] { "jAuthServer", "jAuthPort", "jAuthProtocol", "jAuthType", "jPOLink", "jConnectOnStart" }) {
                assertFalse(field, find(options, field).isEnabled());
            }
        } finally {
            // The resource map belongs to the application instance that every test shares, so the
            // flag is reset here or later tests would find the fields locked.
            put.invoke(config, "DisableAuthEdit", 0);
        }
    }

    @Test
    public void savedPasswordIsEncodedAndFilledInAtTheNextStart() throws Exception {
        AuthClientForm form = onEdt(AuthClientForm::new);
        onEdt(() -> {
            ((JTextField) find(form, "jLogin")).setText("user");
            ((JPasswordField) find(form, "jPassword")).setText("secret");
            return null;
        });
        JCheckBox save = find(form, "jSavePass");
        // Ticking the box stores the login and password at once, so the test waits for SavePass to
        // show up.
        click(save);
        await(5000, () -> prefs.getBoolean("SavePass", false));
        assertEquals("user", prefs.get("AuthLogin", null));
        byte[] encoded = "secret".getBytes();
        // The expected value XORs byte i with i % 8 + 1, so the six bytes of "secret" get 1 to 6;
        // a ninth byte would get 1 again.
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] ^= i % 8 + 1;
        }
        assertArrayEquals(encoded, prefs.getByteArray("AuthPassword", null));

        AuthClientForm next = onEdt(AuthClientForm::new);
        assertEquals("user", ((JTextField) find(next, "jLogin")).getText());
        assertEquals("secret", new String(((JPasswordField) find(next, "jPassword")).getPassword()));
        assertTrue(((JCheckBox) find(next, "jSavePass")).isSelected());

        click(find(next, "jSavePass"));
        // Unticking the box leaves the login and password stored as empty strings instead of
        // removing them.
        await(5000, () -> prefs.get("AuthLogin", null).isEmpty());
        assertEquals("", prefs.get("AuthPassword", null));
    }
}
