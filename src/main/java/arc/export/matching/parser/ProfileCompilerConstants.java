/*
 * Defines integer token kinds for the profile language and a matching table of display strings for
 * each kind. A kind number is also its index in tokenImage, so code that holds a token kind can
 * print what that token looks like. Keywords, brackets and comparison operators are all listed
 * here, so adding or renumbering a token means changing both the constant and its entry in the
 * table at the same position.
 */
package arc.export.matching.parser;

 public interface ProfileCompilerConstants {

  /**
   * Kinds 1 to 7 have no named constant; their tokenImage entries show a space, tab, newline,
   * carriage return, the comment open and close markers, and an unnamed seventh kind.
   */
  int EOF = 0;
  /**
   * Kinds 8 to 11 are value classes rather than fixed words, so their images appear in angle
   * brackets instead of quotes.
   */
  int DOUBLE_QUOTED_STRING = 8;
  int WHOLE_NUMBER = 9;
  int DECIMAL_NUMBER = 10;
  int DIGIT = 11;
  int AND = 12;
  int ANY = 13;
  int ARCHIVE = 14;
  int AS = 15;
  int ASSET = 16;
  int ASSETS = 17;
  int AT = 18;
  int CASE = 19;
  int COLLISIONS = 20;
  int CONSTRUCT = 21;
  int CONSUME = 22;
  int CONTAINS = 23;
  int CONTENT = 24;
  int DATABASE = 25;
  int DOWNLOAD = 26;
  int DIRECTORY = 27;
  int DMF = 28;
  int EXPAND = 29;
  int EXTENSION = 30;
  int FILENAME = 31;
  int FOLDER = 32;
  int FUNCTION = 33;
  int FILESYSTEM = 34;
  int IGNORE = 35;
  int IS = 36;
  int HAS = 37;
  int LAYOUT = 38;
  int LBRACE = 39;
  int LITERAL = 40;
  int LPAREN = 41;
  int MATCH = 42;
  int METADATA = 43;
  int NAME = 44;
  int COLLECTION = 45;
  int NEW = 46;
  int NO = 47;
  int NONE = 48;
  int NOT = 49;
  int ONLY = 50;
  int OR = 51;
  int PARENTS = 52;
  int PATH = 53;
  int PATTERN = 54;
  int PREPEND = 55;
  int PROFILE = 56;
  int RBRACE = 57;
  int REGEX = 58;
  int RELATED = 59;
  int RENAME = 60;
  int RPAREN = 61;
  int S3 = 62;
  int SAME = 63;
  int SEPARATOR = 64;
  int STORE = 65;
  int SWITCH = 66;
  int TO = 67;
  int TYPE = 68;
  int YES = 69;
  int CONSUMER = 70;
  int SERVICE = 71;
  int ARGUMENTS = 72;
  int ADD = 73;
  int VALUE = 74;
  int ELEMENT = 75;
  int EQ = 76;
  int GTE = 77;
  int GT = 78;
  /**
   * Operators share the same numbering as keywords; for example, kind 79 maps to the image "<=" in
   * tokenImage.
   */
  int LTE = 79;
  int LT = 80;
  int XML = 81;
  int XPATH = 82;
  int IDENTIFIER = 83;
  int HEXSTRING = 84;
  int UNEXPECTED_CHAR = 85;

  /**
   * These reuse the values 0 and 1, which already belong to EOF and the space token, so they form
   * a separate numbering from token kinds.
   */
  int DEFAULT = 0;
  int WithinComment = 1;

  /**
   * Indexed by token kind, so each entry must stay at the position of its constant; for example,
   * tokenImage[AND] is tokenImage[12], which is "and" in quotes. Quoted entries are literal text,
   * and angle-bracketed entries name a class of tokens.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"/*\"",
    "\"*/\"",
    "<token of kind 7>",
    "<DOUBLE_QUOTED_STRING>",
    "<WHOLE_NUMBER>",
    "<DECIMAL_NUMBER>",
    "<DIGIT>",
    "\"and\"",
    "\"any\"",
    "\"archive\"",
    "\"as\"",
    "\"asset\"",
    "\"assets\"",
    "\"at\"",
    "\"case\"",
    "\"collisions\"",
    "\"construct\"",
    "\"consume\"",
    "\"contains\"",
    "\"content\"",
    "\"database\"",
    "\"download\"",
    "\"directory\"",
    "\"dmf-file-system\"",
    "\"expand\"",
    "\"extension\"",
    "\"filename\"",
    "\"folder\"",
    "\"function\"",
    "\"file-system\"",
    "\"ignore\"",
    "\"is\"",
    "\"has\"",
    "\"layout\"",
    "\"{\"",
    "\"literal\"",
    "\"(\"",
    "\"match\"",
    "\"metadata\"",
    "\"name\"",
    "\"collection\"",
    "\"new\"",
    "\"no\"",
    "\"none\"",
    "\"not\"",
    "\"only\"",
    "\"or\"",
    "\"parents\"",
    "\"path\"",
    "\"pattern\"",
    "\"prepend\"",
    "\"profile\"",
    "\"}\"",
    "\"regex\"",
    "\"related\"",
    "\"rename\"",
    "\")\"",
    "\"amazon-s3\"",
    "\"same\"",
    "\"separator\"",
    "\"store\"",
    "\"switch\"",
    "\"to\"",
    "\"type\"",
    "\"yes\"",
    "\"consumer\"",
    "\"service\"",
    "\"arguments\"",
    "\"add\"",
    "\"value\"",
    "\"element\"",
    "\"=\"",
    "\">=\"",
    "\">\"",
    "\"<=\"",
    "\"<\"",
    "\"xml\"",
    "\"xpath\"",
    "<IDENTIFIER>",
    "<HEXSTRING>",
    "<UNEXPECTED_CHAR>",
  };

}
