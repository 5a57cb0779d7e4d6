/*
 * Runs one sample string through a MatchingDeconstructor. The deconstructor is built from a regex
 * with four capture groups and an XML template whose {1} to {4} placeholders number those groups.
 * It prints the inputs and the resulting element list.
 */
package arc.file.matching.test;

import arc.file.matching.metadata.MatchingDeconstructor;
import arc.file.matching.metadata.MetadataFormatParserFactory;
import arc.xml.XmlDoc;

import java.util.List;

public class TestMatchingDeconstructor {

	public static void main(String[] args) {

		try {

			String source = "CB01abcd1234_20111104";
			String regex = "^CB(\\d{2})([A-Z]{4})(\\d{4})\\_(\\d{4,})$";
			String seperator = "<a><scale>{1}</scale><region>{3}-{2:upper}</region><alt>{1}</alt><acquired>{4:date(yyyyMMdd)}</acquired></a>";

			List<XmlDoc.Element> output = null;

			System.out.println("Source:    " + source);
			System.out.println("Regex:     " + regex);
			System.out.println("Seperator: " + seperator);

			MatchingDeconstructor md = new MatchingDeconstructor(regex,
					seperator, MetadataFormatParserFactory.Format.XML, false, true, false);

			if (md.matches(source)) {
				output = md.process(source);
			}

			// When matches returns false, output is still null, so this line throws
			// NullPointerException and the catch below prints its stack trace.
			System.out.println("Output:    " + output.toString());

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

}
