package arc.xml;

import arc.dtype.DateType;
import arc.dtype.FormattedDate;
import arc.utils.DateTime;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

/**
 * A streaming XML writer: push an element (with name, value attribute pairs), add leaf elements
 * and values, pop. Subclasses decide where the output goes (text, UTF-8 stream, in-memory tree,
 * JSON, binary). The add overloads mirror those of XmlDocMaker.
 */
public abstract class XmlWriter {

  /**
   * A pool of string writers for reuse.
   */
  public static class Pool {
    /**
     * One stack shared by all threads; every access to it is made under its own lock.
     */
    private static final Stack<XmlStringWriter> _writers = new Stack<XmlStringWriter>();

    public static XmlStringWriter get() {
      // Only the pop is locked, so making a new writer when the pool is empty never holds up other
      // callers.
      synchronized (_writers) {
        if (!_writers.isEmpty()) {
          return (_writers.pop());
        }
      }
      return (new XmlStringWriter());
    }

    /**
     * The writer is cleared before it goes back; one that cannot be cleared is dropped.
     */
    public static void put(XmlStringWriter w) {
      if (w == null) {
        return;
      }
      try {
        // Cleared before it goes back, so whoever gets it next never sees the output of its
        // previous user.
        w.clear();
      } catch (Throwable t) {
        return;
      }
      // Reached only when the clear succeeded; a writer that threw is left to the garbage
      // collector.
      synchronized (_writers) {
        _writers.push(w);
      }
    }
  }

  private String _version;
  private Locale _locale;

  protected XmlWriter() {
    _version = XmlDoc.defaultXmlVersion();
    _locale = null;
  }

  // ------------------------------------------------------------------ primitives

  public abstract void push(String element, String[] attributes) throws Throwable;

  public abstract void add(String element) throws Throwable;

  public abstract void setValue(String value, boolean removeUnsafe) throws Throwable;

  public abstract void appValue(String value) throws Throwable;

  public abstract void pop() throws Throwable;

  public abstract void popAll() throws Throwable;

  public abstract String streamMimeType() throws Throwable;

  // ------------------------------------------------------------------ document state

  /**
   * The XML version in force, which decides how unsafe characters are escaped.
   */
  public String version() {
    return (_version);
  }

  public void setVersion(String version) {
    _version = version;
  }

  /**
   * The locale dates are formatted with; null for the default.
   */
  public void setLocale(Locale locale) {
    _locale = locale;
  }

  public void insertXmlHeader() throws Throwable {
    insertXmlHeader(version());
  }

  /**
   * Writers that do not produce text only take up the version.
   */
  public void insertXmlHeader(String version) throws Throwable {
    // A null version falls back to the default rather than being stored.
    setVersion(version == null ? XmlDoc.defaultXmlVersion() : version);
  }

  /**
   * Clears the document, and with it the version set by its header.
   */
  public void clear() throws Throwable {
    // Subclasses that override clear should call this too, or a later document keeps the old
    // version.
    _version = XmlDoc.defaultXmlVersion();
  }

  public void mark() throws Throwable {
    // Subclasses that can mark override both this and resetToMark.
    throw new UnsupportedOperationException(getClass().getName() + " does not support mark");
  }

  public void resetToMark() throws Throwable {
    throw new UnsupportedOperationException(getClass().getName() + " does not support mark");
  }

  public void setDiscard(boolean discard) {
    throw new UnsupportedOperationException(getClass().getName() + " does not support discard");
  }

  /**
   * Closes any elements still open.
   */
  public void close() throws Throwable {
    // Pops every element still open, so a document closed part way through is still well formed.
    popAll();
  }

  /**
   * The namespace a prefix stands for.
   */
  public String resolvePrefixMapping(String ns) {
    return (XmlNamespace.mappingForPrefix(ns));
  }

  // ------------------------------------------------------------------ push

  public void push(String element) throws Throwable {
    push(element, null);
  }

  public void push(String element, String[] attributes, String value) throws Throwable {
    push(element, attributes);
    setValue(value);
  }

  public void setValue(String value) throws Throwable {
    setValue(value, true);
  }

  // ------------------------------------------------------------------ elements of a tree

  public void add(XmlDoc.Element e) throws Throwable {
    add(e, true);
  }

  /**
   * Writes the element (when self) or only its children.
   */
  public void add(XmlDoc.Element e, boolean self) throws Throwable {
    add(e, null, self, null);
  }

  public void add(XmlDoc.Element e, XmlDocDefinition.Element ed, boolean self) throws Throwable {
    add(e, ed, self, null);
  }

  /**
   * Walks the element: push(name, attributes), value, children, pop. Values come from the mask
   * when one is given, else are formatted by the definition.
   */
  public void add(XmlDoc.Element e, XmlDocDefinition.Element ed, boolean self, XmlValueMask vm) throws Throwable {
    if (self) {
      // The order is fixed: push, then the element's own value, then the children, then pop.
      push(e.qname(), attributes(e, ed, vm));
      setValue(vm == null ? e.valueUsingDefinition(ed) : vm.stringValue(e, ed));
    }
    List<XmlDoc.Element> es = e.elements();
    if (es != null) {
      for (XmlDoc.Element se : es) {
        // The child's definition is looked up by its name; below an element with no definition,
        // children are written with none.
        add(se, ed == null ? null : ed.element(se.name()), true, vm);
      }
    }
    if (self) {
      pop();
    }
  }

  private static String[] attributes(XmlDoc.Element e, XmlDocDefinition.Element ed, XmlValueMask vm) throws Throwable {
    List<XmlDoc.Attribute> as = e.attributes();
    String[] das = e.attributesForDefinition(ed);
    // Two slots per attribute plus the definition's flat name/value array, e.g. 2 attributes and a
    // 4-entry array give 8.
    int nb = (as == null ? 0 : as.size() * 2) + (das == null ? 0 : das.length);
    if (nb == 0) {
      // Null rather than an empty array, the same as push with no attributes.
      return (null);
    }
    String[] attrs = new String[nb];
    int i = 0;
    if (as != null) {
      for (XmlDoc.Attribute a : as) {
        XmlDocDefinition.Attribute ad = (ed == null ? null : ed.attribute(a.name()));
        attrs[i++] = a.qname();
        attrs[i++] = (vm == null ? a.valueUsingDefinition(ad) : vm.stringValue(a, ad));
      }
    }
    if (das != null) {
      // Attributes from the definition always come after the element's own.
      System.arraycopy(das, 0, attrs, i, das.length);
    }
    return (attrs);
  }

  // ------------------------------------------------------------------ leaf elements

  public void add(String element, String[] attributes) throws Throwable {
    // The cast selects the String overload; a bare null would match several overloads.
    add(element, attributes, (String) null);
  }

  public void add(String element, String[] attributes, String value) throws Throwable {
    push(element, attributes);
    setValue(value);
    pop();
  }

  /**
   * Dates as DateType writes them (FormattedDate as it formats itself); other values by their
   * string form.
   */
  public void add(String element, String[] attributes, Object value) throws Throwable {
    // Tested ahead of Date so a FormattedDate is written by its own toString.
    if (value instanceof FormattedDate) {
      add(element, attributes, value.toString());
    } else if (value instanceof Date) {
      add(element, attributes, dateAsString((Date) value));
    } else if (value == null) {
      // The cast sends null to the String overload instead of back into this one.
      add(element, attributes, (String) null);
    } else {
      add(element, attributes, value.toString());
    }
  }

  public void add(String element, String[] attributes, boolean value) throws Throwable {
    add(element, attributes, String.valueOf(value));
  }

  public void add(String element, String[] attributes, int value) throws Throwable {
    add(element, attributes, String.valueOf(value));
  }

  public void add(String element, String[] attributes, long value) throws Throwable {
    add(element, attributes, String.valueOf(value));
  }

  public void add(String element, String[] attributes, double value) throws Throwable {
    add(element, attributes, String.valueOf(value));
  }

  public void add(String element, String value) throws Throwable {
    add(element, null, value);
  }

  public void add(String element, Object value) throws Throwable {
    add(element, null, value);
  }

  public void add(String element, boolean value) throws Throwable {
    add(element, null, String.valueOf(value));
  }

  public void add(String element, int value) throws Throwable {
    add(element, null, String.valueOf(value));
  }

  public void add(String element, long value) throws Throwable {
    add(element, null, String.valueOf(value));
  }

  public void add(String element, double value) throws Throwable {
    add(element, null, String.valueOf(value));
  }

  public void add(String element, Date value) throws Throwable {
    // Cast to Object so the date goes through the overload that formats dates.
    add(element, null, (Object) value);
  }

  /**
   * The date with the offset of the local time zone from GMT and whether it is in daylight
   * saving time.
   */
  public void addDateAndTimeZone(String element, Date value) throws Throwable {
    TimeZone tz = TimeZone.getDefault();
    // Both attributes describe the default time zone of the JVM, read again on every call.
    add(element, new String[] { "gmt-offset", String.valueOf(DateTime.hoursFromGMT(tz)), "dst",
        Boolean.toString(DateTime.isDST(tz)) }, (Object) value);
  }

  private String dateAsString(Date d) {
    // A null locale uses DateType's form without a locale.
    return (_locale == null ? DateType.dateTimeAsString(d) : DateType.dateTimeAsString(d, _locale));
  }
}
