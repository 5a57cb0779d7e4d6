package arc.dictionary;

import java.io.Reader;

/**
 * A named dictionary of terms.
 */
public interface Dictionary {
    /**
     * The maximum length any named dictionary can be.
     */
    public int MAX_NAME_LENGTH = 256;

    /**
     * User-defined dictionary name
     *
     * @return name
     */
    public String name();

    /**
     * Is the string in the dictionary?
     *
     * @param value string to check
     */
    public boolean contains(String value) throws Throwable;

    /**
     * Translate the term from the inLang dictionary to the term in the outLang.
     *
     * @param term    lookup string
     * @param inLang  isoCode language id for the input term
     * @param outLang isoCode language id for the output term
     * @return translation or null if not available
     */
    public String translate(String term, String inLang, String outLang) throws Throwable;

    /**
     * Return true if this dictionary can support a term in the given isoCode.
     *
     * @param isoCode variant
     */
    public boolean supportsLanguageVariant(String isoCode) throws Throwable;

    /**
     * Does the dictionary contain all the terms read from the reader?
     *
     * @param terms source of terms to lookup
     */
    public boolean containsAll(Reader terms) throws Throwable;

    /**
     * Calls the visitor for terms chosen by the selector; a visitor returning false asks for the
     * walk to stop early.
     */
    public void visit(TermSelect select, Visitor visit) throws Throwable;

    /**
     * Return a range of terms starting with the given prefix.
     */
    public DictionaryTermList terms(String startsWith, int start, int end) throws Throwable;

    /**
     * Return the longest term in the dictionary
     */
    public String longestTerm() throws Throwable;

    public void addListener(Listener l);

    public void removeListener(Listener l);

    /**
     * Listener interface
     */
    public interface Listener {
        /**
         * Called before the dictionary goes away, and may throw.
         */
        void destroy(Dictionary d) throws Throwable;

        /**
         * Called after the dictionary is gone; holders should drop their reference here.
         */
        void destroyed(Dictionary d);
    }

    /**
     * Visitor interface
     */
    public interface Visitor {
        /**
         * Return false to stop visiting further terms.
         */
        boolean visit(Dictionary d, String term) throws Throwable;
    }

    /**
     * Term filter. Defaults accept any term of length 1 or more with no prefix or suffix rule.
     */
    public static class TermSelect {
        public int minLength = 1;
        public int maxLength = Integer.MAX_VALUE;
        public String startsWith = null;
        public String endsWith = null;
        public boolean caseSensitive = true;

        /**
         * Checks length first, then prefix, then suffix; the first failed rule rejects the term. A
         * null term throws.
         */
        public boolean matches(String t) {
            if (t.length() < minLength) {
                return false;
            }

            if (t.length() > maxLength) {
                return false;
            }

            if (startsWith != null) {
                if (caseSensitive) {
                    if (!t.startsWith(startsWith)) {
                        return false;
                    }
                } else if (!t.toLowerCase().startsWith(startsWith.toLowerCase())) {
                    return false;
                }
            }

            if (endsWith != null) {
                if (caseSensitive) {
                    if (!t.endsWith(endsWith)) {
                        return false;
                    }
                } else if (!t.toLowerCase().endsWith(endsWith.toLowerCase())) {
                    return false;
                }
            }

            return true;
        }
    }
}
