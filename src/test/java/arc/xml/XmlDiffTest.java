/*
 * Compares two small documents with XmlDiff.differences. It checks the list as "type path old new"
 * strings, in order: element changes come in document order and the attribute change comes last.
 */
package arc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class XmlDiffTest {

	@Test
	void reportsAddedRemovedAndModifiedPaths() throws Throwable {
		XmlDoc.Element a = new XmlDoc().parse("<r><a>1</a><b x=\"1\">2</b><c>3</c><l>p</l><l>q</l></r>");
		XmlDoc.Element b = new XmlDoc().parse("<r><a>1</a><b x=\"2\">5</b><d>4</d><l>q</l><l>p</l></r>");
		List<String> ds = new ArrayList<String>();
		for (XmlDiff.Difference d : XmlDiff.differences(a, b, null)) {
			// A side where nothing exists prints as null.
			ds.add(d.type() + " " + d.path() + " " + d.oldValue() + " " + d.newValue());
		}
		// Repeated elements are matched by value, so reordering them is no change.
		assertEquals(List.of("MODIFY r/b 2 5", "REMOVE r/c 3 null", "ADD r/d null 4", "MODIFY r/b/@x 1 2"), ds);
	}
}
