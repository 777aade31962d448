/*
 * A settings dialog for an authentication client. It loads the server address, port,
 * authentication type, protocol, personal-office link and connect-on-start flag from the user's
 * Java Preferences node "AuthClient", falling back to the AuthClientConfig resource map, and shows
 * them on a two-tab Swing form. The constructor first builds every component through
 * initComponents, then overwrites their resource-supplied text with the loaded values. Pressing OK
 * writes the edited values back under the same preference keys and disposes the dialog, while
 * Cancel or closing the window disposes it without writing. The constructor and the OK handler
 * share the prefs field, so the key names and the combo index mappings used in the two places must
 * stay in step.
 */
package auth;

import static javax.swing.GroupLayout.DEFAULT_SIZE;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class AuthClientOptions extends JDialog 
{
	/**
	 * Per-user preference node; every read below passes a default, which is returned when the key
	 * has never been stored.
	 */
	private Preferences prefs = Preferences.userRoot().node("AuthClient");
	/**
	 * Fallback values come from the resource map of AuthClientConfig, not of this dialog, so they
	 * are separate from the label texts loaded in initComponents.
	 */
	private ResourceMap default_config = Application.getInstance(AuthClientApp.class).getContext().getResourceMap(AuthClientConfig.class);

	/**
	 * initComponents must run first because it creates every field used here, and its resource-map
	 * texts are then replaced by the stored or default values.
	 */
	public AuthClientOptions()
	{
		initComponents();
		// Replaces the placeholder text set from the resource map with the running JVM's version.
		jJavaVersion.setText("Java: "+System.getProperty("java.version"));
		jAuthServer.setText(prefs.get("AuthServer", default_config.getString("AuthServer")));
		// The port is kept as an int preference and shown as its decimal text, for example 8080
		// becomes "8080".
		jAuthPort.setText(Integer.toString(prefs.getInt("AuthPort", default_config.getInteger("AuthPort"))));
		// Stored auth type 1 (IP / password) and 2 (login / password) map to combo indices 0 and 1
		switch(prefs.getInt("AuthType", default_config.getInteger("AuthType")))
		{
		// A stored value that matches neither constant runs no case, so the combo keeps its first
		// item, which DefaultComboBoxModel selects when it is built from an array.
		case AuthClient.AUTH_IP_PASSWD:
			jAuthType.setSelectedIndex(0);
			break;
		case AuthClient.AUTH_LOGIN_PASSWD:
			jAuthType.setSelectedIndex(1);
			break;
		}
		// Stored protocol uses IP protocol numbers: 6 = TCP, 17 = UDP
		switch(prefs.getInt("AuthProtocol", default_config.getInteger("AuthProtocol")))
		{
		// As with the auth type, an unmatched stored value leaves index 0, the first item,
		// selected.
		case AuthClient.AUTH_PROTOCOL_TCP:
			jAuthProtocol.setSelectedIndex(0);
			break;
		case AuthClient.AUTH_PROTOCOL_UDP:
			jAuthProtocol.setSelectedIndex(1);
			break;
		}
		// The personal-office link falls back to the config resource, but ConnectOnStart below
		// falls back to a fixed false.
		jPOLink.setText(prefs.get("PersonalOfficeLink", default_config.getString("PersonalOfficeLink")));
		jConnectOnStart.setSelected(prefs.getBoolean("ConnectOnStart", false));
		// Any nonzero DisableAuthEdit locks every input, yet OK still works and writes the loaded
		// values back unchanged. jAuthProtocol and jConnectOnStart are already disabled by
		// initComponents and are not re-enabled here, so their loaded values are what OK stores.
		if (default_config.getInteger("DisableAuthEdit")!=0) {
			jAuthServer.setEnabled(false);
			jAuthPort.setEnabled(false);
			jAuthProtocol.setEnabled(false);
			jAuthType.setEnabled(false);
			jPOLink.setEnabled(false);
			jConnectOnStart.setEnabled(false); 
			};
	}
	
    /**
     * Creates, labels and lays out every component; it touches no preferences, and all visible
     * text comes from the AuthClientOptions resource map.
     */
    private void initComponents() {

        jTabbedPane = new JTabbedPane();
        jPanelCommon = new JPanel();
        jLabel1 = new JLabel();
        jAuthServer = new JTextField();
        jLabel2 = new JLabel();
        jAuthType = new JComboBox<String>();
        jLabel3 = new JLabel();
        jAuthProtocol = new JComboBox<String>();
        jConnectOnStart = new JCheckBox();
        jAuthPort = new JTextField();
        jPOLink = new JTextField();
        jLabel8 = new JLabel();
        jPanelAbout = new JPanel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jJavaVersion = new JLabel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window only disposes it, so it behaves like Cancel and writes nothing.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setLocationByPlatform(true);
        // The dialog is excluded from application-modal blocking, so it stays usable while another
        // modal dialog of the application is open.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setName("Form"); // NOI18N
        setResizable(false);

        jTabbedPane.setName("jTabbedPane"); // NOI18N

        jPanelCommon.setName("jPanelCommon"); // NOI18N

        // This map belongs to the dialog class and supplies its texts and icon. Fallback setting
        // values come from default_config instead.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(auth.AuthClientApp.class).getContext().getResourceMap(AuthClientOptions.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setVerticalAlignment(SwingConstants.BOTTOM);
        jLabel1.setFocusable(false);
        jLabel1.setHorizontalTextPosition(SwingConstants.LEFT);
        jLabel1.setName("jLabel1"); // NOI18N
        jLabel1.setPreferredSize(new java.awt.Dimension(281, 45));
        jLabel1.setRequestFocusEnabled(false);
        jLabel1.setVerticalTextPosition(SwingConstants.TOP);

        jAuthServer.setText(resourceMap.getString("jAuthServer.text")); // NOI18N
        jAuthServer.setName("jAuthServer"); // NOI18N
        // Enter in the server field is routed to jAuthServerActionPerformed, which has an empty
        // body.
        jAuthServer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAuthServerActionPerformed(evt);
            }
        });

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        // Item order is part of the stored mapping: index 0 pairs with AUTH_IP_PASSWD and index 1
        // with AUTH_LOGIN_PASSWD, both in the constructor and in the OK handler.
        jAuthType.setModel(new DefaultComboBoxModel<String>(new String[] { "IP-адрес / Пароль", "Логин / Пароль" }));
        jAuthType.setName("jAuthType"); // NOI18N

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        // Index 0 pairs with AUTH_PROTOCOL_TCP and index 1 with AUTH_PROTOCOL_UDP in both
        // switches.
        jAuthProtocol.setModel(new DefaultComboBoxModel<String>(new String[] { "TCP", "UDP" }));
        // Disabled here, before any stored value is known, and the constructor can only disable it
        // further.
        jAuthProtocol.setEnabled(false);
        jAuthProtocol.setName("jAuthProtocol"); // NOI18N

        jConnectOnStart.setText(resourceMap.getString("jConnectOnStart.text")); // NOI18N
        jConnectOnStart.setEnabled(false);
        jConnectOnStart.setName("jConnectOnStart"); // NOI18N

        jAuthPort.setText(resourceMap.getString("jAuthPort.text")); // NOI18N
        jAuthPort.setName("jAuthPort"); // NOI18N

        jPOLink.setText(resourceMap.getString("jPOLink.text")); // NOI18N
        jPOLink.setName("jPOLink"); // NOI18N

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        // The common tab is one left-aligned column whose wide fields prefer 307 pixels and may
        // stretch. The port (68) and protocol (75) fields share one fixed-width row.
        GroupLayout jPanelCommonLayout = new GroupLayout(jPanelCommon);
        jPanelCommon.setLayout(jPanelCommonLayout);
        jPanelCommonLayout.setHorizontalGroup(
            jPanelCommonLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelCommonLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelCommonLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jAuthServer, DEFAULT_SIZE, 307, Short.MAX_VALUE)
                        .addComponent(jLabel1, Alignment.TRAILING, DEFAULT_SIZE, 307, Short.MAX_VALUE)
                        .addComponent(jLabel3, DEFAULT_SIZE, 307, Short.MAX_VALUE)
                        .addGroup(jPanelCommonLayout.createSequentialGroup()
                            .addComponent(jAuthPort, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jAuthProtocol, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                        .addComponent(jAuthType, 0, 307, Short.MAX_VALUE)
                        .addComponent(jLabel2, DEFAULT_SIZE, 307, Short.MAX_VALUE)
                        .addComponent(jLabel8)
                        .addComponent(jPOLink, DEFAULT_SIZE, 307, Short.MAX_VALUE)
                        .addComponent(jConnectOnStart))
                    .addContainerGap())
        );
        // Top to bottom: server label and field, port label, port and protocol on a shared
        // baseline, type label and combo, link label and field, an 18-pixel gap, the checkbox,
        // then a bottom gap of at least 99 that absorbs extra height.
        jPanelCommonLayout.setVerticalGroup(
            jPanelCommonLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelCommonLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jAuthServer, GroupLayout.PREFERRED_SIZE, DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jLabel3)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanelCommonLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jAuthProtocol, GroupLayout.PREFERRED_SIZE, DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jAuthPort, GroupLayout.PREFERRED_SIZE, DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jLabel2)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jAuthType, GroupLayout.PREFERRED_SIZE, DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jLabel8)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPOLink, GroupLayout.PREFERRED_SIZE, DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(jConnectOnStart)
                    .addContainerGap(99, Short.MAX_VALUE))
        );

        jTabbedPane.addTab(resourceMap.getString("jPanelCommon.TabConstraints.tabTitle"), jPanelCommon); // NOI18N

        jPanelAbout.setName("jPanelAbout"); // NOI18N

        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setIcon(resourceMap.getIcon("jLabel4.icon")); // NOI18N
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        jJavaVersion.setText(resourceMap.getString("jJavaVersion.text")); // NOI18N
        jJavaVersion.setName("jJavaVersion"); // NOI18N

        // The about tab stacks three text labels, with the icon label below them placed 92 pixels
        // lower and held off-centre by a growable 135 gap on the left and a fixed 129 gap on the
        // right.
        GroupLayout jPanelAboutLayout = new GroupLayout(jPanelAbout);
        jPanelAbout.setLayout(jPanelAboutLayout);
        jPanelAboutLayout.setHorizontalGroup(
            jPanelAboutLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelAboutLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelAboutLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabel6)
                        .addComponent(jLabel5)
                        .addComponent(jLabel7)
                        .addComponent(jJavaVersion))
                    .addContainerGap(DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(Alignment.TRAILING, jPanelAboutLayout.createSequentialGroup()
                    .addContainerGap(135, Short.MAX_VALUE)
                    .addComponent(jLabel4)
                    .addGap(129, 129, 129))
        );
        jPanelAboutLayout.setVerticalGroup(
            jPanelAboutLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelAboutLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel5)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabel7)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jJavaVersion)
                    .addGap(92, 92, 92)
                    .addComponent(jLabel4)
                    .addPreferredGap(ComponentPlacement.RELATED, 124, Short.MAX_VALUE)
                    .addComponent(jLabel6)
                    .addContainerGap())
        );

        jTabbedPane.addTab(resourceMap.getString("jPanelAbout.TabConstraints.tabTitle"), jPanelAbout); // NOI18N

        jButtonOK.setText(resourceMap.getString("jButtonOK.text")); // NOI18N
        jButtonOK.setName("jButtonOK"); // NOI18N
        // OK and Cancel react to a mouse press, not to the button's action event, so they run as
        // soon as the button is pressed with the mouse and are not run by keyboard activation.
        jButtonOK.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jButtonOKMousePressed(evt);
            }
        });

        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        jButtonCancel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jButtonCancelMousePressed(evt);
            }
        });

        // Tabs fill the top of the content pane, with OK and Cancel right-aligned beneath them,
        // each 82 pixels wide.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jTabbedPane, Alignment.TRAILING, DEFAULT_SIZE, 332, Short.MAX_VALUE)
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jTabbedPane)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonCancel)
                        .addComponent(jButtonOK))
                    .addContainerGap())
        );

        getAccessibleContext().setAccessibleParent(this);

        // pack sizes the dialog to the layouts' preferred sizes, and since setResizable(false) was
        // applied, that size stays fixed.
        pack();
    }

    /**
     * Receives Enter from the server field and does nothing, so values are saved only through OK.
     */
    private void jAuthServerActionPerformed(ActionEvent evt) {
    }

    /**
     * Disposes without touching prefs, so edits made in the dialog are lost.
     */
    private void jButtonCancelMousePressed(MouseEvent evt) {
		this.dispose();
    }

    /**
     * The port is read before any key is written, so an empty or non-numeric port changes
     * nothing: it is reported and the dialog stays open.
     */
    private void jButtonOKMousePressed(MouseEvent evt) {
			// Integer.valueOf accepts optional-sign decimal text only: "8080" gives 8080 and "-1"
			// gives -1, while "", " 8080" (no trimming) and "80a" all throw.
			int port;
			try {
				port = Integer.valueOf(jAuthPort.getText());
			} catch (NumberFormatException ex) {
				new AuthClientBoxMessager().print_error("Неверный номер порта");
				return;
			}
			// The server text is stored as typed, even when empty.
			prefs.put("AuthServer", jAuthServer.getText());
			// No range check is made, so for example 70000 is stored as is.
			prefs.putInt("AuthPort", port);
			// Reverse of the constructor mapping. An index other than 0 or 1 runs no case and
			// keeps the previously stored type.
			switch(jAuthType.getSelectedIndex())
			{
			case 0:
				prefs.putInt("AuthType", AuthClient.AUTH_IP_PASSWD);
				break;
			case 1:
				prefs.putInt("AuthType", AuthClient.AUTH_LOGIN_PASSWD);
				break;
			}
			// Same index mapping as the constructor. The combo stays disabled, so this stores the
			// value that was loaded.
			switch(jAuthProtocol.getSelectedIndex())
			{
			case 0:
				prefs.putInt("AuthProtocol", AuthClient.AUTH_PROTOCOL_TCP);
				break;
			case 1:
				prefs.putInt("AuthProtocol", AuthClient.AUTH_PROTOCOL_UDP);
				break;
			}
			prefs.put("PersonalOfficeLink", jPOLink.getText());
			// Stores the checkbox state, which cannot be changed in the dialog because
			// initComponents disables the box.
			prefs.putBoolean("ConnectOnStart", jConnectOnStart.isSelected());
		// Disposes only after every put has run. An invalid port returns earlier and skips this,
		// leaving the dialog open.
		this.dispose();
    }

    /**
     * Starts the dialog on its own. invokeLater creates and shows it on the event dispatch thread,
     * and the field initializers still need the AuthClientApp application instance for their
     * resource maps.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new AuthClientOptions().setVisible(true);
            }
        });
    }

    /**
     * Each component field is assigned only in initComponents, so none can be used before the
     * constructor has called it.
     */
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanelAbout;
    private JPanel jPanelCommon;
    private JTabbedPane jTabbedPane;
    private JComboBox<String> jAuthProtocol;
    private JComboBox<String> jAuthType;
    private JTextField jAuthServer;
    private JTextField jAuthPort;
    private JTextField jPOLink;
    private JCheckBox jConnectOnStart;
    private JLabel jJavaVersion;
}
