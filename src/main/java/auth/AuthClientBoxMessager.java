/*
 * Shows messages as Swing dialogs: print turns a level into a titled option-pane box, and
 * print_message opens a non-modal, always-on-top window with the server message header as title
 * and its data as body.
 */
package auth;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class AuthClientBoxMessager extends AuthClientMessager {

	@Override
	public void print(int level, String message) {

		String title = "";
		int icon = 0;

		// Log-level text returns early, so only error, warning and info messages interrupt the
		// user.
		switch (level) {
			case ERROR:
				title = "Ошибка";
				icon = JOptionPane.ERROR_MESSAGE;
				break;
				
			case WARNING:
				title = "Внимание";
				icon = JOptionPane.WARNING_MESSAGE;
				break;
				
			case INFO:
				title = "Информация";
				icon = JOptionPane.INFORMATION_MESSAGE;
				break;
				
			case LOG:
				return;
		}
		
		JOptionPane.showMessageDialog(null, message, title, icon);
	}
	

	@Override
	public void print_message(AuthClient.Message message) {

		new MessageDialog(
			message.header, 
			message.data, 
			res_map.getImageIcon("jDefault.icon")
		);
		
	}

	@SuppressWarnings("serial")
	public class MessageDialog extends JDialog {

		public MessageDialog(String title, String message, Icon icon) {

			super((JDialog)null, title, true);
			
			JLabel label = new JLabel();
			label.setIcon(icon);
			label.setText("<html><pre>" + message + "</pre></html>");
			getContentPane().add(label);

			
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setAlwaysOnTop(true);
			// Turning modality off before setVisible keeps the constructor from blocking its
			// caller until the window closes.
			setModal(false);
			
			pack();
			
			setSize(500, 150);
			setLocationRelativeTo(null);

			setVisible(true);
		}
	}


	/**
	 * Resolved through the running application when the messager is built, so an AuthClientApp
	 * must already be launched.
	 */
	private ResourceMap res_map = 
		Application.getInstance(AuthClientApp.class).getContext()
		.getResourceMap(AuthClientBoxMessager.class);

}
