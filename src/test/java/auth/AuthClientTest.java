/*
 * Drives the authorization client against a TestServer on the loopback address: connecting,
 * re-authorizing each period, refusals, broken connections, disconnecting and server messages.
 * Each test gets a new server, and its port is written to the preferences so the main window
 * connects to it. Each packet the client sends is taken from server.next() in the order it
 * arrived. Some tests run AuthClient directly with a recording messager instead of going through
 * the window.
 */
package auth;

import static auth.Ui.await;
import static auth.Ui.click;
import static auth.Ui.find;
import static auth.Ui.image;
import static auth.Ui.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The authorization jobs, from the main window, against a server of the test's own. */
public class AuthClientTest {

    private TestServer server;
    private AuthClientForm form;

    @Before
    public void pointAtServer() throws Exception {
        server = new TestServer();
        prefs.clear();
        // Only the port is stored; the other settings keep their defaults, which point at
        // localhost.
        prefs.putInt("AuthPort", server.port());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Ui.disposeAll();
    }

    /** Opens the main window, types the login and password and presses Connect. */
    private void connect(String login, String password) throws Exception {
        // The field is kept so that awaitConnected and enabled can look up components in the
        // window the last connect opened.
        form = Ui.onEdt(AuthClientForm::new);
        Ui.onEdt(() -> {
            ((JTextField) find(form, "jLogin")).setText(login);
            ((JPasswordField) find(form, "jPassword")).setText(password);
            // The window is shown because Ui.window and the message boxes only match windows that
            // are showing.
            form.setVisible(true);
            return null;
        });
        click(find(form, "jButtonConnect"));
    }

    /** Waits for the status image and the enabled buttons and fields of the state, on or off. */
    private void awaitConnected(boolean on) throws Exception {
        JLabel status = find(form, "jStatusImage");
        // In the connected state only Disconnect is enabled; Connect, Options, login and password
        // are all disabled. When disconnected it is the reverse.
        await(5000, () -> image(status).equals(on ? "status_on.png" : "status_off.png")
                && enabled("jButtonDisconnect") == on && enabled("jButtonConnect") != on
                && enabled("jButtonOptions") != on && enabled("jPassword") != on && enabled("jLogin") != on);
    }

    private boolean enabled(String name) {
        return find(form, name).isEnabled();
    }

    @Test
    public void connectsWithLoginAndAuthorizesAgainEachPeriod() throws Exception {
        connect("user", "secret");
        awaitConnected(true);

        // The first packet carries the login and the version but no encrypted answer, because no
        // challenge has been received yet.
        Map<Integer, byte[]> first = server.next();
        assertArrayEquals("user".getBytes(), first.get(AuthClient.AuthPacket.CLI_LOGIN));
        assertArrayEquals("JAVA-1.0".getBytes(), first.get(AuthClient.AuthPacket.CLI_VERSION));
        assertNull(first.get(AuthClient.AuthPacket.CLI_ENC_RND));
        // The second packet answers the random value sent back with the first.
        assertNotNull(server.next().get(AuthClient.AuthPacket.CLI_ENC_RND));

        // the server asks for 1 s; the client waits its least period, and answers the new challenge
        long start = System.nanoTime();
        server.next();
        // 9500 ms leaves half a second of slack below the 10 s period.
        assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(9500));
        // The status is checked after a pause, because the client only turns it on again after the
        // server's good answer to this third packet.
        Thread.sleep(500);
        assertEquals("status_on.png", image(find(form, "jStatusImage")));
    }

    @Test
    public void connectsWithIpAndPasswordSendingNoLogin() throws Exception {
        prefs.putInt("AuthType", AuthClient.AUTH_IP_PASSWD);
        connect("user", "secret");
        awaitConnected(true);
        // Neither the first packet nor the re-authorization that follows it carries a login in
        // this mode.
        assertFalse(server.next().containsKey(AuthClient.AuthPacket.CLI_LOGIN));
        assertFalse(server.next().containsKey(AuthClient.AuthPacket.CLI_LOGIN));
    }

    @Test
    public void refusalsShowTheErrorAndTheClientStops() throws Exception {
        // The server refuses the encrypted answer with ERR_PASSWORD, and the client shows that
        // text before stopping.
        connect("user", "wrong");
        JOptionPane box = Ui.messageBox();
        assertEquals("Неверный пароль", box.getMessage());
        Ui.onEdt(() -> {
            box.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        awaitConnected(false);

        // no server listening
        server.close();
        click(find(form, "jButtonConnect"));
        // With nothing listening on the port, the exception text itself is what the box shows.
        assertTrue(((String) Ui.messageBox().getMessage()).startsWith("java.net.ConnectException"));
    }

    @Test
    public void eachErrorCodeAndEachConnectionFaultHaveTheirOwnText() throws Exception {
        List<String> shown = new ArrayList<>();
        // Only ERROR-level messages are recorded, so shown holds exactly the texts a user would
        // get as errors.
        AuthClientMessager recorder = new AuthClientMessager() {
            @Override
            public void print(int level, String message) {
                if (level == ERROR) {
                    shown.add(message);
                }
            }
        };
        AuthClientConfig config = new AuthClientConfig();
        config.server = "localhost";
        config.port = server.port();
        config.auth_type = AuthClient.AUTH_LOGIN_PASSWD;
        config.login = "user";
        config.password = "secret";
        // Each code from 1001 to 1008 is sent as the answer to the very first packet; run() is
        // called on this thread, so it returns before the next code is set.
        for (int code = 1001; code <= 1008; code++) {
            server.refuse = code;
            new AuthClient(config, recorder).run(); // the first refusal ends the client
        }
        // 1008 has no text of its own and is reported with its number instead.
        assertEquals(List.of("Неверный пароль", "Ошибка протокола", "Ошибка при авторизации", "IP-адрес занят",
                "Нет действующего платежа", "Аккаунт заблокирован", "Включен режим \"Без авторизации\"",
                "Сервер авторизации вернул код ошибки: 1008"), shown);

        // a server that hangs up without an answer
        shown.clear();
        // A bare socket lets the test choose how the reply arrives; each client is accepted and
        // served here by hand.
        try (ServerSocket mute = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            config.port = mute.getLocalPort();
            AuthClient client = new AuthClient(config, recorder);
            client.start();
            try (Socket s = mute.accept()) {
                // The request is read and the socket closed without a reply.
                s.getInputStream().read(new byte[1024]);
            }
            await(5000, () -> !shown.isEmpty());
            client.interrupt();

            // a refusal that comes in pieces, one of them cut inside the error code
            client = new AuthClient(config, recorder);
            client.start();
            try (Socket s = mute.accept()) {
                s.getInputStream().read(new byte[1024]);
                // The pieces are the magic word 0x4c44, little-endian, then a chunk header of size
                // 3 with type 0xff and the low byte 0xe9. The last piece is the high byte 0x03 and
                // the two-byte terminator, so the client has to join 0x03e9 = 1001 from two reads.
                for (byte[] piece : new byte[][] { { 0x44, 0x4c }, { 3, 0, (byte) 0xff, (byte) 0xe9 }, { 3, 0, 0 } }) {
                    s.getOutputStream().write(piece);
                    Thread.sleep(300);
                }
            }
            await(5000, () -> shown.size() > 1);

            // a server that takes the packet and never answers: the client gives up after its period
            client = new AuthClient(config, recorder);
            client.start();
            try (Socket s = mute.accept()) {
                s.getInputStream().read(new byte[1024]);
                // The wait is longer than the client's 10 s least period, because the read timeout
                // only fires after it.
                await(15000, () -> shown.size() > 2);
            }
            client.interrupt();
        }
        assertEquals(List.of("Сервер авторизации разорвал соединение.", "Неверный пароль",
                "java.net.SocketTimeoutException: Read timed out"), shown);
    }

    @Test
    public void disconnectSendsItAndTurnsTheStatusOff() throws Exception {
        connect("user", "secret");
        awaitConnected(true);
        click(find(form, "jButtonDisconnect"));
        // The first two packets are the connect and the answer to its challenge; the disconnect
        // comes third.
        server.next();
        server.next();
        assertTrue(server.next().containsKey(AuthClient.AuthPacket.CLI_DISCONNECT));
        awaitConnected(false);
    }

    @Test
    public void aServerMessageOpensTheMessageDialog() throws Exception {
        // The server sends this header and text once, with its first good answer.
        server.message = new String[] { "Новости", "Добро пожаловать" };
        connect("user", "secret");
        AuthClientBoxMessager.MessageDialog dialog = Ui.window(AuthClientBoxMessager.MessageDialog.class);
        assertEquals("Новости", dialog.getTitle());
        // The message dialog puts its label first in the content pane.
        JLabel label = (JLabel) dialog.getContentPane().getComponent(0);
        assertTrue(label.getText().contains("Добро пожаловать"));
        assertEquals("message.png", image(label));
    }

    @Test
    public void consoleMessagesCarryTheirLevelsPrefix() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Console output is caught through an auto-flushing stream and restored in finally even if
        // printing fails.
        System.setOut(new PrintStream(printed, true));
        try {
            AuthClientMessager messager = new AuthClientConsoleMessager();
            messager.print_error("a");
            messager.print_warning("b");
            messager.print_info("c");
            messager.print_log("d");
        } finally {
            System.setOut(out);
        }
        // Error, warning and info get a prefix and log does not; %n matches the line separator
        // that println writes.
        assertEquals(String.format("Error: a%nWarning: b%nInfo: c%nd%n"), printed.toString());
    }
}
