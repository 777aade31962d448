/*
 * Writes each message to standard output, prefixed by its level; log messages get no prefix.
 */
package auth;

public class AuthClientConsoleMessager extends AuthClientMessager {

	@Override
	public void print(int level, String message) {

		String prefix = "";

		switch (level) {
			case ERROR:
				prefix = "Error: ";
				break;
				
			case WARNING:
				prefix = "Warning: ";
				break;
				
			case INFO:
				prefix = "Info: ";
				break;
				
			case LOG:
				break;
		}
		
		System.out.println(prefix + message);		
	}

}
