package arc.xml;

import arc.streams.StringOutputStream;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class displays the sub-elements of an XmlDoc element as indented
 * lines. This class can be used to convert Xml Documents into strings.
 */

public class XmlPrintStream {
	// Constants

	// UTF_8 Text encoding string
	public static final String UTF_8_ENCODING = "UTF-8";

	// Default Indent to '4' spaces
    public static final String DEFAULT_INDENT = "    ";

	// Default Attribute and Element prefixes
    public static final String ELEMENT_PREFIX = ":";
    public static final String ATTRIBUTE_PREFIX = "-";

	// Constructor and attributes
	private PrintStream _os;

	// These are settable attributes that control the output format
	private String _indent = DEFAULT_INDENT;

	// The Element and Attribute prefix
	private String _epref = ELEMENT_PREFIX;
	private String _apref = ATTRIBUTE_PREFIX;

	// If the sub-element start string is not null, then writing elements,
	// in addition to using the _indent (if any), will add a line
	// consisting of exactly that string, shifted by _indent. The line
	// will be written just after the new line following an element and
	// before its first sub-element. Similarly for the end element string:
	// it will be written on a line by itself after the sub-elements.
	private String _subEleStart = null;
	private String _subEleEnd = null;

	private String _escapeEol = null; // Written before each new line
	private Vector _replace = null; // Strings to replace in content
	// with strings
	private String _quoteValue = null; // If not null, this prefixes
	// and postfixes the value of any attribute that starts with the
	// attribute prefix.

	// We assume that we start at beginning of line.
	private boolean _insertNewLines = true;

	/**
	 * The XmlPrintStream class constructor requires a valid OutputStream.
	 *
	 * @param os the OutputStream stream object to set up this %PrintStream.
	 */
    public XmlPrintStream(OutputStream os) {
        try {
            // If the encoding is not accepted, _os stays null and any later print call throws.
            _os = new PrintStream(os, true, UTF_8_ENCODING);
        } catch (Throwable e) {
            // Ignored: the stream is left unset
        }
    }
	
	/**
	 * The XmlPrintStream class constructor requires a valid PrintStream.
	 *
	 * @param os the PrintStream stream object to set up this %PrintStream.
	 */
	public XmlPrintStream(PrintStream os) {
		_os = os;
	}

	/**
    * set the string used as an indent in the output of the XML document
    *
    * @param indent The string used as an indentation
	*/
    public void setIndentString(String indent) {
        _indent = indent;
    }

    public void setSubEleStart(String ses) {
        _subEleStart = ses;
    }

    public void setSubEleEnd(String see) {
        _subEleEnd = see;
    }

    public void setEol(String eol) {
        _escapeEol = eol;
    }

    public void setAttributeQuotes(String qv) {
        _quoteValue = qv;
    }

	/**
    * returns whether newlines will be inserted in this XmlPrintStream
    *
    * @return A flag for knowing whether newlines are inserted.
	*/
    public boolean insertNewLines() {
        return _insertNewLines;
    }

	/**
    * sets whether newlines will be inserted in this XmlPrintStream
    *
    * @param insert A flag to ask if newlines should be inserted
	*/
    public void setInsertNewLines(boolean insert) {
        _insertNewLines = insert;
    }

	/**
	 * Displays the sub-elements of an XmlDoc element
	 *
	 * @param e An Element to display.
	 */
    public void println(XmlDoc.Element e) {
        // Display a tree with the top of the tree being the current
        // element, not the root Element.
        if (e == null) {
            return;
        }

        // Only the children of e are written, starting at indent level 1; the element itself is
        // not printed.
        displayElements(e.elements(), 1);
    }

	public void println(XmlDoc.Element e, int indent) {
		if (e == null) return;
		
		displayElements(e.elements(), indent);
	}

	public void addReplace(String old, String with) {
		if (_replace == null) {
			_replace = new Vector(8);
		}

		// Replacements run in insertion order, each on the result of the one before it.
		_replace.add(new Replacement(old, with));
	}

	private static class Replacement {
		private String _old;
		private String _with;

		public Replacement(String old, String with) {
			_old = old;
			_with = with;
		}

		public String old() {
			return _old;
		}

		public String with() {
			return _with;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Private Operations

	/////////////////////////////////////////////////////////////
	// displayElements
	//
	// This function handles displaying a list of elements.
	//
    private void displayElements(List<XmlDoc.Element> elements, int indent) {
        if (elements == null) {
            return;
        }
		
		// Recursively iterate through the list of elements.
		XmlDoc.Element e;
		XmlDoc.Attribute a;
		Iterator ait;

		for(int i=0;i < elements.size(); i++) {
			e = elements.get(i);

			insertIndent(indent);
            // Each element is written as the prefix and its qualified name, for example ":name
            // -attr \"v\" \"value\"".
            _os.print(_epref + e.qname());

			// Dump out the attributes (if any).
			if (e.attributes() != null) {
				ait = e.attributes().iterator();

				while (ait.hasNext()) {
					a = (XmlDoc.Attribute)ait.next();
					_os.print(" ");
					String v = replaced(a.value());
					// Quoting applies only to attribute values that start with the attribute
					// prefix, so such a value cannot be mistaken for another attribute.
					if (v.startsWith(_apref) && _quoteValue != null)
						v = _quoteValue + addSpaceToMinus(v) + _quoteValue;
					_os.print(_apref + a.qname() + " \"" + v + "\"");
				}
			}

			// Dump out the value
			if (e.value() != null) {
                _os.print(" \"" + addSpaceToMinus(replaced(e.value())) + "\"");
			}

			printEol();

			List<XmlDoc.Element> eles = e.elements();
			if (eles != null) {
				// Whether the end marker is written depends on _subEleStart, not _subEleEnd, so
				// setting only the end string writes nothing, and setting only the start string
				// prints "null" as the end marker.
				if (_subEleStart != null) {
					insertIndent(indent);
                    _os.print(_subEleStart);
					printEol();
				}
                displayElements(eles, indent + 1);
				if (_subEleStart != null) {
					insertIndent(indent);
                    _os.print(_subEleEnd);
					printEol();
				}
			}
		}
	}

    private String replaced(String s) {
        if (_replace == null)
            return s;

        for (int i = 0; i < _replace.size(); i++) {
            Replacement r = (Replacement) _replace.get(i);
            // replaceAll treats old as a regular expression and with as a replacement pattern, so
            // characters such as '.', '$' and '\' have special meaning.
            s = s.replaceAll(r.old(), r.with());
        }

        return s;
    }

    private String addSpaceToMinus(String s) {
        return s;
    }

	///////////////////////////////////////////////////////////////
	// printEol

	protected void printEol() {
		if (_insertNewLines) {
			if (_escapeEol != null)
				_os.print(_escapeEol);
			_os.print("\n");
		} else {
			// With newlines off, each line break becomes a single space, so the whole tree comes
			// out on one line.
			_os.print(" ");
		}
	}

	///////////////////////////////////////////////////////////////
	// insertIndent
	//
    protected void insertIndent(int indent) {
        if (_indent != null) {
            // An indent of n repeats the indent string n times; a null indent string means no
            // indentation.
            for (int i = 0; i < indent; i++) {
                _os.print(_indent);
            }
        }
    }

	protected PrintStream output() {
		return _os;
	}

	/////////////////////////////////////////////////////////////////
	// outputToString((XmlDoc.Element)e)

    static public String outputToString(XmlDoc.Element e) {
		StringOutputStream os = new StringOutputStream();
		XmlPrintStream ps = new XmlPrintStream(os);

		ps.println(e);

		// The PrintStream is created with autoflush, but println(String) is never called on it, so
		// the result depends on StringOutputStream seeing the bytes written by print.
		return os.toString();
    }
}
