/*
 * Splits text into lowercased words and streams each word, with the char offset where it starts,
 * to a Visitor whose boolean result can stop the scan early. The scanner in visit walks code
 * points and ends a word at any code point that is not a letter, digit or '_'. It emits each code
 * point of the ranges in isIdeograph as a word of its own, and Controls decides whether hyphens,
 * asterisks and number-only words take part. The nested visitors collect, count or search the
 * words they receive and keep that state across calls; results are read through accessors after
 * the scan, and those with reset can be reused. The static helpers pair a scan with a fresh
 * visitor for common queries, and build TextToken lists or regex Patterns from words that may
 * contain the '*' wildcard.
 */
package arc.dictionary;

import arc.text.TextPatternToken;
import arc.text.TextStringToken;
import arc.text.TextToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

public class TextToWord
  {
    /**
     * Receives each word already lowercased, with the char offset where it starts in the scanned
     * text; returning false ends the scan at once, returning true asks for the next word.
     */
    public static interface Visitor
      {
        public boolean visit(String word, int idx);
      }

    /**
     * Collects the distinct words whose length in UTF-16 chars lies in the inclusive range min to
     * max: with min 3 and max 5, "cat" and "horse" are kept and "ox" is not.
     */
    public static class UniqueWordsVisitor implements Visitor
      {
        private int _min;
        private int _max;

        private Set<String> _words;

        public UniqueWordsVisitor(int minWordLength, int maxWordLength)
          {
            _min = minWordLength;
            _max = maxWordLength;

            _words = null;
          }

        /**
         * Null, not an empty set, when the scan accepted no word, because the set is created only
         * on the first accepted word.
         */
        public Set<String> words()
          {
            return _words;
          }

        public boolean visit(String word, int idx)
          {
            if ((word.length() >= _min) && (word.length() <= _max))
              {
                if (_words == null)
                  {
                    _words = new HashSet<String>();
                  }
                _words.add(word);
              }
            return true;
          }
      }

    /**
     * Keeps every word in scan order, duplicates included; the list stays null until a first word
     * arrives, so words() can return null.
     */
    public static class AllWordsVisitor implements Visitor
      {
        private List<String> _words;

        public AllWordsVisitor()
          {
            _words = null;
          }

        public List<String> words()
          {
            return _words;
          }

        public boolean visit(String word, int idx)
          {
            if (_words == null)
              {
                _words = new ArrayList<String>();
              }
            _words.add(word);
            return true;
          }
      }

    /**
     * Adds reset, which clears the result so the same visitor can scan another text, and found,
     * which is read after a scan.
     */
    public static interface WordVisitor extends Visitor
      {
        public void reset();
        public boolean found();
      }

    /**
     * Stops at the first word the token matches and records its start offset; index() stays -1 and
     * found() false when nothing matched. It offers reset and found but is declared as a plain
     * Visitor, not a WordVisitor.
     */
    public static class FindWordVisitor implements Visitor
      {
        private TextToken _word;
        private int _idx;

        public FindWordVisitor(TextToken word)
          {
            _word = word;
            _idx = -1;
          }

        public void reset()
          {
            _idx = -1;
          }

        public TextToken word()
          {
            return _word;
          }

        public int index()
          {
            return _idx;
          }

        public boolean found()
          {
            if (index() == -1)
              {
                return false;
              }
            return true;
          }

        public boolean visit(String word, int idx)
          {
            if (matches(word))
              {
                _idx = idx;
                // Returning false ends the scan, so _idx keeps the first match rather than the
                // last.
                return false;
              }
            return true;
          }

        /**
         * Subclasses can override this to change the test; here it defers to the token's own
         * matching.
         */
        protected boolean matches(String word)
          {
            return _word.matches(word);
          }
      }

    /**
     * Behaves exactly like FindWordVisitor; containsToken reads only found() from it.
     */
    public static class ContainsWordVisitor extends FindWordVisitor
      {
        public ContainsWordVisitor(TextToken word)
          {
            super(word);
          }
      }

    /**
     * Succeeds as soon as any one token matches a word, ending the scan there.
     */
    public static class ContainsAnyWordVisitor implements WordVisitor
      {
        private TextToken[] _words;
        private boolean _found;

        public ContainsAnyWordVisitor(Collection<TextToken> words)
          {
            // The tokens are copied into an array once, so later additions to or removals from the
            // collection do not affect this visitor.
            _words = new TextToken[words.size()];
            int i = 0;
            for (TextToken w : words)
              {
                _words[i++] = w;
              }
            _found = false;
          }

        public boolean found()
          {
            return _found;
          }

        public void reset()
          {
            _found = false;
          }

        public boolean visit(String word, int idx)
          {
            for (int i = 0;i < _words.length;i++)
              {
                if (_words[i].matches(word))
                  {
                    _found = true;
                    return false;
                  }
              }
            return true;
          }
      }

    /**
     * Like ContainsAnyWordVisitor, but each entry is a regular expression compiled
     * case-insensitively and tested with find(), so it may match anywhere inside a word: the
     * pattern "ing" matches "running".
     */
    public static class ContainsAnyWordPatternVisitor implements WordVisitor
      {
        private Pattern[] _patterns;
        private boolean _found;

        public ContainsAnyWordPatternVisitor(Collection<String> words)
          {
            _patterns = new Pattern[words.size()];
            int i = 0;
            for (String w : words)
              {
                // Compiling here means a malformed expression throws PatternSyntaxException from
                // the constructor rather than during the scan.
                _patterns[i++] = Pattern.compile(w, Pattern.CASE_INSENSITIVE);
              }
            _found = false;
          }

        public boolean found()
          {
            return _found;
          }

        public void reset()
          {
            _found = false;
          }

        public boolean visit(String word, int idx)
          {
            for (int i = 0;i < _patterns.length;i++)
              {
                if (_patterns[i].matcher(word).find())
                  {
                    _found = true;
                    return false;
                  }
              }
            return true;
          }
      }

    /**
     * Reports found() once every token has matched at least one word; each token is tracked by its
     * position in the collection's iteration order, so that order must stay the same between
     * construction, reset and visits.
     */
    public static class ContainsAllWordsVisitor implements WordVisitor
      {
        private Collection<TextToken> _words;
        private boolean[] _match;
        private int _count;

        public ContainsAllWordsVisitor(Collection<TextToken> words)
          {
            _words = words;
            _match = new boolean[words.size()];
            for (int i = 0;i < _match.length;i++)
              {
                _match[i] = false;
              }
            _count = 0;
          }

        /**
         * Reallocates the flag array when the collection has changed size since construction, then
         * clears all flags and the count.
         */
        public void reset()
          {
            if (_match.length != _words.size())
              {
                _match = new boolean[_words.size()];
              }
            for (int i = 0;i < _match.length;i++)
              {
                _match[i] = false;
              }
            _count = 0;
          }

        public boolean found()
          {
            // An empty token collection counts as found at once, because 0 equals its size.
            if (_count == _words.size())
              {
                return true;
              }
            return false;
          }

        /**
         * One word can tick off several tokens in the same call, for example two tokens that both
         * match it; tokens already matched are skipped, so _count rises at most once per token.
         */
        public boolean visit(String word, int idx)
          {
            int i = 0;
            for (TextToken w : _words)
              {
                if (_match[i] == false)
                  {
                    if (w.matches(word))
                      {
                        _count++;
                        // Reaching the full count ends the scan immediately; the last token's flag
                        // is left unset, which found() does not need because it reads only _count.
                        if (_count == _words.size())
                          {
                            return false;
                          }
                        _match[i] = true;
                      }
                  }
                i++;
              }
            return true;
          }
      }

    /**
     * Counts, for each entry of the word list, how many scanned words equal it ignoring case;
     * duplicate entries in the list are counted separately, and the scan is never stopped.
     */
    public static class CountEachWordVisitor implements Visitor
      {
        private List<String> _words;
        private int[] _counts;

        public CountEachWordVisitor(Collection<String> words)
          {
            // The copy keeps positions fixed, so count(i) refers to the i-th element in the given
            // collection's iteration order.
            _words = new Vector<String>(words);

            _counts = new int[words.size()];
            for (int i = 0;i < _counts.length;i++)
              {
                _counts[i] = 0;
              }
          }

        public void reset()
          {
            if (_counts.length != _words.size())
              {
                _counts = new int[_words.size()];
              }
            for (int i = 0;i < _counts.length;i++)
              {
                _counts[i] = 0;
              }
          }

        /**
         * An i outside the list throws ArrayIndexOutOfBoundsException.
         */
        public int count(int i)
          {
            return _counts[i];
          }

        /**
         * Counts list entries seen at least once, not total occurrences: with list [cat, dog] and
         * text "cat cat", counts are [2, 0] and the result is 1.
         */
        public int numberOfWordMatches()
          {
            int nb = 0;
            for (int i = 0;i < _counts.length;i++)
              {
                if (_counts[i] > 0)
                  {
                    nb++;
                  }
              }
            return nb;
          }

        public boolean visit(String word, int idx)
          {
            for (int i = 0;i < _words.size();i++)
              {
                if (_words.get(i).equalsIgnoreCase(word))
                  {
                    _counts[i]++;
                  }
              }
            return true;
          }
      }

    /**
     * Records the start offset of the nb-th word visited, counting from 1, then stops; nb 1 gives
     * the first word. Only words passed to the visitor count, so number-only words skipped by the
     * controls are not counted. With nb zero or negative, or fewer words than nb, index() stays
     * -1.
     */
    public static class NthWordVisitor implements Visitor
      {
        private int _nb;
        private int _count;
        private int _idx;

        public NthWordVisitor(int nb)
          {
            _nb = nb;
            _count = 0;
            _idx = -1;
          }

        public int index()
          {
            return _idx;
          }

        public boolean visit(String word, int idx)
          {
            _count++;
            if (_count == _nb)
              {
                _idx = idx;
                return false;
              }
            return true;
          }
      }

    /**
     * Keeps a sliding window of the start offsets of the last nb words seen, oldest first; it
     * never stops the scan, so the window ends on the final words of the range.
     */
    public static class LastNWordsVisitor implements Visitor
      {
        private int _nb;
        private LinkedList<Integer> _words;

        public LastNWordsVisitor(int nb)
          {
            _nb = nb;
            _words = new LinkedList<Integer>();
          }

        /**
         * Position 0 is the oldest offset still held; with no words seen it returns 0, and a
         * position beyond the window size throws IndexOutOfBoundsException.
         */
        public int indexOf(int idx)
          {
            if (_words.isEmpty())
              {
                return 0;
              }
            return _words.get(idx).intValue();
          }

        public boolean visit(String word, int idx)
          {
            // Dropping the head before adding keeps at most nb entries; nb must be at least 1,
            // since with nb 0 remove() is called on an empty list and throws
            // NoSuchElementException.
            if (_words.size() == _nb)
              {
                _words.remove();
              }
            _words.add(new Integer(idx));
            return true;
          }
      }

    /**
     * A run of target words found close together: the char span of text it covers, the number of
     * word positions from its first to its last word, and the distinct target words it holds.
     */
    public static class WordChain implements Comparable
      {
        private int _startIdx;
        private int _endIdx;
        private int _wordRange;
        private Set<String> _words;

        public WordChain(int startIdx, int endIdx, int wordRange, Set<String> words)
          {
            _startIdx = startIdx;
            _endIdx = endIdx;
            _wordRange = wordRange;
            _words = words;
          }

        public int startIdx()
          {
            return _startIdx;
          }

        public int endIdx()
          {
            return _endIdx;
          }

        public int wordRange()
          {
            return _wordRange;
          }

        public Set<String> words()
          {
            return _words;
          }

        /**
         * Orders chains by word range, smallest first. In a TreeSet this ordering also decides
         * equality, so two chains with the same word range count as one element and only the first
         * one added is kept.
         */
        public int compareTo(Object o)
          {
            WordChain owc = (WordChain)o;
            return wordRange() - owc.wordRange();
          }

        /**
         * Compares the word sets as sets: equal sizes plus every word of this chain present in the
         * other; order and positions are ignored.
         */
        public boolean hasSameWords(WordChain owc)
          {
            if (words().size() != owc.words().size())
              {
                return false;
              }
            for (Iterator<String> it = words().iterator();it.hasNext();)
              {
                if (!owc.words().contains(it.next()))
                  {
                    return false;
                  }
              }
            return true;
          }

        /**
         * Joins the words with "->" in the set's iteration order, which is alphabetical for the
         * TreeSet built by longestWordChains; an empty set gives null.
         */
        public String toString()
          {
            String s = null;
            for (Iterator<String> it = words().iterator();it.hasNext();)
              {
                if (s == null)
                  {
                    s = it.next();
                  }
                else
                  {
                    s += "->" + it.next();
                  }
              }
            return s;
          }
      }

    /**
     * Records where words from a target set occur, then groups nearby occurrences into WordChains.
     * Membership is tested with Set.contains on the already lowercased word, so only lowercase
     * target words can be found.
     */
    public static class WordCorrelationVisitor implements Visitor
      {
        /**
         * One occurrence of a target word: its ordinal among all visited words, its char offset
         * and the word; ordering by ordinal keeps _pwords in text order.
         */
        private static class PositionedWord implements Comparable
          {
            private int _nb;
            private int _idx;
            private String _word;

            public PositionedWord(int nb, int idx, String word)
              {
                _nb = nb;
                _idx = idx;
                _word = word;
              }

            public int index()
              {
                return _idx;
              }

            public String word()
              {
                return _word;
              }

            public int wordNumber()
              {
                return _nb;
              }

            public int compareTo(Object o)
              {
                PositionedWord opw = (PositionedWord)o;
                return wordNumber() - opw.wordNumber();
              }

            public String toString()
              {
                return word() + "[" + wordNumber() + "]";
              }
          }

        private Set<String> _words;
        private Set<PositionedWord> _pwords;
        /**
         * Ordinal of the next visited word; it counts every word passed in, not only targets, so
         * ordinal gaps measure distance in words.
         */
        private int _nb;

        public WordCorrelationVisitor(Set<String> words)
          {
            _words = words;
            _pwords = new TreeSet<PositionedWord>();
            _nb = 0;
          }

        public boolean visit(String word, int idx)
          {
            if (_words.contains(word))
              {
                _pwords.add(new PositionedWord(_nb,idx,word));
              }
            // Two target words with three other words between them get ordinals that differ by 4.
            _nb++;
            return true;
          }

        /**
         * Walks the occurrences in text order and splits them into groups wherever the ordinal gap
         * to the previous occurrence exceeds maxDistance; within a group each target word is kept
         * only at its first occurrence. Each group becomes a WordChain, and a group holding every
         * target word replaces all chains gathered so far. The result is null when no target word
         * was seen.
         */
        public List<WordChain> longestWordChains(int maxDistance)
          {
            Set<WordChain> chains = null;
            // Example with targets {a, b}, maxDistance 2 and words a x b y y y a: occurrences are
            // a at 0, b at 2 and a at 6; gap 2 keeps b in the first group, gap 4 closes it, giving
            // groups [a, b] and [a]; the first holds both targets, so it is the only chain
            // returned.
            for (int distance = 1;distance <= 5;distance++)
              {
                // Holds the target words not yet in the current group; removing a word both tests
                // and marks it.
                Set<String> words = new TreeSet<String>(_words);
                Vector<PositionedWord> pwc = new Vector<PositionedWord>();

                PositionedWord lw = null;

                Vector<Vector<PositionedWord>> foundChains = new Vector<Vector<PositionedWord>>();

                for (Iterator<PositionedWord> it = _pwords.iterator();it.hasNext();)
                  {
                    PositionedWord pw = it.next();
                    if (lw == null)
                      {
                        pwc.add(pw);
                        words.remove(pw.word());
                      }
                    else
                      {
                        // The gap is measured from lw, the previous occurrence even when that one
                        // was skipped as a repeat, so a run of repeated words keeps a group open.
                        int nb = pw.wordNumber() - lw.wordNumber();
                        if (nb <= maxDistance)
                          {
                            // A repeated word inside a group is skipped rather than ending the
                            // group.
                            if (words.remove(pw.word()))
                              {
                                pwc.add(pw);
                              }
                          }
                        else
                          {
                            // Gap too large: close the current group, copied because pwc is
                            // cleared and reused, and start a new group with this occurrence.
                            foundChains.add(new Vector<PositionedWord>(pwc));
                            pwc.clear();
                            pwc.add(pw);

                            // The new group starts with a fresh set of remaining targets, minus
                            // the word of the occurrence that opens it.
                            if (words.size() != _words.size())
                              {
                                words = new TreeSet<String>(_words);
                              }
                            words.remove(pw.word());
                          }
                      }
                    lw = pw;
                  }
                // The last group has no following gap to close it, so it is added here.
                if (!pwc.isEmpty())
                  {
                    foundChains.add(pwc);
                  }

                for (int i = 0;i < foundChains.size();i++)
                  {
                    Vector<PositionedWord> fwc = foundChains.get(i);
                    PositionedWord firstw = fwc.get(0);
                    PositionedWord lastw = fwc.get(fwc.size()-1);
                    Set<String> ws = new TreeSet<String>();
                    for (int j = 0;j < fwc.size();j++)
                      {
                        ws.add(fwc.get(j).word());
                      }

                    // The end offset adds the last word's length in code points to its start
                    // offset: for "cat" starting at offset 10 the chain ends at 13.
                    int unicodeLength = lastw.word().codePointCount(0, lastw.word().length());

                    // wordRange is the ordinal difference: a first word at ordinal 2 and a last at
                    // 7 give 5.
                    WordChain wc = new WordChain(firstw.index(), lastw.index()+unicodeLength, lastw.wordNumber()-firstw.wordNumber(), ws);

                    if (chains == null)
                      {
                        chains = new TreeSet<WordChain>();
                      }

                    // A chain holding every target word wins outright: everything gathered before
                    // is dropped and the remaining groups of this pass are not looked at.
                    if (wc.words().size() == _words.size())
                      {
                        chains.clear();
                        chains.add(wc);
                        break;
                      }
                    chains.add(wc);
                  }
              }

            return removeDuplicates(chains);
          }

        /**
         * The set iterates by ascending word range, so later entries with the same word set have a
         * range at least as large and are removed from the back; the shortest chain for each word
         * set remains. Null passes through as null.
         */
        private List<WordChain> removeDuplicates(Set<WordChain> chains)
          {
            if (chains == null)
              {
                return null;
              }
            Vector<WordChain> fcs = new Vector<WordChain>(chains);

            for (int i = 0;i < fcs.size();i++)
              {
                WordChain wc = fcs.get(i);
                for (int y = fcs.size()-1;y > i;y--)
                  {
                    if (wc.hasSameWords(fcs.get(y)))
                      {
                        fcs.remove(y);
                      }
                  }
              }
            return fcs;
          }
      }

    /**
     * Switches for the scanner, all off by default: incHyphens keeps inner hyphens inside words,
     * incTrailingHyphens emits the word before a hyphen that ends the text, incWildCards keeps '*'
     * inside words, incNumbers lets number-only words reach the visitor.
     */
    public static class Controls
      {
        public boolean incHyphens;
        public boolean incTrailingHyphens;
        public boolean incWildCards;
        public boolean incNumbers;

        public Controls()
          {
            incHyphens = false;
            incTrailingHyphens = false;
            incWildCards = false;
            incNumbers = false;
          }
      }

    /**
     * Shared instance used by the overloads without Controls; its fields are public, so changing
     * them changes the default for every such caller.
     */
    public static final Controls CONTROLS_DEFAULT = new Controls();

    public static final String WILDCARD = "*";

    public static void visit(String text, Visitor visitor)
      {
        visit(text,visitor,0,text.length());
      }

    public static void visit(String text, Visitor visitor, Controls ctrls)
      {
        visit(text,visitor,0,text.length(),ctrls);
      }

    public static void visit(String text, Visitor visitor, int fromIdx, int toIdx)
      {
        visit(text,visitor,fromIdx,toIdx,CONTROLS_DEFAULT);
      }

    /**
     * idx is the start of the word being built and i the current code point; a word is emitted
     * when a separator is met, and match moves idx past that separator. Offsets are char indexes.
     * toIdx beyond the text is clamped, while fromIdx is used as given.
     */
    public static void visit(String text, Visitor visitor, int fromIdx, int toIdx, Controls ctrls)
      {
        String word;

        if (toIdx > text.length())
          {
            toIdx = text.length();
          }
        int idx = fromIdx;
        for (int i = fromIdx;i < toIdx;)
          {
            boolean match = false;
            int cp = text.codePointAt(i);
            int cc = Character.charCount(cp);

            // Ideographs are checked first, so every code point in isIdeograph's ranges, even one
            // that is not a letter, becomes a one-code-point word: "ab", such a code point, then
            // "cd" gives three words, with the pending word flushed first.
            if (isIdeograph(cp))
              {
                match = true;
                if (idx < i)
                  {
                    word = text.substring(idx,i);
                    if (!checkAndVisit(word, visitor, idx, ctrls))
                      {
                        return;
                      }
                  }
                word = text.substring(i,i + cc);
                if (!checkAndVisit(word, visitor, i, ctrls))
                  {
                    return;
                  }
              }
            else if (ctrls.incHyphens && isHyphen(cp))
              {
                // A hyphen at the start of a word acts as a separator and is dropped, so "-abc"
                // yields "abc".
                if (idx == i)
                  {
                    match = true;
                  }
                else
                  {
                    int ni = i + cc;
                    // The end test uses the full text length, not toIdx, so within a shorter range
                    // the code point after toIdx still decides. A hyphen ending the text is
                    // dropped, and the letters before it are emitted only when incTrailingHyphens
                    // is set.
                    if (ni == text.length())
                      {
                        match = true;
                        if (ctrls.incTrailingHyphens)
                          {
                            word = text.substring(idx,i);
                            if (!checkAndVisit(word, visitor, idx, ctrls))
                              {
                                return;
                              }
                          }
                      }
                    else
                      {
                        int nc = text.codePointAt(ni);
                        // A hyphen followed by a separator ends the word, so "pre- and" yields
                        // "pre" and "and"; a hyphen followed by a letter or digit leaves match
                        // false, so "well-known" stays one word.
                        if (isWordBoundary(nc))
                          {
                            if (idx < i)
                              {
                                word = text.substring(idx, i);
                                if (!checkAndVisit(word, visitor, idx, ctrls))
                                  {
                                    return;
                                  }
                              }
                            match = true;
                          }
                      }
                  }
              }
            else if (ctrls.incWildCards && isWildCard(cp))
              {
                // With incWildCards, '*' stays inside the word, so "inter*" is passed on whole;
                // without it, '*' is a separator and only "inter" is emitted.
                match = false;
              }
            else if (isWordBoundary(cp))
              {
                // Anything here ends the pending word; consecutive separators produce no empty
                // word because idx already equals i.
                if (idx < i)
                  {
                    word = text.substring(idx, i);
                    if (!checkAndVisit(word, visitor, idx, ctrls))
                      {
                        return;
                      }
                  }
                match = true;
              }
            // Stepping by charCount keeps i on code point boundaries, so a surrogate pair is never
            // split.
            i += cc;
            if (match)
              {
                idx = i;
              }
          }

        // Flushes the word running up to toIdx; the visitor's result is not needed because the
        // scan ends here anyway.
        if (idx < toIdx)
          {
            word = text.substring(idx, toIdx);
            checkAndVisit(word, visitor, idx, ctrls);
          }
      }

    /**
     * True only for the bare "*"; a word that merely contains it is detected by hasWildcard.
     */
    public static boolean isWildcard(String expr)
      {
        return expr.equals(WILDCARD);
      }

    public static boolean hasWildcard(String expr)
      {
        if (expr == null)
          {
            return false;
          }
        if (expr.contains(WILDCARD))
          {
            return true;
          }
        return false;
      }

    /**
     * Gives the text before the first '*', as "inter" for "inter*"; null when there is no '*' or
     * it comes first, so an empty prefix is never returned.
     */
    public static String wildcardPrefix(String expr)
      {
        int idx = expr.indexOf(WILDCARD);
        if (idx <= 0)
          {
            return null;
          }
        return expr.substring(0, idx);
      }

    /**
     * Expects a pattern built by wildcardPatternMatchString: for "^inter.*" the first '*' is at
     * index 7, and substring(1, 6) cuts off the leading '^' and the '.' before the star, giving
     * "inter". A pattern with no '*' gives null.
     */
    public static String wildcardPrefix(Pattern p)
      {
        String ps = p.pattern();
        int idx = ps.indexOf(WILDCARD);
        if (idx == -1)
          {
            return null;
          }
        return ps.substring(1, idx - 1);
      }

    /**
     * Turns each '*' into ".*" and anchors at the start: "inter*" becomes "^inter.*". Other regex
     * metacharacters in expr are not escaped and keep their regex meaning.
     */
    public static String wildcardPatternMatchString(String expr)
      {
        expr = "^" + expr.replace(WILDCARD, ".*");
        return expr;
      }

    public static Pattern wildcardPatternMatch(String expr)
      {
        return Pattern.compile(TextToWord.wildcardPatternMatchString(expr));
      }

    /**
     * Same pattern, compiled with CASE_INSENSITIVE unless caseSensitive is true.
     */
    public static Pattern wildcardPatternMatch(String expr, boolean caseSensitive)
      {
        int flags = 0;
        if (!caseSensitive)
          {
            flags |= Pattern.CASE_INSENSITIVE;
          }
        return Pattern.compile(wildcardPatternMatchString(expr), flags);
      }

    /**
     * Maps each word to a string token or, when expandWildcards is set and the word contains '*',
     * to a pattern token from wildcardPatternMatch, which compiles without CASE_INSENSITIVE. Order
     * follows the collection; null gives null.
     */
    public static List<TextToken> textTokens(Collection<String> words, boolean expandWildcards)
      {
        if (words == null)
          {
            return null;
          }
        List<TextToken> toks = new ArrayList<TextToken>(words.size());
        for (String w : words)
          {
            if (expandWildcards && hasWildcard(w))
              {
                toks.add(new TextPatternToken(wildcardPatternMatch(w)));
              }
            else
              {
                toks.add(new TextStringToken(w));
              }
          }
        return toks;
      }

    /**
     * Number-only words are skipped unless incNumbers is set, and skipping returns true so the
     * scan goes on. Words are lowercased with the default locale first, so visitors only ever
     * receive lowercase words.
     */
    private static boolean checkAndVisit(String word, Visitor v, int idx, Controls ctrls)
      {
        if (!ctrls.incNumbers && isNumber(word))
          {
            return true;
          }
        return v.visit(word.toLowerCase(), idx);
      }

    /**
     * Every code point must be a digit, with one exception: 'x' or 'X' at index 1. So "0x12"
     * counts as a number while "0x1F" does not, because 'F' at index 3 fails the digit test; an
     * empty string counts as a number.
     */
    public static boolean isNumber(String word)
      {
        for (int i = 0;i < word.length();i++)
          {
            if (!Character.isDigit(word.codePointAt(i)))
              {
                if (i == 1) // Hex number
                  {
                    char ch = word.charAt(i);
                    if ((ch == 'x') || (ch == 'X'))
                      {
                        continue;
                      }
                  }
                return false;
              }
          }
        return true;
      }

    /**
     * Keeps the words isNumber rejects, in the collection's order; null gives null.
     */
    public static List<String> filterOutNumbers(Collection<String> words)
      {
        if (words == null)
          {
            return null;
          }
        ArrayList<String> fws = new ArrayList<String>(words.size());
        for (String word : words)
          {
            if (!isNumber(word))
              {
                fws.add(word);
              }
          }
        return fws;
      }

    /**
     * Scans the text before idx and gives the start of the nb-th word counting back from idx; a
     * word that idx falls inside counts, cut at idx. For "a b c d" with idx 7 and nb 2 the window
     * ends as [4, 6], so the result is 4, the start of "c". With fewer than nb words it gives the
     * first word's offset, with none 0, and with idx 0 it gives -1.
     */
    public static int indexOfPreviousWord(String text, int idx, int nb)
      {
        if (idx == 0)
          {
            return -1;
          }

        LastNWordsVisitor lnw = new LastNWordsVisitor(nb);
        TextToWord.visit(text, lnw, 0, idx);
        return lnw.indexOf(0);
      }

    /**
     * Gives the start of the nb-th word from idx onward, counting from 1, or -1 if there are not
     * that many; if idx falls inside a word, its remaining part counts as the first word.
     */
    public static int indexOfNextWord(String text, int idx, int nb)
      {
        NthWordVisitor nth = new NthWordVisitor(nb);
        TextToWord.visit(text, nth, idx, text.length());
        return nth.index();
      }

    public static Set<String> uniqueWords(String text)
      {
        return uniqueWords(text,0,Integer.MAX_VALUE);
      }

    public static Set<String> uniqueWords(String text, Controls ctrls)
      {
        return uniqueWords(text,0,Integer.MAX_VALUE,ctrls);
      }

    public static Set<String> uniqueWords(String text, int minWordLength, int maxWordLength)
      {
        return uniqueWords(text,minWordLength,maxWordLength,CONTROLS_DEFAULT);
      }

    /**
     * Null rather than an empty set when no word passes the length filter.
     */
    public static Set<String> uniqueWords(String text, int minWordLength, int maxWordLength, Controls ctrls)
      {
        UniqueWordsVisitor uwv = new UniqueWordsVisitor(minWordLength,maxWordLength);
        TextToWord.visit(text,uwv,ctrls);
        return uwv.words();
      }

    public static List<String> allWords(String text)
      {
        return allWords(text,0,Integer.MAX_VALUE,CONTROLS_DEFAULT);
      }

    public static List<String> allWords(String text, Controls ctrls)
      {
        return allWords(text,0,Integer.MAX_VALUE,ctrls);
      }

    /**
     * toIndex may exceed the text length, as the Integer.MAX_VALUE of the shorter overloads does,
     * because visit clamps it; text without words gives null.
     */
    public static List<String> allWords(String text, int fromIndex, int toIndex, Controls ctrls)
      {
        AllWordsVisitor awv = new AllWordsVisitor();
        TextToWord.visit(text,awv,fromIndex,toIndex,ctrls);
        return awv.words();
      }

    /**
     * The word is wrapped as a plain string token, so a '*' in it is not expanded.
     */
    public static boolean contains(String text, String word)
      {
        return containsToken(text, new TextStringToken(word));
      }

    public static boolean containsToken(String text, TextToken word)
      {
        ContainsWordVisitor fwv = new ContainsWordVisitor(word);
        visit(text,fwv);
        return fwv.found();
      }

    /**
     * Builds plain string tokens, so '*' has no wildcard meaning here.
     */
    public static boolean containsAny(String text, Collection<String> words)
      {
        List<TextToken> toks = new ArrayList<TextToken>(words.size());
        for (String w : words)
          {
            toks.add(new TextStringToken(w));
          }
        return TextToWord.containsAnyToken(text,toks);
      }

    public static boolean containsAnyToken(String text, Collection<TextToken> words)
      {
        ContainsAnyWordVisitor fwv = new ContainsAnyWordVisitor(words);
        visit(text,fwv);
        return fwv.found();
      }

    /**
     * textTokens with false yields plain string tokens only, so '*' is not expanded.
     */
    public static boolean containsAll(String text, Collection<String> words)
      {
        return containsAllTokens(text,textTokens(words,false));
      }

    /**
     * An empty collection gives true.
     */
    public static boolean containsAllTokens(String text, Collection<TextToken> words)
      {
        ContainsAllWordsVisitor fwv = new ContainsAllWordsVisitor(words);
        visit(text,fwv);
        return fwv.found();
      }

    /**
     * Counts how many distinct entries of words occur in the text, ignoring case, not how often
     * they occur.
     */
    public static int numberOfWordMatches(String text, Collection<String> words)
      {
        CountEachWordVisitor cew = new CountEachWordVisitor(words);
        visit(text,cew);
        return cew.numberOfWordMatches();
      }

    /**
     * Tests the code point against a fixed list of inclusive ranges; any match makes the scanner
     * emit that code point as a word of its own.
     */
    private static boolean isIdeograph(int ch)
      {
        // Korean Ideographs
        if ((ch >= 0x1100) && (ch <= 0x11FF))
          {
            return true;
          }

        // Below this value only the first range can match, so the remaining tests are skipped.
        if (ch < 0x2E80)
          {
            return false;
          }

        // Chinese Ideographs
        if ((ch >= 0x2E80) && (ch <= 0x2EFF))
          {
            return true;
          }
        if ((ch >= 0x2F00) && (ch <= 0x2FDF))
          {
            return true;
          }
        if ((ch >= 0x2FF0) && (ch <= 0x2FFF))
          {
            return true;
          }
        if ((ch >= 0x3000) && (ch <= 0x303F))
          {
            return true;
          }
        if ((ch >= 0x3040) && (ch <= 0x309F))
          {
            return true;
          }
        if ((ch >= 0x30A0) && (ch <= 0x30FF))
          {
            return true;
          }
        if ((ch >= 0x3100) && (ch <= 0x312F))
          {
            return true;
          }
        if ((ch >= 0x3130) && (ch <= 0x318F))
          {
            return true;
          }
        if ((ch >= 0x3190) && (ch <= 0x319F))
          {
            return true;
          }
        if ((ch >= 0x31A0) && (ch <= 0x31BF))
          {
            return true;
          }
        if ((ch >= 0x31C0) && (ch <= 0x31EF))
          {
            return true;
          }
        if ((ch >= 0x31F0) && (ch <= 0x31FF))
          {
            return true;
          }
        if ((ch >= 0x3200) && (ch <= 0x32FF))
          {
            return true;
          }
        if ((ch >= 0x3300) && (ch <= 0x33FF))
          {
            return true;
          }
        if ((ch >= 0x3400) && (ch <= 0x4DFF))
          {
            return true;
          }
        if ((ch >= 0x4000) && (ch <= 0xA48F))
          {
            return true;
          }
        if ((ch >= 0x4E00) && (ch <= 0x9FFF))
          {
            return true;
          }

        // Korean Ideographs
        if ((ch >= 0xAC00) && (ch <= 0xD7AF))
          {
            return true;
          }
        if ((ch >= 0xA490) && (ch <= 0xA4CF))
          {
            return true;
          }

        // Chinese Ideographs
        if ((ch >= 0xF900) && (ch <= 0xFAFF))
          {
            return true;
          }
        if ((ch >= 0xFE30) && (ch <= 0xFE4F))
          {
            return true;
          }
        if ((ch >= 0x20000) && (ch <= 0x2A6DF))
          {
            return true;
          }
        if ((ch >= 0x2F800) && (ch <= 0x2FA1F))
          {
            return true;
          }

        return false;
      }

    /**
     * Only the ASCII '-' counts; other dash code points are handled as ordinary separators.
     */
    private static boolean isHyphen(int ch)
      {
        if (ch == '-')
          {
            return true;
          }
        return false;
      }

    private static boolean isWildCard(int ch)
      {
        if (ch == '*')
          {
            return true;
          }
        return false;
      }

    /**
     * '_' is treated as part of a word, so "snake_case" stays one word; any other code point that
     * is not a letter or digit is a separator, including '-' and '*' when the controls do not
     * claim them.
     */
    private static boolean isWordBoundary(int ch)
      {
        if (ch == '_')
          {
            return false;
          }
        if (Character.isLetterOrDigit(ch))
          {
            return false;
          }
        return true;
      }

    // A word is valid if it has at least one character that is not punctuation
    private static boolean validWord(String word)
      {
        // The empty string is invalid. Only the ASCII punctuation listed below counts, checked per
        // char; any other char, including a space or non-ASCII punctuation, makes the word valid:
        // "--" is invalid, "a-" valid.
        if (word.length() == 0)
          {
            return false;
          }

        for (int i = 0;i < word.length();i++)
          {
            switch (word.charAt(i))
              {
              case '!':
              case '"':
              case '#':
              case '$':
              case '%':
              case '&':
              case '\'':
              case '(':
              case ')':
              case '*':
              case '+':
              case ',':
              case '-':
              case '.':
              case '/':
              case ':':
              case ';':
              case '<':
              case '=':
              case '>':
              case '?':
              case '@':
              case '[':
              case '\\':
              case ']':
              case '^':
              case '_':
              case '`':
              case '{':
              case '|':
              case '}':
              case '~':
                break;
              default:
                return true;
              }
          }
        return false;
      }
  }
