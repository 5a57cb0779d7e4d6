package arc.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helper class for some limited XPath support
 */
public class XPath {

	/**
	 * Returns a list of the xml node-names in the given xpath
	 * 
	 * @param xpath the xpath string
	 * @return a list of the node names defined by the xpath
	 */
	public static List<String> nodeNames(String xpath) {

		// Empty segments, such as those from a leading or doubled "/", are dropped by the
		// tokenizer. For example, "/a/b[2]" gives ["a", "b"].
		List<String> es = new ArrayList<>();
		StringTokenizer st = new StringTokenizer(xpath, "/");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			es.add(nodeName(tok));
		}
		return es;
	}

	// cut out the element name from a spec in xpath, without any array
	// information
	public static String nodeName(String spec) {

		// Everything from the first "[" onward is cut off. For example, "b[2]" gives "b".
		int idx = spec.indexOf('[');
		if (idx == -1) {
			return spec;
		}
		return spec.substring(0, idx);
	}
}
