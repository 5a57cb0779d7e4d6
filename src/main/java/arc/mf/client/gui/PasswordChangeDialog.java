/*
 * A modal Swing dialog collects a new password twice plus the current password, then records
 * whether the user chose Change or Cancel. Each edit of the new password runs every registered
 * PasswordChecker; setPasswordValid and setPasswordInvalid, called from outside, set _pwIsOK and
 * call checkAndEnableAction. That method gates the Change button and the current-password field.
 * Change, Cancel and closing the window all record an Action and dispose the dialog, after which
 * callers read cancelled(), oldPassword() and newPassword(). A static slot holds a shared default
 * instance.
 */
package arc.mf.client.gui;

import arc.exception.FailureInfo;
import arc.mf.client.gui.util.PopupManager;
import arc.mf.client.gui.util.SpringUtilities;
import arc.utils.CollectionUtil;
import arc.utils.ExceptionReporter;
import arc.utils.ListUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class PasswordChangeDialog extends JDialog {

	public enum Action {
		CHANGE, CANCEL
	}

	/**
	 * Shared instance, written by setDefaultDialog and read by defaultDialog; nothing in this
	 * class fills it itself.
	 */
	private static PasswordChangeDialog _default = null;

	private JFrame _owner;
	private JPasswordField _oldPass;
	private JPasswordField _newPass;
	private JPasswordField _newPassAgain;
	private JProgressBar _strength;

	/**
	 * Stays null until a button is pressed or the window is closed; cancelled() treats null as not
	 * cancelled.
	 */
	private Action _action = null;

	private JTextArea _error;

	private JLabel _capsLock;
	private JButton _changeButton;

	/**
	 * Owner's cursor saved before the wait cursor is shown, so setVisible can put it back.
	 */
	private Cursor _cursor;

	/**
	 * Null until the first addPasswordCheck; checkPasswordStrength returns early while it is null.
	 */
	private List<PasswordChecker> _pcs;
	/**
	 * Starts false, so neither the current field nor Change can be enabled until a checker result
	 * calls setPasswordValid.
	 */
	private boolean _pwIsOK = false;

	public PasswordChangeDialog(JFrame owner, String title, Icon splashIcon, String info) {

		// Modal, so super.setVisible(true) blocks the caller until setAction disposes the dialog.
		super(owner, true);

		_owner = owner;
		if (owner != null) {
			_cursor = owner.getCursor();
			// The wait cursor stays on the owner during construction and while the dialog is open;
			// setVisible restores it once the modal call returns.
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		setTitle(title);
		setResizable(false);

		// Any failure while building the content is reported rather than thrown, so construction
		// still completes.
		try {
			getContentPane().add(createContent(splashIcon, info));
		} catch (Throwable t) {
			ExceptionReporter.unhandledException(t);
		}

		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});
		addWindowListener(new WindowAdapter() {

			public void windowActivated(WindowEvent e) {
				setLocalFocus();
			}
		});

		pack();

		// Must run after createContent, because it attaches listeners to the password fields
		// created there.
		addCapsLockListener();
	}

	public void addPasswordCheck(PasswordChecker pc) {
		_pcs = ListUtil.addTo(_pcs, pc);
	}

	public void removePasswordCheck(PasswordChecker pc) {
		ListUtil.remove(_pcs, pc);
	}

	/**
	 * The bar's range is 0 to 100, and name is drawn as the bar's text.
	 */
	public void setPasswordStrength(int strength, String name) {
		_strength.setValue(strength);
		_strength.setString(name);
	}

	private JComponent createContent(Icon icon, String info) {
		JPanel p = new JPanel(new BorderLayout());
		JPanel pp = new JPanel(new BorderLayout());
		pp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		pp.add(createInfoAndFields(icon, info), BorderLayout.CENTER);
		p.add(pp, BorderLayout.CENTER);
		p.add(createButtons(), BorderLayout.SOUTH);

		return p;
	}

	private JComponent createInfoAndFields(Icon icon, String info) {
		JPanel p = new JPanel(new SpringLayout());
		p.add(createInformation(icon, info));
		p.add(createPasswordFields());

		_strength = new JProgressBar(0, 100);
		BasicProgressBarUI ui = new BasicProgressBarUI() {

			// Both selection colours are returned as black, so the painted strength text stays
			// black over filled and unfilled parts alike.
			protected Color getSelectionForeground() {
				return Color.BLACK;
			}

			protected Color getSelectionBackground() {
				return Color.BLACK;
			}
		};
		_strength.setUI(ui);
		_strength.setBorder(BorderFactory.createTitledBorder("Strength:"));
		_strength.setPreferredSize(new Dimension(100, 32));
		_strength.setFont(_strength.getFont().deriveFont(10f));
		_strength.setValue(0);
		_strength.setStringPainted(true);
		_strength.setString("");
		p.add(_strength);

		p.add(createErrorInfo());

		// Four rows in one column: info, password fields, strength bar, error area.
		SpringUtilities.makeCompactGrid(p, 4, 1, 0, 0, 0, 2);

		return p;
	}

	private JComponent createInformation(Icon icon, String info) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		if (icon != null) {
			JPanel sp = new JPanel(new BorderLayout());
			sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			sp.add(new JLabel(icon), BorderLayout.NORTH);
			p.add(sp, BorderLayout.WEST);
		}
		p.add(new JLabel(info), BorderLayout.CENTER);

		return p;
	}

	private JComponent createPasswordFields() {

		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));

		p.add(new JLabel("New"));
		_newPass = new JPasswordField(8);
		p.add(_newPass);
		_newPass.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				_newPass.selectAll();
			}

			public void focusLost(FocusEvent e) {
				/* do nothing */
			}
		});
		_newPass.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				/* do nothing */
			}
		});
		// Every insert or removal reruns the checkers on the whole new password; changedUpdate
		// reports attribute changes, not text, so it is ignored.
		_newPass.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				checkPasswordStrength();
			}

			public void removeUpdate(DocumentEvent e) {
				checkPasswordStrength();
			}

			public void changedUpdate(DocumentEvent e) {
				/* do nothing */
			}
		});

		p.add(new JLabel("Confirm"));
		_newPassAgain = new JPasswordField(8);
		p.add(_newPassAgain);
		_newPassAgain.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				_newPassAgain.selectAll();
			}

			public void focusLost(FocusEvent e) {
				/* do nothing */
			}
		});
		// Edits to the confirm field only re-evaluate gating, not strength.
		_newPassAgain.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				checkAndEnableAction();
			}

			public void removeUpdate(DocumentEvent e) {
				checkAndEnableAction();
			}

			public void changedUpdate(DocumentEvent e) {
				/* do nothing */
			}
		});

		p.add(new JLabel("Current"));
		_oldPass = new JPasswordField(8);
		p.add(_oldPass);
		_oldPass.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				_oldPass.selectAll();
			}

			public void focusLost(FocusEvent e) {
				/* do nothing */
			}
		});

		_oldPass.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				checkAndEnableAction();
			}

			public void removeUpdate(DocumentEvent e) {
				checkAndEnableAction();
			}

			public void changedUpdate(DocumentEvent e) {
				/* do nothing */
			}
		});
		// Kept disabled until checkAndEnableAction finds a valid, non-empty, matching new
		// password.
		_oldPass.setEnabled(false);

		// Three rows of label and field pairs.
		SpringUtilities.makeCompactGrid(p, 3, 2, 0, 0, 8, 4);

		return p;
	}

	private JComponent createButtons() {
		JPanel p = new JPanel();
		JPanel pp = new JPanel(new GridLayout(1, 2));
		_changeButton = new JButton("Change");
		_changeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setAction(Action.CHANGE);
			}
		});
		// Only checkAndEnableAction enables it, once every condition holds.
		_changeButton.setEnabled(false);
		pp.add(_changeButton);
		JButton b = new JButton("Cancel");
		b.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setAction(Action.CANCEL);
			}
		});
		pp.add(b);
		p.add(pp);
		return p;
	}

	private JComponent createErrorInfo() {
		JPanel p = new JPanel(new BorderLayout());
		p.setPreferredSize(new Dimension(100, 64));
		_capsLock = new JLabel();
		_capsLock.setForeground(Color.RED);
		_capsLock.setFocusable(false);
		_capsLock.setFont(_capsLock.getFont().deriveFont(11f).deriveFont(Font.BOLD));
		_capsLock.setPreferredSize(new Dimension(100, 20));
		p.add(_capsLock, BorderLayout.NORTH);
		_error = new JTextArea();
		_error.setEditable(false);
		_error.setForeground(Color.RED);
		_error.setFocusable(false);
		_error.setMinimumSize(new Dimension(400, 44));
		_error.setPreferredSize(new Dimension(400, 44));
		_error.setWrapStyleWord(true);
		_error.setLineWrap(true);
		_error.setBackground(null);
		p.add(_error, BorderLayout.CENTER);

		return p;
	}

	private void setLocalFocus() {
	}

	public void setVisible(boolean show) {
		// With Change as the default button, Enter triggers it whenever it is enabled.
		PopupManager.placeOver(_owner, this, 4);
		getRootPane().setDefaultButton(_changeButton);
		// The current password is cleared last: while the new ones match, clearing it would also
		// clear a failure put up for this showing.
		_newPass.setText("");
		_newPassAgain.setText("");
		_oldPass.setText("");
		// Because the dialog is modal, the lines after this one run only after the dialog is
		// disposed.
		super.setVisible(show);
		_error.setText("");
		_error.setToolTipText("");
		if (_owner != null) {
			_owner.setCursor(_cursor);
		}
	}

	private void addCapsLockListener() {
		FocusListener fl = new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void focusLost(FocusEvent e) {
				setCapsLock(false);
			}
		};

		// Key events do not carry the lock state, so each one re-reads it from the toolkit.
		KeyListener kl = new KeyListener() {

			@Override
			public void keyPressed(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void keyReleased(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void keyTyped(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}
		};

		_oldPass.addFocusListener(fl);
		_oldPass.addKeyListener(kl);
		_newPass.addFocusListener(fl);
		_newPass.addKeyListener(kl);
		_newPassAgain.addFocusListener(fl);
		_newPassAgain.addKeyListener(kl);

	}

	private static boolean isCapsLockOn() {
		try {
			// getLockingKeyState can throw UnsupportedOperationException on platforms that cannot
			// report it; caps lock is then shown as off.
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (Throwable t) {
			return false;
		}
	}

	public void setCapsLock(boolean cl) {
		if (cl) {
			_capsLock.setText("CAPS LOCK ON");
		} else {
			_capsLock.setText("");
		}
	}

	public static void setDefaultDialog(PasswordChangeDialog ld) {
		_default = ld;
	}

	public static PasswordChangeDialog defaultDialog() {
		return _default;
	}

	/**
	 * dispose hides the dialog, which releases the blocked setVisible call.
	 */
	private void setAction(Action a) {
		_action = a;
		dispose();
	}

	public boolean cancelled() {
		if (_action == null) {
			return false;
		}
		return _action.equals(Action.CANCEL);
	}

	public void clearFailure() {
		_error.setText("");
		_error.setToolTipText(null);
	}

	public void displayFailureInfo(String info) {
		_error.setText(info);
	}

	public void displayFailure(FailureInfo info) {
		_error.setText(info.summary());
		String desc = info.fullDescription();
		String tt;
		// A description of 31 characters or more becomes an HTML tooltip of fixed width, with
		// newlines turned into breaks; one of 30 characters is shown as plain text.
		if (desc.length() > 30) {
			tt = "<html><p style=\"width: 400px\">" + desc.replaceAll("\n", "<br/>") + "</p></html>";
		} else {
			tt = desc;
		}
		_error.setToolTipText(tt);
	}

	private void exitForm(WindowEvent evt) {
		setAction(Action.CANCEL);
	}

	private void checkPasswordStrength() {
		if (_pcs == null) {
			return;
		}
		for (PasswordChecker pc : _pcs) {
			pc.check(new String(_newPass.getPassword()));
		}
	}

	public void setPasswordValid() {
		_strength.setForeground(Color.GREEN);
		_pwIsOK = true;
		checkAndEnableAction();
	}

	public void setPasswordInvalid(Collection<String> reasons) {
		_strength.setForeground(Color.RED);
		// Only the first reason is shown, because the loop breaks on the first element.
		if (CollectionUtil.isNotEmpty(reasons)) {
			String msg = null;
			for (String r : reasons) {
				if (msg == null) {
					msg = r;
					break;
				}
			}
			_error.setText(msg);
		}
		_pwIsOK = false;
		checkAndEnableAction();
	}

	/**
	 * Both new fields must be non-empty; matching is checked separately.
	 */
	private boolean newPasswordsSet() {
		char[] npac = _newPass.getPassword();
		char[] npbc = _newPassAgain.getPassword();
		if (npac == null || npac.length == 0) {
			return false;
		}
		if (npbc == null || npbc.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the char arrays element by element without building Strings, e.g. "abc" against
	 * "abd" fails at index 2.
	 */
	private boolean newPasswordsMatch() {
		char[] npac = _newPass.getPassword();
		char[] npbc = _newPassAgain.getPassword();
		if (npac == null) {
			if (npbc == null) {
				return true;
			} else {
				return false;
			}
		} else {
			if (npbc == null) {
				return false;
			} else if (npac.length != npbc.length) {
				return false;
			}
		}
		for (int i = 0; i < npac.length; i++) {
			if (npac[i] != npbc[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean confirmPasswordSet() {
		char[] pc = _oldPass.getPassword();
		if (pc == null || pc.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * The checks run in order: strength valid, both new fields filled, both matching. Any failure
	 * disables and empties the current-password field, so it must be typed again after any change
	 * to the new passwords.
	 */
	private void checkAndEnableAction() {
		if (!_pwIsOK) {
			_changeButton.setEnabled(false);
			_oldPass.setEnabled(false);
			_oldPass.setText("");
			return;
		}
		if (!newPasswordsSet()) {
			_changeButton.setEnabled(false);
			_oldPass.setEnabled(false);
			_oldPass.setText("");
			return;
		}
		if (!newPasswordsMatch()) {
			_error.setText("New passwords do not match");
			_changeButton.setEnabled(false);
			_oldPass.setEnabled(false);
			_oldPass.setText("");
			return;
		}
		// Clearing here also removes a reason shown by setPasswordInvalid, because a matching pair
		// replaces it.
		_error.setText("");
		_oldPass.setEnabled(true);
		if (!confirmPasswordSet()) {
			_changeButton.setEnabled(false);
			return;
		}
		_changeButton.setEnabled(true);
	}

	/**
	 * An empty field gives null rather than an empty string; newPassword follows the same rule.
	 */
	public String oldPassword() {
		char[] pc = _oldPass.getPassword();
		if (pc == null || pc.length == 0) {
			return null;
		}
		return new String(pc);
	}

	public String newPassword() {
		char[] pc = _newPass.getPassword();
		if (pc == null || pc.length == 0) {
			return null;
		}
		return new String(pc);
	}
}
