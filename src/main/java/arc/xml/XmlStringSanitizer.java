package arc.xml;

/** XMLStringSanitizer is responsible for sanitizing a string so
  * that it can be displayed inside of XML. Certain control characters,
  * such as form feed cannot be displayed in XML.
  * This sanitizer finds these characters and replaces them with '?'.
  *
  */
public class XmlStringSanitizer {
  // This checks to make sure the character is a legal xml 1.0 character.
  public static boolean isLegalXmlChar(int character) {
    // The XML 1.0 Char ranges. The surrogate block D800 to DFFF is excluded.
    return (character == 0x9 /* == '\t' == 9 */ ||
               character == 0xA /* == '\n' == 10 */ ||
               character == 0xD /* == '\r' == 13*/ ||
              (character >= 0x20 && character <= 0xD7FF) ||
              (character >= 0xE000 && character <= 0xFFFD) ||
              (character >= 0x10000 && character <= 0x10FFFF));
  }
  /** Sanitize the given XML string so that it can be displayed "safely". 
    * @param xml an XML string to sanitize
    * @return a sanitized XML string
    */
  public static String sanitize(String xml) {
    // Null and empty input are returned unchanged.
    if (xml == null || xml.equals(""))
      return xml;
    StringBuffer buffer= new StringBuffer(xml.length());
    for(int i= 0; i < xml.length(); ) {
      // The test is done per code point, so a surrogate pair such as an emoji
      // is checked as one supplementary character.
      int ch= xml.codePointAt(i);
      i+= Character.charCount(ch);
      if (isLegalXmlChar(ch))
        buffer.appendCodePoint(ch);
      else
        buffer.append('?');}
    return buffer.toString();}
  
}
