package auth;

public class AuthClientConfig {

	public String server; // auth server
	public int port; // auth server port
	public int protocol; // protocol : UDP / TCP 

	public int auth_type; // type of authorization
	public String login; // player login
	public String password; // player password

	public String product_version;
	
}
