package arc.xml;

import java.util.Vector;

/** 
 * This class is derived to handle typical warning / error output 
 * from parser operations. 
 */
public class XmlParserOutput {
	////////////////////////////////////////////////////////////////
	// Definitions

	public static class Notice {
		// The integer value representation for the Notice types
		public static final int WARNING = 1;
		public static final int ERROR = 2;
		public static final int FATAL = 3;

		// The output result type
		private int _type;
		private String _l;
		private String _m;

		/**
		 * type is expected to be WARNING, ERROR or FATAL; l may be null, and then report() prints
		 * no location.
		 */
		public Notice(int type, String l, String m) {
			_type = type;
			_l = l;
			_m = m;
		}

		// Return the type of the notice.
		public int type() {
			return _type;
		}

		// Return the location string.
		public String location() {
			return _l;
		}

		// Return the message string.
		public String message() {
			return _m;
		}
	}

	////////////////////////////////////////////////////////////////
	// Attributres

	private int _nbWarn = 0;
	private int _nbError = 0;
	private int _nbFatal = 0;

	/**
	 * Created on the first add, so an unused output allocates no list.
	 */
	private Vector _notices = null;

	////////////////////////////////////////////////////////////////
	// Operations
	
	/** Clear all results that have been appended to this object.
	 * This sets all counters to zero, and clears the list where the
	 * notices are stored. 
     */
	public void clear() {
		// When nothing has ever been added, the counters are already zero and there is nothing to
		// reset.
		if (_notices != null) {
			_notices.clear();
			_nbWarn = 0;
			_nbError = 0;
			_nbFatal = 0;
		}
	}

	/** Appends a warning (to the existing set, if one exists)
	 * @param loc     Location within the parser which is generating the warning (see 'Notice' class)
	 * @param w       Text of the warning for display
     */
    public void addWarning(String loc, String w) {
        add(new Notice(Notice.WARNING, loc, w));
		_nbWarn++;
	}

	/** Appends an error (to the existing set, if one exists)
	 * @param loc     Location within the parser which is generating the error (see 'Notice' class)
	 * @param e       Error message
     */
    public void addError(String loc, String e) {
        add(new Notice(Notice.ERROR, loc, e));
		_nbError++;
	}

	/** Appends a fatal error. Fatal errors are fatal for parsing operation
	 * @param loc     Location within the parser which is generating the error (see 'Notice' class)
	 * @param e       Error message
     */
    public void addFatal(String loc, String e) {
        add(new Notice(Notice.FATAL, loc, e));
		_nbFatal++;
	}

	/** Returns the number of warning messages
     */
	public int nbWarnings() {
		return _nbWarn;
	}

	/** Returns the number of error messages
     */
	public int nbErrors() {
		return _nbError;
	}

	/** Returns the number of fatal messages
     */
	public int nbFatal() {
		return _nbFatal;
	}

	/** Returns a report of all notices, or null if there are none.
     */
    public String report() {
        int nbWarnings = nbWarnings();
        int nbErrors = nbErrors();
        int nbFatal = nbFatal();
		
		// Only the counters are checked, so this relies on every notice having been added through
		// addWarning, addError or addFatal.
		if ((nbWarnings == 0) && (nbErrors == 0) && (nbFatal == 0))
			return null;

		Notice n;
		StringBuilder sb = new StringBuilder(1024);

		for(int i=0;i < _notices.size(); i++) {
			n = (Notice)_notices.get(i);
			sb.append("[");
			// Notices are numbered from 1 in the order they were added, for example "[1, ERROR]:
			// at loc: text ".
			sb.append(String.valueOf(i+1));
			sb.append(", ");

			// A type outside the three constants prints no label.
			switch (n.type()) {
			case Notice.WARNING:
				sb.append("WARNING");
				break;
			case Notice.ERROR:
				sb.append("ERROR");
				break;
			case Notice.FATAL:
				sb.append("FATAL");
				break;
			}

			sb.append("]: ");

			if (n.location() != null) {
				sb.append("at ");
				sb.append(n.location());
				sb.append(": ");
			}

			sb.append(n.message());
			// Each entry ends with a space rather than a newline, so the whole report is one line.
			sb.append(" ");
		}

		return sb.toString();
	}

	private void add(Notice n) {
		if (_notices == null) {
			_notices = new Vector();
		}
		_notices.add(n);
	}
}
