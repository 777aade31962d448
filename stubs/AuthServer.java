/*
 * Stand-in for the authorization server, which cannot be had here: a plain sign-in
 * service that lets the client's code run. It is written from AuthClient's side of the
 * protocol alone and is not part of the client.
 *
 * Usage: java [-Dperiod=SECONDS] stubs/AuthServer.java PORT USERS_FILE [MESSAGE_FILE]
 *
 * USERS_FILE: one user a line, a login (or, for IP / password mode, the client's IP
 * address) and its password. MESSAGE_FILE: first line the header, the rest the text, sent
 * once to each user after their first good authorization.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AuthServer {

	static final int MAGIC_WORD = 0x4c44;

	static final int CLI_RND_REQ = 0x01, CLI_ENC_RND = 0x02, CLI_LOGIN = 0x07;
	static final int CLI_PERIOD_REQ = 0x0e, CLI_DISCONNECT = 0x1f;
	static final int SRV_RND = 0x65, SRV_PERIOD = 0x72, SRV_MSG_HEADER = 0x79, SRV_MSG_DATA = 0x7a;
	static final int SRV_ERR_CODE = 0xff;

	static final int ERR_OK = 0, ERR_LOGIN = 1001;

	final Map<String, String> passwords = new HashMap<>();
	final Map<String, byte[]> randoms = new HashMap<>();
	final Set<String> online = new HashSet<>();
	final Set<String> messaged = new HashSet<>();
	final SecureRandom random = new SecureRandom();
	final int period = Integer.getInteger("period", 60);
	String header, text;

	public static void main(String[] args) throws Exception {
		AuthServer server = new AuthServer();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] user = line.trim().split("\\s+", 2);
			if (user.length == 2) {
				server.passwords.put(user[0], user[1]);
			}
		}
		if (args.length > 2) {
			List<String> message = Files.readAllLines(Paths.get(args[2]));
			server.header = message.get(0);
			server.text = String.join("\n", message.subList(1, message.size()));
		}
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Listening on " + listener.getLocalSocketAddress());
			while (true) {
				try (Socket s = listener.accept()) {
					server.answer(s);
				} catch (IOException ex) {
					System.out.println(ex);
				}
			}
		}
	}

	/** Reads one packet, answers it in a single write. */
	void answer(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		if (Short.reverseBytes(in.readShort()) != MAGIC_WORD) {
			throw new IOException("wrong magic word");
		}
		Map<Integer, byte[]> request = new HashMap<>();
		for (int size; (size = Short.reverseBytes(in.readShort()) & 0xffff) != 0;) {
			int type = in.readUnsignedByte();
			byte[] data = new byte[size - 1];
			in.readFully(data);
			request.put(type, data);
		}

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(MAGIC_WORD & 0xff);
		reply.write(MAGIC_WORD >> 8);

		byte[] login = request.get(CLI_LOGIN);
		String user = login != null ? new String(login) : s.getInetAddress().getHostAddress();
		String password = passwords.get(user);

		if (password == null) {
			chunk(reply, SRV_ERR_CODE, le(ERR_LOGIN));
		} else {
			byte[] enc = request.get(CLI_ENC_RND);
			if (enc != null) {
				boolean good = randoms.containsKey(user) && Arrays.equals(enc, encrypt(password, randoms.get(user)));
				chunk(reply, SRV_ERR_CODE, le(good ? ERR_OK : ERR_LOGIN));
				if (good && request.containsKey(CLI_DISCONNECT)) {
					if (online.remove(user)) {
						System.out.println(user + " offline");
					}
				} else if (good) {
					if (online.add(user)) {
						System.out.println(user + " online");
					}
					if (header != null && messaged.add(user)) {
						chunk(reply, SRV_MSG_HEADER, header.getBytes(StandardCharsets.UTF_8));
						chunk(reply, SRV_MSG_DATA, text.getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			if (request.containsKey(CLI_RND_REQ)) {
				byte[] rnd = new byte[16];
				random.nextBytes(rnd);
				randoms.put(user, rnd);
				chunk(reply, SRV_RND, rnd);
			}
			if (request.containsKey(CLI_PERIOD_REQ)) {
				chunk(reply, SRV_PERIOD, le(period));
			}
		}
		reply.write(0);
		reply.write(0);
		s.getOutputStream().write(reply.toByteArray());
	}

	/** The client's answer to a challenge: DES with the first 8 bytes of the password, padded with spaces. */
	static byte[] encrypt(String password, byte[] rnd) {
		byte[] key = "        ".getBytes();
		byte[] pass = password.getBytes();
		System.arraycopy(pass, 0, key, 0, Math.min(pass.length, 8));
		try {
			Cipher des = Cipher.getInstance("DES");
			des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return des.doFinal(rnd);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	static byte[] le(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	static void chunk(ByteArrayOutputStream out, int type, byte[] data) {
		int size = data.length + 1;
		out.write(size & 0xff);
		out.write(size >> 8);
		out.write(type);
		out.write(data, 0, data.length);
	}
}
