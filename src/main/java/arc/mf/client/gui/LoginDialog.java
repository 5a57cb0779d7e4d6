/*
 * Collects the server, transport, port, proxy, domain, user and password in a modal dialog, then
 * hands them to callers as ConnectionDetails, ProxyDetails and AuthenticationDetails. The
 * constructor builds the panels and then calls loadSettings, which fills the fields from saved
 * properties and sets the proxy fields' enabled state. OK, Cancel and window closing all go
 * through setAction, which records the choice in _action and disposes the dialog, so the blocking
 * setVisible(true) returns. The caller then checks cancelled(), reads the detail getters, and may
 * call saveSettings to store the fields or displayFailure to report a failed logon for the next
 * show.
 */
package arc.mf.client.gui;

import arc.exception.FailureInfo;
import arc.mf.client.AuthenticationDetails;
import arc.mf.client.ConnectionDetails;
import arc.mf.client.ConnectionSpec;
import arc.mf.client.ProxyDetails;
import arc.mf.client.TransportType;
import arc.mf.client.gui.util.PopupManager;
import arc.mf.client.gui.util.SpringUtilities;
import arc.xml.XmlDoc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Modal login form: the server, its transport and port, an optional proxy, the domain, user and
 * password, and whether to compress XML. Everything but the passwords is kept between runs in the
 * "login" element of LocalProperties. setVisible(true) returns once the user presses OK or Cancel
 * (closing the window counts as Cancel).
 */
public class LoginDialog extends JDialog {

    public enum Action {
        OK, CANCEL
    }

    /**
     * Made lazily by defaultDialog and never replaced afterwards.
     */
    private static LoginDialog _default = null;

    private JFrame _owner;
    private String _app;

    private JTextField _server;
    private JComboBox<TransportType> _transport;
    private JTextField _port;
    private JTextField _domain;
    private JTextField _user;
    private JPasswordField _password;

    private JCheckBox _useProxy;
    private JTextField _proxyServer;
    private JTextField _proxyPort;
    private JTextField _proxyUser;
    private JPasswordField _proxyPassword;

    private JCheckBox _compress;
    private JCheckBox _logging;

    private JTextArea _error;
    private JButton _okButton;

    /**
     * Null from each show until a button or window close sets it, so cancelled() is false for a
     * dialog hidden any other way.
     */
    private Action _action = null;

    /**
     * The application is sent with the logon. The first login dialog also registers the default
     * PasswordChangeDialog, with the same owner and icon, when there is none yet.
     */
    public LoginDialog(JFrame owner, String title, Icon splashIcon, String application) throws Throwable {

        super(owner, true);

        _owner = owner;
        _app = application;

        setTitle(title);
        setResizable(false);
        // Closing is left to the window listener so that it is recorded as CANCEL through
        // setAction, like the Cancel button.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        getContentPane().add(createContent(splashIcon));

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                setAction(Action.CANCEL);
            }
        });

        // Must run after createContent, because it writes into the field objects that
        // createContent creates.
        loadSettings();
        // Sized after loading so the saved values are in the fields when the preferred size is
        // computed.
        pack();

        if (PasswordChangeDialog.defaultDialog() == null) {
            PasswordChangeDialog.setDefaultDialog(new PasswordChangeDialog(owner, "Change Password", splashIcon,
                    "<html>The password has expired.<br/>Choose a new password.</html>"));
        }
    }

    /**
     * Process-wide shared instance, the one Session.connect() shows. A plain one (no owner, no
     * icon, no application) is made on first use.
     */
    public static LoginDialog defaultDialog() throws Throwable {
        if (_default == null) {
            _default = new LoginDialog(null, "Login", null, null);
        }
        return _default;
    }

    /**
     * Stacks the sections top to bottom, with the optional icon first, and puts the buttons below
     * them.
     */
    private JComponent createContent(Icon icon) {
        JPanel p = new JPanel(new BorderLayout());
        JPanel pp = new JPanel();
        pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));
        pp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        if (icon != null) {
            pp.add(new JLabel(icon));
        }
        pp.add(createServerFields());
        pp.add(createUserFields());
        pp.add(createProxyFields());
        pp.add(createOptions());
        pp.add(createErrorInfo());
        p.add(pp, BorderLayout.CENTER);
        p.add(createButtons(), BorderLayout.SOUTH);
        return p;
    }

    private JComponent createServerFields() {
        JPanel p = grid("Server");
        _server = field(p, "Host", new JTextField(16), "server");
        _transport = field(p, "Transport", new JComboBox<TransportType>(TransportType.values()), "transport");
        _port = field(p, "Port", new JTextField(6), "port");
        // Each field call adds two children, a label and its component, so three fields make the
        // 3-row, 2-column grid; this must be called after all of them are added.
        SpringUtilities.makeCompactGrid(p, 3, 2, 4, 4, 8, 4);
        return p;
    }

    private JComponent createUserFields() {
        JPanel p = grid("User");
        _domain = field(p, "Domain", new JTextField(16), "domain");
        _user = field(p, "User", new JTextField(16), "user");
        _password = field(p, "Password", new JPasswordField(16), "password");
        SpringUtilities.makeCompactGrid(p, 3, 2, 4, 4, 8, 4);
        return p;
    }

    private JComponent createProxyFields() {
        JPanel p = grid("Proxy");
        // The empty label keeps the checkbox in the second column so the five rows stay aligned.
        _useProxy = field(p, "", new JCheckBox("Use proxy server"), "useProxy");
        _proxyServer = field(p, "Host", new JTextField(16), "proxyServer");
        _proxyPort = field(p, "Port", new JTextField(6), "proxyPort");
        _proxyUser = field(p, "User", new JTextField(16), "proxyUser");
        _proxyPassword = field(p, "Password", new JPasswordField(16), "proxyPassword");
        SpringUtilities.makeCompactGrid(p, 5, 2, 4, 4, 8, 4);
        // Fires only on user clicks; setSelected does not fire it, which is why loadSettings calls
        // enableProxyFields itself.
        _useProxy.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                enableProxyFields();
            }
        });
        return p;
    }

    private JComponent createOptions() {
        JPanel p = new JPanel(new GridLayout(1, 2));
        _compress = new JCheckBox("Compress XML");
        _compress.setName("compress");
        p.add(_compress);
        _logging = new JCheckBox("Logging");
        _logging.setName("logging");
        p.add(_logging);
        return p;
    }

    private JComponent createErrorInfo() {
        _error = new JTextArea();
        _error.setName("failure");
        _error.setEditable(false);
        _error.setForeground(Color.RED);
        _error.setFocusable(false);
        // A fixed size leaves room for about two wrapped lines, so the layout does not shift when
        // a message appears or clears.
        _error.setPreferredSize(new Dimension(300, 44));
        _error.setWrapStyleWord(true);
        _error.setLineWrap(true);
        // With a null background the area shows its parent's background and reads as a label.
        _error.setBackground(null);
        return _error;
    }

    private JComponent createButtons() {
        JPanel p = new JPanel();
        JPanel pp = new JPanel(new GridLayout(1, 2));
        _okButton = new JButton("OK");
        _okButton.setName("ok");
        _okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setAction(Action.OK);
            }
        });
        pp.add(_okButton);
        JButton b = new JButton("Cancel");
        b.setName("cancel");
        b.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setAction(Action.CANCEL);
            }
        });
        pp.add(b);
        p.add(pp);
        return p;
    }

    private static JPanel grid(String title) {
        JPanel p = new JPanel(new SpringLayout());
        p.setBorder(BorderFactory.createTitledBorder(title));
        return p;
    }

    /**
     * Adds a label and the named component as one row of a two-column grid.
     */
    private static <T extends JComponent> T field(JPanel p, String label, T c, String name) {
        p.add(new JLabel(label));
        c.setName(name);
        p.add(c);
        return c;
    }

    private void enableProxyFields() {
        boolean on = _useProxy.isSelected();
        _proxyServer.setEnabled(on);
        _proxyPort.setEnabled(on);
        _proxyUser.setEnabled(on);
        _proxyPassword.setEnabled(on);
    }

    /**
     * Each show waits for a new choice. A failure put up by displayFailure stays until the user
     * presses OK or Cancel.
     */
    public void setVisible(boolean show) {
        // Positioning and the default button are set before super.setVisible, because on a modal
        // dialog that call blocks until setAction disposes it.
        if (show) {
            _action = null;
            PopupManager.placeOver(_owner, this, PopupManager.CENTRE);
            // Pressing Enter in any field then acts as OK.
            getRootPane().setDefaultButton(_okButton);
        }
        super.setVisible(show);
    }

    /**
     * Records the choice, clears the failure and closes the dialog, which releases the modal
     * setVisible call.
     */
    private void setAction(Action a) {
        _action = a;
        clearFailure();
        // Disposing a modal dialog is what lets the pending setVisible(true) call return to its
        // caller.
        dispose();
    }

    /**
     * False both after OK and when no choice has been recorded.
     */
    public boolean cancelled() {
        return (_action == Action.CANCEL);
    }

    private void clearFailure() {
        _error.setText("");
        _error.setToolTipText(null);
    }

    /**
     * Long descriptions become an HTML tooltip 400px wide, as in PasswordChangeDialog.
     */
    public void displayFailure(FailureInfo info) {
        // The summary is the visible text, and the full description is only shown as the tooltip.
        _error.setText(info.summary());
        String desc = info.fullDescription();
        // A null or short description (30 characters or fewer) is used as it is, and a null one
        // removes the tooltip. For example, a 50-character description containing two lines
        // becomes one HTML paragraph with a <br/> in place of the newline.
        if (desc != null && desc.length() > 30) {
            desc = "<html><p style=\"width: 400px\">" + desc.replaceAll("\n", "<br/>") + "</p></html>";
        }
        _error.setToolTipText(desc);
    }

    /**
     * The logging box can only be ticked when LoggingSettings has a directory; it shows whether
     * logging is on.
     */
    public void setLoggingState() throws Throwable {
        // The box only reflects the current state here; the user's choice takes effect in
        // saveSettings.
        _logging.setSelected(LoggingSettings.enabled());
        _logging.setEnabled(LoggingSettings.directory() != null);
    }

    public String application() {
        return _app;
    }

    public String server() {
        return text(_server);
    }

    private TransportType transport() {
        return (TransportType) _transport.getSelectedItem();
    }

    /**
     * Throws NumberFormatException when the field is blank or not a number, so connectionDetails
     * fails the same way.
     */
    private int port() {
        return Integer.parseInt(_port.getText().trim());
    }

    public String domain() {
        return text(_domain);
    }

    public String user() {
        return text(_user);
    }

    /**
     * A JPasswordField is a JTextField, so it reads through text() like the other fields and is
     * null when empty.
     */
    private String password() {
        return text(_password);
    }

    public boolean useProxyServer() {
        return _useProxy.isSelected();
    }

    public String proxyServer() {
        return text(_proxyServer);
    }

    public boolean compressXML() {
        return _compress.isSelected();
    }

    public ConnectionDetails connectionDetails() {
        return new ConnectionSpec().setHostName(server()).setPort(port()).setTransportType(transport()).build();
    }

    /**
     * Null unless a proxy server is to be used.
     */
    public ProxyDetails proxyDetails() {
        // The proxy port is parsed only when the proxy is in use, so a blank proxy port matters
        // only then.
        if (!useProxyServer()) {
            return null;
        }
        return new ProxyDetails(proxyServer(), Integer.parseInt(_proxyPort.getText().trim()), text(_proxyUser), text(_proxyPassword));
    }

    public AuthenticationDetails authenticationDetails() {
        return new AuthenticationDetails(_app, domain(), user(), password());
    }

    /**
     * Empty fields read as null.
     */
    private static String text(JTextField f) {
        // Trimming means a field holding only spaces also reads as null.
        String s = f.getText().trim();
        if (s.length() == 0) {
            return null;
        }
        return s;
    }

    private void loadSettings() throws Throwable {
        XmlDoc.Element pe = LocalProperties.properties();
        // The element is null either when there is no properties document or when nothing has been
        // saved yet.
        XmlDoc.Element le = (pe == null) ? null : pe.element("login");
        if (le != null) {
            _server.setText(le.value("server"));
            String transport = le.value("transport");
            // Selects the type whose transportName equals the saved name. When none matches, or no
            // transport was saved, the combo box keeps its current selection.
            for (TransportType t : TransportType.values()) {
                if (t.transportName().equals(transport)) {
                    _transport.setSelectedItem(t);
                }
            }
            _port.setText(le.value("port"));
            _domain.setText(le.value("domain"));
            _user.setText(le.value("user"));
            // A missing proxy/use or compress entry reads as false.
            _useProxy.setSelected(le.booleanValue("proxy/use", false));
            _proxyServer.setText(le.value("proxy/server"));
            _proxyPort.setText(le.value("proxy/port"));
            _proxyUser.setText(le.value("proxy/user"));
            _compress.setSelected(le.booleanValue("compress", false));
        }
        // Runs whether or not settings were found, so the proxy fields start disabled unless the
        // saved proxy/use was true.
        enableProxyFields();
    }

    /**
     * Replaces the "login" element of LocalProperties with the current fields (not the passwords)
     * and saves it, then records the logging choice. Without a LocalProperties location nothing is
     * kept.
     */
    public void saveSettings() throws Throwable {
        XmlDoc.Element pe = LocalProperties.properties();
        if (pe == null) {
            return;
        }
        // The old element is removed and a new one added at the end, so fields emptied since the
        // last save do not keep their old values.
        XmlDoc.Element le = pe.element("login");
        if (le != null) {
            pe.remove(le);
        }
        le = new XmlDoc.Element("login");
        add(le, "server", server());
        add(le, "transport", transport().transportName());
        // The port is stored as the raw trimmed text, unparsed. It is added even when empty, since
        // add skips only null values.
        add(le, "port", _port.getText().trim());
        add(le, "domain", domain());
        add(le, "user", user());
        // The proxy element is always written, because it always holds "use".
        XmlDoc.Element xe = new XmlDoc.Element("proxy");
        add(xe, "use", Boolean.toString(useProxyServer()));
        add(xe, "server", proxyServer());
        add(xe, "port", _proxyPort.getText().trim());
        add(xe, "user", text(_proxyUser));
        le.add(xe);
        add(le, "compress", Boolean.toString(compressXML()));
        pe.add(le);
        LocalProperties.save();

        // This runs only after LocalProperties.save succeeds, and is skipped when there is no
        // properties document, because of the early return.
        LoggingSettings.setEnabled(_logging.isSelected());
    }

    /**
     * Null values are left out, so empty text fields produce no element.
     */
    private static void add(XmlDoc.Element pe, String name, String value) {
        if (value != null) {
            pe.add(new XmlDoc.Element(name, value));
        }
    }

}
