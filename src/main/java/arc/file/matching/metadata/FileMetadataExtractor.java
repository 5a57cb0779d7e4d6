/*
 * Builds the metadata elements for a source file by asking each registered matcher, in order, for
 * its matching files and turning every existing non-empty match into one XML element. A matcher
 * with a non-XML converter uses that converter. Otherwise the file is parsed as UTF-8 XML and,
 * unless the matcher marks it as a known type, wrapped in a raw-xml element.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.FileMatcher;
import arc.file.matching.metadata.interfaces.MetadataGenerator;
import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;
import arc.streams.UnicodeReader;
import arc.utils.FileUtil;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class FileMetadataExtractor implements MetadataGenerator {
    
  private List<FileMatcher> _matchers;
  private boolean _debugging = false;
    
  public void enableDebugging() {
    _debugging = true;
  }
    
  public List<FileMatcher> matchers() {
    return _matchers;
  }
    
  /**
   * Debugging is applied when a matcher is added, so enableDebugging must be called first for
   * added matchers to log.
   */
  public void addFileMatcher(FileMatcher matcher) {
    if (_matchers == null) {
      _matchers = new ArrayList<FileMatcher>();
    }
    if (_debugging) {
      matcher.enableDebugging();
    }
    _matchers.add(matcher);
  }
    
  public List<XmlDoc.Element> generate(File file, File folder) throws Throwable {
    // Returns null when no matchers are registered, but an empty list when matchers exist and
    // nothing matched or converted.
    if ((_matchers == null) || (_matchers.size() == 0)){
      return null;
    }
    List<XmlDoc.Element> meta = new ArrayList<XmlDoc.Element>();
    for (FileMatcher matcher : matchers()) {
      NonXmlFileMetadata nonXmlFileMetadata = matcher.nonXmlFileMetadata();
      List<File> matches = matcher.getMatches(file, folder);
      if (matches != null) {
        for (File f : matches) {
          if ((f.exists()) && (f.length() > 0)) {
            XmlDoc.Element e = null;
            // Null converter results are dropped, while a parse error from parseFileXml propagates
            // and ends the whole generate call.
            if (nonXmlFileMetadata != null) {
              e = nonXmlFileMetadata.convertFile(f);
            } else {
              e = parseFileXml(f, matcher.knownType());
            }
            if (e != null) {
              meta.add(e);
            }
          }
        }
      }
    }
    return meta;
  }
    
  private XmlDoc.Element parseFileXml(File f, boolean knownType) throws Throwable {
    FileInputStream is = new FileInputStream(f);
    try {
      XmlDoc doc = new XmlDoc();
      doc.setIgnoreWhiteSpace(true);
      XmlDoc.Element e = doc.parse(new UnicodeReader(is, "UTF-8"));
      if (e == null) {
        return null;
      }
      if (knownType) {
        return e;
      }
      XmlDoc.Element raw = new XmlDoc.Element("raw-xml");
      raw.add(e);
      return raw;
    } catch (Throwable t) {
      throw new Exception("XmlDoc Error parsing XML from metadata file '" + FileUtil.convertToUnixPath(f) + "'", t);
    } finally {
      is.close();
    }
  }
}
