package arc.xml;

import java.io.Reader;

/** Xml values iterator for documents with no attributes
 */

public class XmlValuesIterator {
  /**
    * Creates an XML values iterator over the given Reader
    *
    * @param r the reader with the XML data
    */
  public XmlValuesIterator(Reader r) {
    _r = r;
    _val = new StringBuffer(256);
    _eof = false;
  }

  /**
    * Test if there are more values represented by this iterator
    *
    * @return true if there are more values represented by this iterator
    */
  public boolean hasNext() throws Throwable {
    // Reads ahead only when no value is already stored, so repeated calls keep the same value.
    if (_next == null) {
      _next = getNext();
    }
    if (_next == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
    * Get the next value represented by this iterator
    * It may be null
    *
    * @return the next value of this iterator
    */
  public String next() throws Throwable {
    // The stored value is cleared, so the following call reads the next value.
    if (_next == null) {
      _next = getNext();
    }
    String v = _next;
    _next = null;
    return v;
  }

  private String getNext() throws Throwable {
    if (_eof) {
      return null;
    }
    
    //
    // Determine the encoding from the leading declaration
    //
    if (_encoding == null) {
      // The first call consumes everything up to the first '>', even when the input does not begin
      // with a declaration. The encoding found is only recorded; it is not applied to the Reader.
      if (!determineEncoding()) {
        return null;
      }
    }
    
    //
    // Collect the text between tags, skipping values that are empty.
    //
    int ch;
    boolean reading;
    boolean lookingForText= true;
    while(lookingForText) {
      reading= true;
      while(reading) {
        ch = _r.read();
        if (ch == -1) {
          _eof = true;
          break;
        }
        //
        // Found a < so end of value
        //
        if (ch == '<') {
          //
          // Skip to the end of the tag
          //
          boolean lookForEnd = true;
          while (lookForEnd) {
            ch = _r.read();
            if (ch == -1) {
              _eof = true;
              break;
            }
            //
            // A '/' may come before the closing '>'
            //
            if (ch == '/') {
              // The char after '/' is consumed. Only "/>" ends the tag here; any other char
              // continues the scan.
              ch = _r.read();
              if (ch == -1) {
                _eof = true;
              }
              if (ch == '>') {
                break;
              }
            } else if (ch == '>') {
              break;
            }
          }
          // Text ends at the first tag that follows it. Text made only of whitespace is trimmed to
          // empty below and skipped.
          if (_val.length() > 0) {
            break;
          }
        } else {
          _val.append((char) ch);
        }
      }
      // Reached only at end of input with no text collected.
      if (_val.length() == 0) {
        return null;
      }
      //
      // We try other nodes while the value is empty
      //
      String s = _val.toString().trim();
      _val.setLength(0);
      //
      // Decode the predefined entities
      //
      if (s.indexOf("&") != -1) {
        // "&amp;" is decoded last so that "&amp;lt;" gives "&lt;" rather than "<". Numeric
        // references and "&apos;" are left as they are.
        s = s.replaceAll("&lt;","<");
        s = s.replaceAll("&gt;",">");
        s = s.replaceAll("&quot;","\"");
        s = s.replaceAll("&amp;","&");
      }
      if (s.length() > 0) {
        return s;
      }
    }
    return null;
  }

  private boolean determineEncoding() throws Throwable {
    int ch = _r.read();
    if (ch == -1) {
      _eof = true;
      return false;
    }
    //
    // We grab the <?xml  (up to the > all the attributes included)
    //
    while (ch != '>') {
      _val.append((char) ch);
      ch = _r.read();
      if (ch == -1) {
        _eof = true;
        return false;
      }
    }
    String s = _val.toString().trim();
    _val.setLength(0);

    //
    // Parse the encoding (if not found default to UTF-8)
    //
    if (s.startsWith("<?xml")) {
      // The encoding is the text inside the first pair of double quotes after "encoding".
      // Single-quoted values are not recognised and give UTF-8.
      int idx = s.indexOf("encoding");
      if (idx != -1) {
        idx = s.indexOf("\"",idx + 8);
        if (idx != -1) {
          int idx2 = s.indexOf("\"",idx + 1);
          if (idx2 != -1) {
            // Empty quotes are ignored, and UTF-8 is used.
            if ((idx2 - idx - 1) > 0) {
              _encoding = s.substring(idx + 1,idx2);
            }
          }
        }
      }
    }
    if (_encoding == null) {
      _encoding = XmlStringEncodedWriter.UTF_8;
    }
    return true;
  }

  private String _encoding = null;
  private Reader _r;
  private StringBuffer _val;
  private boolean _eof;
  private String _next; // Value read ahead by hasNext
}
