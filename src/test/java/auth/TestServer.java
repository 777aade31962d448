/*
 * Plays the authorization server for the tests on a loopback port of its own choosing, one packet
 * per connection, on a daemon thread. Each packet is parsed into a map from chunk type to data and
 * queued for the test before it is answered. The test steers the answer through the refuse and
 * message fields. A random challenge is kept between connections, so each encrypted answer is
 * checked against the challenge sent in the previous reply.
 */
package auth;

import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Answers the client on this machine as the authorization server does, one packet a
 * connection, for any user whose password is "secret".
 */
class TestServer extends Thread implements AutoCloseable {

    /**
     * Port 0 lets the system pick a free port, which port() reports.
     */
    final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /** The packets received: chunk type to data, data-less chunks included. */
    final BlockingQueue<Map<Integer, byte[]>> requests = new LinkedBlockingQueue<>();
    /** When set, the error code that answers every packet. */
    volatile Integer refuse;
    /** When set, the header and text sent with the next good answer. */
    volatile String[] message;

    /**
     * Written and read only on the server thread; it holds the last challenge sent, which the next
     * CLI_ENC_RND must encrypt.
     */
    private byte[] rnd;

    TestServer() throws IOException {
        // As a daemon, a server left running cannot keep the test JVM from exiting.
        setDaemon(true);
        start();
    }

    /** The next packet received, waiting up to 15 s for it. */
    Map<Integer, byte[]> next() throws InterruptedException {
        Map<Integer, byte[]> request = requests.poll(15, TimeUnit.SECONDS);
        // A missing packet fails the test here instead of showing up later as a
        // NullPointerException.
        assertNotNull("no packet came", request);
        return request;
    }

    int port() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        // After close(), accept throws, the catch swallows it and the loop ends because the socket
        // is closed.
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The two-byte magic word is skipped without being checked.
                in.readShort();
                Map<Integer, byte[]> request = new HashMap<>();
                // Sizes are little-endian and count the type byte, so a chunk with 4 data bytes
                // has size 5; a size of 0 ends the packet.
                for (int size; (size = Short.reverseBytes(in.readShort())) != 0;) {
                    int type = in.readUnsignedByte();
                    byte[] data = new byte[size - 1];
                    in.readFully(data);
                    request.put(type, data);
                }
                // The packet is queued before the reply is written, so the test sees it even if
                // writing the reply fails.
                requests.add(request);
                answer(request).write(s.getOutputStream());
            } catch (Exception ex) {
                // closed
            }
        }
    }

    private AuthClient.AuthPacket answer(Map<Integer, byte[]> request) throws Exception {
        AuthClientConfig config = new AuthClientConfig();
        config.password = "";
        // AuthPacket is an inner class, so an AuthClient is built only to create it.
        AuthClient.AuthPacket reply = new AuthClient(config, null).new AuthPacket();
        if (refuse != null) {
            // When refuse is set, the reply carries nothing but the error code.
            reply.chunks.add(reply.new Chunk(AuthClient.AuthPacket.SRV_ERR_CODE, le(refuse)));
            return reply;
        }
        byte[] enc = request.get(AuthClient.AuthPacket.CLI_ENC_RND);
        if (enc != null) {
            Cipher des = Cipher.getInstance("DES");
            // The DES key is the password padded with spaces to the 8 bytes DESKeySpec needs.
            des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("secret  ".getBytes())));
            boolean good = Arrays.equals(enc, des.doFinal(rnd));
            reply.chunks.add(reply.new Chunk(AuthClient.AuthPacket.SRV_ERR_CODE, le(good ? 0 : AuthClient.ERR_PASSWORD)));
            // message is read once into m, so the test and the use see the same array; clearing it
            // afterwards means only one good answer carries the message.
            String[] m = message;
            if (good && m != null) {
                message = null;
                reply.chunks.add(reply.new Chunk(AuthClient.AuthPacket.SRV_MSG_HEADER, m[0].getBytes("UTF-8")));
                reply.chunks.add(reply.new Chunk(AuthClient.AuthPacket.SRV_MSG_DATA, m[1].getBytes("UTF-8")));
            }
        }
        // Every reply carries a new 8-byte challenge, including the first one, which has nothing
        // to check.
        rnd = new byte[8];
        new SecureRandom().nextBytes(rnd);
        reply.chunks.add(reply.new Chunk(AuthClient.AuthPacket.SRV_RND, rnd));
        // below the client's least period of 10 s
        reply.chunks.add(reply.new Chunk(AuthClient.AuthPacket.SRV_PERIOD, le(1)));
        return reply;
    }

    private static byte[] le(int value) {
        // Two bytes, low byte first: 1001 becomes {0xe9, 0x03}.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
