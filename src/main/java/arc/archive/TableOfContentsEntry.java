/*
 * An immutable record of one table-of-contents entry: its ordinal, name, type as a string and
 * size.
 */
package arc.archive;

public class TableOfContentsEntry {

    private long _nb;
    private String _name;
    private String _type;
    private long _size;

    public TableOfContentsEntry(long nb, String name, String type, long size) {
        _nb = nb;
        _name = name;
        _type = type;
        _size = size;
    }

    /**
     * Returns the nb value given to the constructor.
     */
    public long ordinal() {
        return _nb;
    }

    public String name() {
        return _name;
    }

    public String type() {
        return _type;
    }

    public long size() {
        return _size;
    }

}
