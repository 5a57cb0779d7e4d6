package arc.dictionary;

import arc.strings.LevenshteinDistance;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Spell checker will use a Dictionary to spellcheck given text.
 */
public class SpellCheck {
    /**
     * Words are checked against a dictionary and a set of suggestions generated to replace
     * mistakes.
     */
    public static class SpellingMistake {
        private String _word;
        private Collection<Suggestion> _alternates;

        public SpellingMistake(String word) {
            _word = word;
            _alternates = null;
        }

        public String word() {
            return _word;
        }

        public Collection<Suggestion> alternates() {
            return _alternates;
        }

        public void setAlternates(Collection<Suggestion> a) {
            _alternates = a;
        }
    }

    /**
     * Spelling suggestions are ordered by distance, then by term.
     *
     * @see SpellingMistake.setAlternates
     */
    public static class Suggestion implements Comparable {
        private int _dist;
        private String _term;

        public Suggestion(int dist, String term) {
            _dist = dist;
            _term = term;
        }

        public int compareTo(Object o) {
            Suggestion os = (Suggestion) o;

            // Subtracting is fine for the small non-negative distances used here. Ties are broken
            // by term, so two suggestions equal only when both distance and term match.
            int dd = _dist - os._dist;

            if (dd != 0) {
                return dd;
            }

            return term().compareTo(os.term());
        }

        /**
         * Suggested term
         */
        public String term() {
            return _term;
        }

        /**
         * How many characters the term differs from the original
         */
        public int distance() {
            return _dist;
        }

        public String toString() {
            return term() + "[" + distance() + "]";
        }
    }

    public static class Spelling {
        /**
         * TreeMap keeps the mistaken words sorted, so mistakes() lists them in alphabetical order.
         */
        private Map<String, Set<Suggestion>> _words;

        public Spelling() {
            _words = new TreeMap<String, Set<Suggestion>>();
        }

        /**
         * Return all mistakes, or null if there are none
         */
        public Collection<SpellingMistake> mistakes() {
            // Returns null rather than an empty collection when nothing was recorded.
            if (_words.isEmpty()) {
                return null;
            }

            Vector<SpellingMistake> sms = new Vector<SpellingMistake>(_words.size());

            for (Iterator<Map.Entry<String, Set<Suggestion>>> it = _words.entrySet().iterator(); it.hasNext();) {
                // Get the entry
                Map.Entry<String, Set<Suggestion>> me = it.next();

                // Get the word
                String word = me.getKey().toString();

                // Build the mistake
                SpellingMistake sm = new SpellingMistake(word);
                // The sorted set itself is passed on, not a copy.
                sm.setAlternates(me.getValue());

                // Add the mistake
                sms.add(sm);
            }

            return sms;
        }

        /**
         * Add this word and set of suggestions
         */
        public void add(String word, Collection<Suggestion> suggestions) {
            Set<Suggestion> ws = _words.get(word);

            if (ws == null) {
                ws = new TreeSet<Suggestion>();
                _words.put(word, ws);
            }

            // Repeated adds for one word merge; the TreeSet drops suggestions equal in distance
            // and term.
            ws.addAll(suggestions);
        }

        /**
         * Remove this word (it does not have a spelling mistake)
         */
        public void remove(String word) {
            _words.remove(word);
        }
    }

    private Dictionary _d;

    public SpellCheck(Dictionary d) {
        _d = d;
    }

    /**
     * Spell check the words within the text.
     *
     * @param text       text to spell check
     * @param maxDistance maximum number of characters that a suggestion can be.
     * @param maxAlternates how many alternate suggestions should be checked
     */
    public Spelling spell(String text, int maxDistance, int maxAlternates) throws Throwable {
        Spelling spell = new Spelling();

        // The set of words (without direct matches removed)
        Set<String> words = TextToWord.uniqueWords(text);

        // A null word set means no text to check, so an empty Spelling is returned.
        if (words == null) {
            return spell;
        }

        // Go through each word
        for (Iterator wit = words.iterator(); wit.hasNext();) {
            // Word to check
            String word = (String) wit.next();

            // Suggestions
            Collection<Suggestion> ss = suggestionsFor(word, maxDistance, maxAlternates);

            // A null result means an exact dictionary match, so the word is not a mistake.
            if (ss == null) {
                wit.remove();
                spell.remove(word);
            } else {
                spell.add(word, ss);
            }
        }

        return spell;
    }

    /**
     * Provide suggestions based on the supplied term.  This call is designed to do a
     * quick spell check of the user supplied input.
     * <p>
     * A direct match of the term in the dictionary results in null
     *
     * @param t            term to spell check
     * @param maxDistance  how many characters can the term differe from the original.
     * @param maxTerms     how many results should be returned
     */
    public Collection<Suggestion> suggestionsFor(String t, int maxDistance, int maxTerms) throws Throwable {
        TreeSet<Suggestion> suggested = new TreeSet<Suggestion>();

        Dictionary.TermSelect ts = new Dictionary.TermSelect();

        // min and max are length bounds from the term, e.g. "house" with maxDistance 2 gives 3 to
        // 7, clamped to at least 1.
        int min = t.length() - maxDistance;
        if (min < 1) min = 1;

        int max = t.length() + maxDistance;

        // The ranker fills 'suggested' directly and keeps it bounded by distance and count.
        RankedSuggestions rs = new RankedSuggestions(maxDistance, maxTerms, suggested);

        _d.visit(ts, new SpellVisitor(t, rs));

        // An exact match anywhere means no suggestions, so the caller gets null.
        if (rs.directMatchFound()) {
            return null;
        }

        if (suggested.isEmpty()) {

        }

        // Copies the sorted suggestions, so the result is ordered by distance, then term.
        Vector<Suggestion> found = new Vector<Suggestion>(suggested.size());

        for (Iterator<Suggestion> it = suggested.iterator(); it.hasNext();) {
            Suggestion s = it.next();

            found.add(s);
        }

        return found;
    }

    /**
     * Return the distance between two strings. This only takes into account the
     * standard string distance algorithm.
     */
    public static final int distance(String x, String y) {
        return LevenshteinDistance.INSTANCE.distance(x, y);
    }

    private static class SpellVisitor implements Dictionary.Visitor {
        private String _term;
        private boolean _isNumber;
        private RankedSuggestions _suggest;

        public SpellVisitor(String term, RankedSuggestions suggestions) {
            _term = term;
            _isNumber = isANumber(term);
            _suggest = suggestions;
        }

        /**
         * Returning false stops the walk; it happens only on an exact match.
         */
        public boolean visit(Dictionary d, String nterm) throws Throwable {
            // Direct match
            if (_term.equals(nterm)) {
                _suggest.setDirectMatchFound();
                return false;
            }

            // Check that we are either both numbers or not numbers at the same time
            boolean nbr = isANumber(nterm);

            // Numbers are compared only with numbers, and words only with words, so a number is
            // never suggested for a word.
            if (nbr) {
                if (!_isNumber) {
                    return true;
                }
            } else {
                if (_isNumber) {
                    return true;
                }
            }

            // Calculate the distance
            int dist = distance(_term, nterm);

            // A distance of 0 means the strings are equal, so it counts as a direct match.
            if (dist == 0) {
                _suggest.setDirectMatchFound();
                return false;
            }

            // Add the suggestion, continue looking
            _suggest.add(dist, nterm);

            return true;
        }

        /**
         * True when every character is a digit or '.', and there is at least one digit; "1.5" and
         * "1.2.3" pass, "." and "" do not.
         */
        private static boolean isANumber(String term) {
            boolean digit = false;

            for (int i = 0; i < term.length(); i++) {
                char ch = term.charAt(i);

                if (ch != '.') {
                    if (!Character.isDigit(term.charAt(i))) {
                        return false;
                    }
                }

                if (Character.isDigit(term.charAt(i))) {
                    digit = true;
                }
            }

            return digit;
        }
    }

    /**
     * This keeps track of the suggestions, removing larger rankings as lesser ones are added.
     */
    private static class RankedSuggestions {
        private int _maxDist;
        private int _maxNumber;
        private boolean _directHit;
        private TreeSet _suggestions;
        /**
         * Upper distance bound; it shrinks after trimming so later, worse terms are rejected at
         * once.
         */
        private int _maxDistBound; // extra boundary check as the set can be exceeded at any point

        public RankedSuggestions(int maxDist, int maxNumber, TreeSet suggestions) {
            _maxDist = maxDist;
            _maxDistBound = maxDist;
            _maxNumber = maxNumber;
            _suggestions = suggestions;
            _directHit = false;
        }

        public void setDirectMatchFound() {
            _directHit = true;
        }

        public boolean directMatchFound() {
            return _directHit;
        }

        /**
         * Below capacity every term within the bound is kept. Once full, a term is kept only if no
         * further than the current worst, and then that worst rank is trimmed.
         */
        public void add(int distance, String term) {
            // Ignore terms beyond the current distance bound
            if (distance > _maxDistBound) {
                return;
            }

            Suggestion s = new Suggestion(distance, term);

            // Add it, but only if there are enough spaces (or if it temporarily exceeds the size).
            if (_suggestions.size() >= _maxNumber) {
                // Get the top entry
                Suggestion ls = (Suggestion) _suggestions.last();

                if (s.distance() <= ls.distance()) {
                    _suggestions.add(s);

                    // Remove any more than what we want to actually get
                    removeAllOfRank(ls.distance(), 0.2);

                    while (_suggestions.size() > _maxNumber) {
                        _suggestions.remove(_suggestions.last());
                    }
                }
            } else {
                _suggestions.add(s);
            }
        }

        /**
         * Finds the first suggestion of the given distance. It trims only if that position is at
         * or past (1 - proportion) of the limit. Example: limit 10, proportion 0.2, so trimming
         * starts at position 8 or later. Then that entry and everything after it is removed and
         * the bound drops below that distance.
         */
        private void removeAllOfRank(int distance, double proportion) {
            int pos = 0;
            for (Iterator it = _suggestions.iterator(); it.hasNext();) {
                Suggestion s = (Suggestion) it.next();

                if (s.distance() == distance) {
                    if ((((double) pos) / _maxNumber) >= (1.0 - proportion)) {
                        it.remove();

                        while (it.hasNext()) {
                            it.next();
                            it.remove();
                        }

                        _maxDistBound = distance - 1;
                    }

                    // Only the first entry of the rank is checked; if it sits too early, nothing
                    // is trimmed.
                    return;
                }

                pos++;
            }
        }
    }
}
