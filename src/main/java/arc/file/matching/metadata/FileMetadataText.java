package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.XmlDocWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Converts the first lines of a text file into an XML element, named TextFile by default. The
 * element holds one Line child per non-empty line, with its 1-based line number in the nb
 * attribute. Null is returned when every counted line is empty.
 */
public class FileMetadataText implements NonXmlFileMetadata {
    
  private final static String DEFAULT_ELEMENT_NAME = "TextFile";
  private String _elementName;
  private long _maxLines;

  public FileMetadataText(String elementName, long maxLines) {
    _elementName = elementName;
    // The constructor raises values below 1 to 1, but setMaxLines stores its argument unchanged.
    _maxLines = maxLines < 1 ? 1 : maxLines;
  }
    
  public String elementName() {
    if (StringUtil.isEmptyOrNull(_elementName)) {
      return DEFAULT_ELEMENT_NAME;
    }
    return _elementName;
  }
    
  public void setElementName(String elementName) {
    _elementName = elementName;
  }
    
  public long maxLines() {
    return _maxLines;
  }
    
  public void setMaxLines(long maxLines) {
    _maxLines = maxLines;
  }
    
  public XmlDoc.Element convertFile(File f) throws Throwable {
    if ((!f.isFile()) || (!f.exists())) {
      return null;
    } else {
      XmlDocMaker dm = new XmlDocMaker(elementName());
      XmlDocWriter w = new XmlDocWriter(dm);
      BufferedReader br = new BufferedReader(new FileReader(f));
      try {
        String line = null;
        long lineCount = 0;
        boolean found = false;
        // Empty lines still count toward the limit: with maxLines 3 and lines "a", "", "b", "c",
        // the result holds "a" as nb 1 and "b" as nb 3, and "c" is dropped.
        while (((line = br.readLine()) != null) && (lineCount < maxLines())) {
          lineCount++;
          if (!StringUtil.isEmptyOrNull(line)) {
            found = true;
            w.add("Line", new String[]{"nb", String.valueOf(lineCount)}, line);
          }
        }
        if (!found) {
          return null;
        }
        return dm.root().copy();
      } finally {
        br.close();
      }
    }
  }
}
