package arc.function.functions.utils;

import arc.function.MissingElementContextException;
import arc.function.NamedFunction;
import arc.function.XElementContext;
import arc.xml.XmlDoc;

/**
 * Argument handling of the X-functions: f(path[,element]).
 */
public class XmlUtil {

	/**
	 * The element a path is evaluated against, and the path.
	 */
	public static class ElementAndPath {

		private XmlDoc.Element _e;
		private String _path;

		public ElementAndPath(XmlDoc.Element e, String path) {
			_e = e;
			_path = path;
		}

		public XmlDoc.Element element() {
			return _e;
		}

		public String path() {
			return _path;
		}
	}

	/**
	 * The path (argument 0) and the element (argument 1, or else the element of the thread's
	 * XElementContext). A null path or a null element argument gives null.
	 * 
	 * @throws MissingElementContextException
	 *             if no element is given and there is no element context.
	 */
	public static ElementAndPath elementAndPath(NamedFunction f) throws Throwable {
		String path = f.argumentAsString(0);
		if (path == null) {
			return null;
		}
		XmlDoc.Element e;
		// A second argument that is null gives null. The thread's element context is used only
		// when there is no second argument.
		if (f.numberOfArgs() > 1) {
			e = element(f.argument(1));
			if (e == null) {
				return null;
			}
		} else {
			XElementContext xc = XElementContext.context();
			e = (xc == null) ? null : xc.element();
			if (e == null) {
				throw new MissingElementContextException();
			}
		}
		return new ElementAndPath(e, path);
	}

	/**
	 * The value as an element: an element as is, anything else parsed from its text as XML. Null
	 * gives null.
	 */
	public static XmlDoc.Element element(Object o) throws Throwable {
		if (o == null) {
			return null;
		}
		if (o instanceof XmlDoc.Element) {
			return (XmlDoc.Element) o;
		}
		// Any other value, a string included, is parsed from its string form on each call.
		return new XmlDoc().parse(o.toString());
	}
}
