package arc.dictionary;

import java.util.List;

/**
 * One page of terms plus the total count of all matches, so callers can page through them.
 */
public class DictionaryTermList {
    private int _total;
    private List<String> _terms;

    public DictionaryTermList(
        int total,
        List<String> terms) {
        // Total may be larger than terms.size() when the list holds only a range.
        _total = total;
        _terms = terms;
    }

    /**
     * Return the total number of terms
     */
    public int totalNumberOfTerms() { return _total; }

    /**
     * List of terms
     */
    public List<String> terms() { return _terms; }
}
