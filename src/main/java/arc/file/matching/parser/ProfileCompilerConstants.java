package arc.file.matching.parser;

/**
 * Token literal values and constants.
 */
public interface ProfileCompilerConstants {

    /**
     * End of File.
     */
    int EOF = 0;
    /**
     * RegularExpression Id.
     */
    int DOUBLE_QUOTED_STRING = 8;
    /**
     * RegularExpression Id.
     */
    int WHOLE_NUMBER = 9;
    /**
     * RegularExpression Id.
     */
    int DECIMAL_NUMBER = 10;
    /**
     * RegularExpression Id.
     */
    int DIGIT = 11;
    /**
     * RegularExpression Id.
     */
    int ADD = 12;
    /**
     * RegularExpression Id.
     */
    int AAR = 13;
    /**
     * RegularExpression Id.
     */
    int AND = 14;
    /**
     * RegularExpression Id.
     */
    int ARCHIVE = 15;
    /**
     * RegularExpression Id.
     */
    int ARGUMENTS = 16;
    /**
     * RegularExpression Id.
     */
    int AS = 17;
    /**
     * RegularExpression Id.
     */
    int ASSETS = 18;
    /**
     * RegularExpression Id.
     */
    int AT = 19;
    /**
     * RegularExpression Id.
     */
    int BETWEEN = 20;
    /**
     * RegularExpression Id.
     */
    int BYTES = 21;
    /**
     * RegularExpression Id.
     */
    int CASE = 22;
    /**
     * RegularExpression Id.
     */
    int CONSTRUCT = 23;
    /**
     * RegularExpression Id.
     */
    int CONSUME = 24;
    /**
     * RegularExpression Id.
     */
    int CONSUMER = 25;
    /**
     * RegularExpression Id.
     */
    int CONTAINS = 26;
    /**
     * RegularExpression Id.
     */
    int CONTENT = 27;
    /**
     * RegularExpression Id.
     */
    int DEBUG = 28;
    /**
     * RegularExpression Id.
     */
    int DEPTH = 29;
    /**
     * RegularExpression Id.
     */
    int DIRECTORY = 30;
    /**
     * RegularExpression Id.
     */
    int DIRECTORIES = 31;
    /**
     * RegularExpression Id.
     */
    int DOCUMENTS = 32;
    /**
     * RegularExpression Id.
     */
    int ELEMENT = 33;
    /**
     * RegularExpression Id.
     */
    int EMPTY = 34;
    /**
     * RegularExpression Id.
     */
    int ENCAPSULATE = 35;
    /**
     * RegularExpression Id.
     */
    int ENCAPSULATION = 36;
    /**
     * RegularExpression Id.
     */
    int EQ = 37;
    /**
     * RegularExpression Id.
     */
    int EXISTS = 38;
    /**
     * RegularExpression Id.
     */
    int EXISTING = 39;
    /**
     * RegularExpression Id.
     */
    int EXPAND = 40;
    /**
     * RegularExpression Id.
     */
    int EXPRESSION = 41;
    /**
     * RegularExpression Id.
     */
    int EXTENSION = 42;
    /**
     * RegularExpression Id.
     */
    int EXTRACT = 43;
    /**
     * RegularExpression Id.
     */
    int FILE = 44;
    /**
     * RegularExpression Id.
     */
    int FILENAME = 45;
    /**
     * RegularExpression Id.
     */
    int FILTER = 46;
    /**
     * RegularExpression Id.
     */
    int FIND = 47;
    /**
     * RegularExpression Id.
     */
    int FORMAT = 48;
    /**
     * RegularExpression Id.
     */
    int FROM = 49;
    /**
     * RegularExpression Id.
     */
    int FUNCTION = 50;
    /**
     * RegularExpression Id.
     */
    int GROUP = 51;
    /**
     * RegularExpression Id.
     */
    int GT = 52;
    /**
     * RegularExpression Id.
     */
    int GTE = 53;
    /**
     * RegularExpression Id.
     */
    int IGNORE = 54;
    /**
     * RegularExpression Id.
     */
    int INCLUDE = 55;
    /**
     * RegularExpression Id.
     */
    int INHERIT = 56;
    /**
     * RegularExpression Id.
     */
    int INITIAL = 57;
    /**
     * RegularExpression Id.
     */
    int IS = 58;
    /**
     * RegularExpression Id.
     */
    int JSON = 59;
    /**
     * RegularExpression Id.
     */
    int KEEP = 60;
    /**
     * RegularExpression Id.
     */
    int KNOWN = 61;
    /**
     * RegularExpression Id.
     */
    int LBRACE = 62;
    /**
     * RegularExpression Id.
     */
    int LEVEL = 63;
    /**
     * RegularExpression Id.
     */
    int LICENCES = 64;
    /**
     * RegularExpression Id.
     */
    int LICENCE = 65;
    /**
     * RegularExpression Id.
     */
    int LINE = 66;
    /**
     * RegularExpression Id.
     */
    int LINES = 67;
    /**
     * RegularExpression Id.
     */
    int LITERAL = 68;
    /**
     * RegularExpression Id.
     */
    int LOGICAL = 69;
    /**
     * RegularExpression Id.
     */
    int LPAREN = 70;
    /**
     * RegularExpression Id.
     */
    int LT = 71;
    /**
     * RegularExpression Id.
     */
    int LTE = 72;
    /**
     * RegularExpression Id.
     */
    int MAXIMUM = 73;
    /**
     * RegularExpression Id.
     */
    int MATCH = 74;
    /**
     * RegularExpression Id.
     */
    int MERGE = 75;
    /**
     * RegularExpression Id.
     */
    int METADATA = 76;
    /**
     * RegularExpression Id.
     */
    int MOVE = 77;
    /**
     * RegularExpression Id.
     */
    int NAME = 78;
    /**
     * RegularExpression Id.
     */
    int NAMED = 79;
    /**
     * RegularExpression Id.
     */
    int NAMESPACE = 80;
    /**
     * RegularExpression Id.
     */
    int NO = 81;
    /**
     * RegularExpression Id.
     */
    int NOT = 82;
    /**
     * RegularExpression Id.
     */
    int ON = 83;
    /**
     * RegularExpression Id.
     */
    int OPTIONAL = 84;
    /**
     * RegularExpression Id.
     */
    int OR = 85;
    /**
     * RegularExpression Id.
     */
    int ORIGINAL = 86;
    /**
     * RegularExpression Id.
     */
    int PATH = 87;
    /**
     * RegularExpression Id.
     */
    int PATTERN = 88;
    /**
     * RegularExpression Id.
     */
    int PROFILE = 89;
    /**
     * RegularExpression Id.
     */
    int RBRACE = 90;
    /**
     * RegularExpression Id.
     */
    int REFERENCE = 91;
    /**
     * RegularExpression Id.
     */
    int REMOVE = 92;
    /**
     * RegularExpression Id.
     */
    int REGEX = 93;
    /**
     * RegularExpression Id.
     */
    int RPAREN = 94;
    /**
     * RegularExpression Id.
     */
    int SELF = 95;
    /**
     * RegularExpression Id.
     */
    int SENSITIVE = 96;
    /**
     * RegularExpression Id.
     */
    int SEPARATION = 97;
    /**
     * RegularExpression Id.
     */
    int SEPERATOR = 98;
    /**
     * RegularExpression Id.
     */
    int SERVICE = 99;
    /**
     * RegularExpression Id.
     */
    int SHELL = 100;
    /**
     * RegularExpression Id.
     */
    int STARTING = 101;
    /**
     * RegularExpression Id.
     */
    int SUFFIX = 102;
    /**
     * RegularExpression Id.
     */
    int SWITCH = 103;
    /**
     * RegularExpression Id.
     */
    int TEMPLATE = 104;
    /**
     * RegularExpression Id.
     */
    int TEXT = 105;
    /**
     * RegularExpression Id.
     */
    int TO = 106;
    /**
     * RegularExpression Id.
     */
    int TOP = 107;
    /**
     * RegularExpression Id.
     */
    int TRANSFORM = 108;
    /**
     * RegularExpression Id.
     */
    int TYPE = 109;
    /**
     * RegularExpression Id.
     */
    int UNNAMED = 110;
    /**
     * RegularExpression Id.
     */
    int USE = 111;
    /**
     * RegularExpression Id.
     */
    int VALUE = 112;
    /**
     * RegularExpression Id.
     */
    int XML = 113;
    /**
     * RegularExpression Id.
     */
    int YES = 114;
    /**
     * RegularExpression Id.
     */
    int ZIP = 115;
    /**
     * RegularExpression Id.
     */
    int IDENTIFIER = 116;
    /**
     * RegularExpression Id.
     */
    int HEXSTRING = 117;
    /**
     * RegularExpression Id.
     */
    int UNEXPECTED_CHAR = 118;

    /**
     * Lexical state.
     */
    int DEFAULT = 0;
    /**
     * Lexical state.
     */
    int WithinComment = 1;

    /**
     * Lexical token Images.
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
            "\"add\"",
            "\"aar\"",
            "\"and\"",
            "\"archive\"",
            "\"arguments\"",
            "\"as\"",
            "\"assets\"",
            "\"at\"",
            "\"between\"",
            "\"bytes\"",
            "\"case\"",
            "\"construct\"",
            "\"consume\"",
            "\"consumer\"",
            "\"contains\"",
            "\"content\"",
            "\"debug\"",
            "\"depth\"",
            "\"directory\"",
            "\"directories\"",
            "\"documents\"",
            "\"element\"",
            "\"empty\"",
            "\"encapsulate\"",
            "\"encapsulation\"",
            "\"=\"",
            "\"exists\"",
            "\"existing\"",
            "\"expand\"",
            "\"expression\"",
            "\"extension\"",
            "\"extract\"",
            "\"file\"",
            "\"filename\"",
            "\"filter\"",
            "\"find\"",
            "\"format\"",
            "\"from\"",
            "\"function\"",
            "\"group\"",
            "\">\"",
            "\">=\"",
            "\"ignore\"",
            "\"include\"",
            "\"inherit\"",
            "\"initial\"",
            "\"is\"",
            "\"json\"",
            "\"keep\"",
            "\"known\"",
            "\"{\"",
            "\"level\"",
            "\"licences\"",
            "\"licence\"",
            "\"line\"",
            "\"lines\"",
            "\"literal\"",
            "\"logical\"",
            "\"(\"",
            "\"<\"",
            "\"<=\"",
            "\"maximum\"",
            "\"match\"",
            "\"merge\"",
            "\"metadata\"",
            "\"move\"",
            "\"name\"",
            "\"named\"",
            "\"namespace\"",
            "\"no\"",
            "\"not\"",
            "\"on\"",
            "\"optional\"",
            "\"or\"",
            "\"original\"",
            "\"path\"",
            "\"pattern\"",
            "\"profile\"",
            "\"}\"",
            "\"reference\"",
            "\"remove\"",
            "\"regex\"",
            "\")\"",
            "\"self\"",
            "\"sensitive\"",
            "\"separation\"",
            "\"separator\"",
            "\"service\"",
            "\"shell\"",
            "\"starting\"",
            "\"suffix\"",
            "\"switch\"",
            "\"template\"",
            "\"text\"",
            "\"to\"",
            "\"top\"",
            "\"transform\"",
            "\"type\"",
            "\"unnamed\"",
            "\"use\"",
            "\"value\"",
            "\"xml\"",
            "\"yes\"",
            "\"zip\"",
            "<IDENTIFIER>",
            "<HEXSTRING>",
            "<UNEXPECTED_CHAR>",
    };

}
