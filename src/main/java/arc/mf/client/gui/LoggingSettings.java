/*
 * Keeps the logging directory and enabled flag. They are read lazily from the logging element of
 * LocalProperties, written back on each change, and registered listeners are then notified.
 * Logging counts as enabled only when a directory is set. The current log file is also remembered
 * but never saved.
 */
package arc.mf.client.gui;

import arc.xml.XmlDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoggingSettings {
	
	/*
	 * Interface implemented by those classes that wish to be informed when the configuration of
	 * the logging is changed.
	 */
	public interface Listener {
		public void loggingChanged() throws Throwable;
	}

	private static boolean _enabled;
	private static File _current;
	private static File _dir;
	/**
	 * Set after the first initialize() attempt, even one that throws or finds no logging element,
	 * so the properties are read at most once.
	 */
	private static boolean _init = false;
	private static List<Listener> _listeners = null;
	
	private static void initialize() throws Throwable {
		
		if (_init) {
			return;
		}
		
		try {
			// Requires LocalProperties to have been given a location, since properties() returns
			// null before that.
			XmlDoc.Element xe = LocalProperties.properties().element("logging");
			if (xe == null) {
				// With no logging element the defaults stay: no directory, and logging disabled.
				return;
			}
			// Directory may or may not be set
			String dir = xe.value("directory");
			if (dir == null) {
				_dir = null;
			} else {
				_dir = new File(dir);
			}
			_enabled = xe.booleanValue("enabled", false);
		} finally {
			_init = true;
		}
	}
	
	public static void addListener(Listener l) {
		if (_listeners==null) {
			_listeners = new ArrayList<Listener>();
		}
		// Duplicates are skipped, judged by the listener's equals.
		if (!_listeners.contains(l)) {
			_listeners.add(l);
		}
	}
	
	public static void removeListener(Listener l) {
		if (_listeners==null) {
			return;
		}
		_listeners.remove(l);
	}
	
	private static void notifyOfChange() throws Throwable {
		if (_listeners==null) {
			return;
		}
		// A listener that throws stops the loop, so the listeners after it are not told.
		for (Listener l : _listeners) {
			l.loggingChanged();
		}
	}
	
	public static boolean enabled() throws Throwable {
		initialize();
		// Cannot be enabled if there is no directory
		if (_dir==null) {
			return false;
		}
		return _enabled;
	}
	
	public static File directory() throws Throwable {
		initialize();
		return _dir;
	}
	
	public static void setEnabled(boolean enabled) throws Throwable {
		initialize();
		// Only save if there is a change
		if (_enabled != enabled) {
			// - can only be enabled if there is a directory set
			if (enabled && (_dir==null)) {
				return;
			}
			_enabled = enabled;			
			save();
		}
	}
	
	public static void setDirectory(File dir, boolean enabled) throws Throwable {
		// Unlike setEnabled, this stores the flag even with a null directory; enabled() still
		// reports false in that case.
		_dir = dir;
		_enabled = enabled;
		save();
	}

	private static void save() throws Throwable {
		// Replaces the whole logging element. With no directory the element is left empty, so the
		// flag is not kept on disk.
		XmlDoc.Element xe = LocalProperties.properties().element("logging");
				
		if (xe != null) {
			LocalProperties.properties().remove(xe);
		}
		
		xe = new XmlDoc.Element("logging");
		LocalProperties.properties().add(xe);
				
		if (_dir != null) {
			xe.add(new XmlDoc.Element("directory", _dir.getAbsolutePath()));
			xe.add(new XmlDoc.Element("enabled", Boolean.toString(_enabled)));
		}

		LocalProperties.save();
		notifyOfChange();
	}
	
	public static String directoryAsString() throws Throwable {
		if (directory() != null) {
			return directory().getAbsolutePath();
		}
		// Returns an empty string when no directory is set.
		return "";
	}
	
	public static void setCurrentLog(File file) {
		_current = file;
	}
	
	public static File currentLog() {
		return _current;
	}
}
