package auth;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AuthClient extends Thread {

	/**
	 * Constructor
	 *
	 * @param config
	 *            -- configuration data
	 * @param messager
	 *            -- object to show messages
	 */
	AuthClient(AuthClientConfig config, AuthClientMessager messager) {

		/* copy configuration data */
		this.config = config;

		/* make password */
		byte[] pass = config.password.getBytes();
		System.arraycopy(pass, 0, this.password, 0, (pass.length > DESKeySpec.DES_KEY_LEN) ? DESKeySpec.DES_KEY_LEN : pass.length);

		/* set messager */
		this.messager = messager;		
	}	

	/* client name sent with the version */
	public static final String CLIENT_NAME = "JAVA";

	/* error codes from the server */
	public static final short ERR_OK = 0;
	public static final short ERR_LOGIN = 1001; // Invalid login
	public static final short ERR_PASSWORD = 1001; // Invalid password
	public static final short ERR_FORMAT = 1002; // Protocol error
	public static final short ERR_INTERNAL = 1003; // Internal server error
	public static final short ERR_IP_IN_USE = 1004; // IP-address already in use
	public static final short ERR_PAYMENT = 1005; // No valid payment
	public static final short ERR_BLOCKED = 1006; // Account blocked
	public static final short ERR_CONST_ON = 1007; // "No authorization" mode is on

	/* connection state */
	public static final int STATE_STARTUP = -1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;

	/* type of authorization */
	public static final int AUTH_IP_PASSWD = 1;
	public static final int AUTH_LOGIN_PASSWD = 2;

	/* protocol type */
	public static final int AUTH_PROTOCOL_UDP = 17;
	public static final int AUTH_PROTOCOL_TCP = 6;

	/**
	 * Authorization messages to show
	 *
	 * Server message stored in this structure.
	 */
	public class Message {
		public String header = "";
		public String data = "";
		public String params = "";

		public Boolean ready = false;
	};

	/**
	 * Authorization protocol packet
	 */
	public class AuthPacket {

		/* 'Magic word' in header of the packet */
		public static final short MAGIC_WORD = 0x4c44;

		/* Client messages */
		public static final int CLI_RND_REQ = 0x01;
		public static final int CLI_ENC_RND = 0x02;
		public static final int CLI_LOGIN = 0x07;
		public static final int CLI_VERSION = 0x0d;
		public static final int CLI_PERIOD_REQ = 0x0e;
		public static final int CLI_DISCONNECT = 0x1f;

		/* Server messages */
		public static final int SRV_RND = 0x65;
		public static final int SRV_PERIOD = 0x72;
		public static final int SRV_MSG_HEADER = 0x79;
		public static final int SRV_MSG_DATA = 0x7a;
		public static final int SRV_MSG_PARAMS = 0x7b;
		public static final int SRV_ERR_CODE = 0xff;

		/** error class */
		@SuppressWarnings("serial")
		class ErrWrongPacket extends Exception {
			public ErrWrongPacket(String err) {
				super(err);
			}
		};

		/** connection error */
		@SuppressWarnings("serial")
		class ErrConnection extends Exception {
			public ErrConnection(String err) {
				super(err);
			}
		};

		/** Chunk of the packet contains type and some data */
		public class Chunk {
			
			public byte type;
			public byte[] data;

			public Chunk() {
			};

			public Chunk(int type) {
				this.type = (byte)type;
			}

			public Chunk(int type, byte[] data) {
				this.type = (byte)type;
				this.data = data;
			}
		};

		/** swap bytes for short type */
		public short swap(short v) {
			int b1 = v & 0xff;
			int b2 = (v >> 8) & 0xff;

			return (short)(b1 << 8 | b2 << 0);
		}

		/** Read packet from server */
		public void read(java.io.InputStream is) throws ErrWrongPacket, ErrConnection {

			/* clear packet before reading */
			this.chunks.clear();

			DataInputStream dis = new DataInputStream(is);

			try {

				/* check magic word in packet */
				short magic_word = swap(dis.readShort());

				if (magic_word != MAGIC_WORD) {
					throw new ErrWrongPacket("Wrong 'magic word' in auth packet.");
				}

				/* read all chunks up to the end of the packet */
				while (true) {

					short size = swap(dis.readShort());

					if (size == 0) {
						return; // end of the packet
					}

					Chunk chunk = new Chunk();
					chunk.type = dis.readByte();
					size--;

					if (size > 0) {
						chunk.data = new byte[size];
						dis.readFully(chunk.data);

						this.chunks.add(chunk);
					}
				}

			} catch (EOFException ex) {
				throw new ErrConnection("Сервер авторизации разорвал соединение.");
			} catch (IOException ex) {
				throw new ErrConnection(ex.toString());
			}
		}

		/* Write packet to server */
		public void write(java.io.OutputStream os) throws ErrConnection {

			BufferedOutputStream stream = new BufferedOutputStream(os);
			DataOutputStream dos = new DataOutputStream(stream);

			try {

				/* write 'magic word' chunk */
				dos.writeShort(swap(MAGIC_WORD));

				for (int i = 0; i < this.chunks.size(); i++) {

					Chunk chunk = this.chunks.get(i);

					short size = 1;

					if (chunk.data != null) {
						size += chunk.data.length;
					}

					dos.writeShort(swap(size));
					dos.writeByte(chunk.type);

					if (chunk.data != null) {
						dos.write(chunk.data);
					}
				}

				/* write end of packet */
				dos.writeShort(0);
				dos.flush();
			} catch (EOFException ex) {
				throw new ErrConnection("Сервер авторизации разорвал соединение.");
			} catch (IOException ex) {
				throw new ErrConnection(ex.toString());
			}
		}

		public Vector<Chunk> chunks = new Vector<Chunk>();
	};

	@Override
	public void run() {

		boolean first_packet = true;

		short min_auth_period = 10;
		short auth_period = min_auth_period;

		main_loop:
		while (true) {
			try {

				/* create auth packet */
				AuthPacket ap = new AuthPacket();

				/* create socket; the reply is awaited no longer than the period */
				Socket s = new Socket(this.config.server, this.config.port);
				s.setSoTimeout(auth_period * 1000);

				/* send login */
				if (this.config.auth_type == AUTH_LOGIN_PASSWD) {
					ap.chunks.add(ap.new Chunk(AuthPacket.CLI_LOGIN, this.config.login.getBytes()));
				}

				/* check crypto key */
				if (this.rnd_msg != null) {

					/* create key */
					DESKeySpec key_spec = new DESKeySpec(this.password);
					SecretKeyFactory key_factory = SecretKeyFactory.getInstance("DES");
					SecretKey key = key_factory.generateSecret(key_spec);

					Cipher encrypter = Cipher.getInstance("DES");
					Cipher decrypter = Cipher.getInstance("DES");

					encrypter.init(Cipher.ENCRYPT_MODE, key);
					decrypter.init(Cipher.DECRYPT_MODE, key);

					/* encrypt message */
					byte[] enc = encrypter.doFinal(this.rnd_msg);

					ap.chunks.add(ap.new Chunk(AuthPacket.CLI_ENC_RND, enc));
				}

				/* add client version */
				String version = CLIENT_NAME + "-" + this.config.product_version;
				ap.chunks.add(ap.new Chunk(AuthPacket.CLI_VERSION, version.getBytes()));

				/* send random message request */
				ap.chunks.add(ap.new Chunk(AuthPacket.CLI_RND_REQ));

				/* send auth period request */
				ap.chunks.add(ap.new Chunk(AuthPacket.CLI_PERIOD_REQ));

				boolean got_error = false;

				/* disconnect request */
				synchronized (this) {
					if (this.force_disconnect) {
						ap.chunks.add(ap.new Chunk(AuthPacket.CLI_DISCONNECT));
					}
				}

				/* send auth packet */
				try {
					ap.write(s.getOutputStream());
					ap.read(s.getInputStream());
				} catch (Exception ex) {
					got_error = true;
					first_packet = false;
					messager.print_error(ex.getMessage());
				} finally {
					s.close();
				}

				/* process auth packet */
				if (!got_error) {
					for (int i = 0; i < ap.chunks.size(); i++) {
						AuthPacket.Chunk chunk = ap.chunks.get(i);

						switch (chunk.type & 0xff) {
						case AuthPacket.SRV_PERIOD:
							auth_period = (short)(chunk.data[1] << 8 | chunk.data[0] & 0xff);

							if (auth_period < min_auth_period)
								auth_period = min_auth_period;

							break;

						case AuthPacket.SRV_RND:
							this.rnd_msg = chunk.data;
							break;

						case AuthPacket.SRV_ERR_CODE:
							short err_code = 0;

							for (int j = 0; j < chunk.data.length; j++) {
								err_code <<= 8;
								err_code ^= chunk.data[1 - j] & 0xff; // !!! BE --> LE
							}

							/* there is an error */
							if (err_code != ERR_OK) {

								if (this.state == STATE_CONNECTED) {
									messager.print_log("Offline :(");
								}

								String err_msg = "Сервер авторизации вернул код ошибки: " + err_code;

								switch (err_code) {
								case ERR_LOGIN:
									err_msg = "Неверный пароль";
									break;
								case ERR_FORMAT:
									err_msg = "Ошибка протокола";
									break;
								case ERR_INTERNAL:
									err_msg = "Ошибка при авторизации";
									break;
								case ERR_IP_IN_USE:
									err_msg = "IP-адрес занят";
									break;
								case ERR_PAYMENT:
									err_msg = "Нет действующего платежа";
									break;
								case ERR_BLOCKED:
									err_msg = "Аккаунт заблокирован";
									break;
								case ERR_CONST_ON:
									err_msg = "Включен режим \"Без авторизации\"";
									break;
								}

								/* error in first packet */
								if (this.state == STATE_STARTUP) {
									messager.print_error(err_msg);
									break main_loop;
								}

								this.state = STATE_DISCONNECTED;
								break;
							}

							if (!first_packet) {
								synchronized (this) {

									/* disconnect on exit from app ? */
									if (this.force_disconnect) {
										this.state = STATE_DISCONNECTED;
										break;
									}

									if (this.state != STATE_CONNECTED) {

										messager.print_log("Online :)");
										this.state = STATE_CONNECTED;
									}
								}
							}
							break;

						case AuthPacket.SRV_MSG_HEADER:
							this.message.header = new String(chunk.data, "UTF8");
							this.message.ready = true;
							break;

						case AuthPacket.SRV_MSG_DATA:
							this.message.data = new String(chunk.data, "UTF8");
							this.message.ready = true;
							break;

						case AuthPacket.SRV_MSG_PARAMS:
							this.message.params = new String(chunk.data, "UTF8");
							this.message.ready = true;
							break;
						}
					}
				}

			} catch (Exception ex) {

				/* error in first packet */
				if (this.state == STATE_STARTUP) {
					messager.print_error(ex.toString());
				}

				this.state = STATE_DISCONNECTED;
			}

			/* wait some time before second packet */
			if (!first_packet) {

				synchronized (this) {

					/* stop loop on exit from app */
					if (this.force_disconnect && this.state == STATE_DISCONNECTED) {
						break;
					}

					try {
						wait(auth_period * 1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}

			first_packet = false;
		}

		messager.print_log("The end.");

		this.state = STATE_DISCONNECTED;
	}

	public synchronized int getAuthState() {
		return this.state;
	}

	public synchronized void forceDisconnect() {
		this.force_disconnect = true;
		notify();
	}

	public synchronized Message getMessage() {
		return this.message;
	}

	private Boolean force_disconnect = false;

	/* configuration data */
	private AuthClientConfig config;
	private AuthClientMessager messager;

	/* random message from server and DES key made from password */
	private byte[] rnd_msg;
	private byte[] password = { 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20 };

	/* authorization state */
	private int state = STATE_STARTUP;

	/* message from server */
	private Message message = new Message();
}
