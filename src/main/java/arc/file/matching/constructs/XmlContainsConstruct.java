/*
 * Matches the current file when it parses as XML, read as UTF-8, and the root element holds an
 * element found by the stored XPath. Any parse or lookup failure is swallowed, so non-XML files
 * simply do not match, and the stream is closed in the finally block either way.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;
import arc.streams.UnicodeReader;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;

public class XmlContainsConstruct extends Construct {

    private String _xpath;
	
    public XmlContainsConstruct(String name, String xpath) {
        super(name);
        _xpath = xpath;
    }

    @Override
    public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable {
        boolean result = false;
    
        /* parse xml and check for xpath presence; unparsable files do not match */
        File file = fit.peek(0);
        // The stream is opened outside the try, so a missing or unreadable file throws from
        // matches instead of returning false.
        FileInputStream is = new FileInputStream(file);
        try {
            XmlDoc doc = new XmlDoc();
            XmlDoc.Element root = doc.parse(new UnicodeReader(is, "UTF-8"));
            if (root != null) {
                /* match xpath */
                XmlDoc.Element el = root.element(_xpath);
                if (el != null) {
                    result = true;
                }
                el = null;
            }
            root = null;
            doc = null;
        }
        catch (Throwable e) {
        }
        finally {
            is.close();
        }                
        return result;
    }
}
