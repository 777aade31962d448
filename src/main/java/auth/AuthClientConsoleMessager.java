package auth;

public class AuthClientConsoleMessager extends AuthClientMessager {

	@Override
	public void print(int level, String message) {

		String prefix = "";

		switch (level) {
			case 1: // error
				prefix = "Error: ";
				break;
				
			case 2: // warning
				prefix = "Warning: ";
				break;
				
			case 3: // info
				prefix = "Info: ";
				break;
				
			case 4: // log
				break;
		}
		
		System.out.println(prefix + message);		
	}

}
