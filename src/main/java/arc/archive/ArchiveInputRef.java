package arc.archive;

/**
 * Abstract class that can be derived from in order to provide a reference to an
 * open archive.
 * 
 *
 */
public abstract class ArchiveInputRef {

    private ArchiveInput _ai;

    /**
     * Traverse the archive and populate the table of contents. Call the
     * specified visitor for each match.
     * 
     * @param tcv
     *            The visitor - visits each element.
     * @throws Throwable
     */
    public void visitTableOfContents(TableOfContentsVisitor tcv)
            throws Throwable {
        // The archive is opened lazily on first use.
        if (_ai == null) {
            _ai = open();
        }
        _ai.visitTableOfContents(tcv);
    }

    public ArchiveInput.Entry get(long pos) throws Throwable {
        if (_ai == null) {
            _ai = open();
        } else if (pos < _ai.position() && !_ai.canReset()) {
            _ai.close();
            _ai = open();
        }
        return _ai.get(pos);
    }

    public void close() throws Throwable {
        if (_ai != null) {
            _ai.close();
            _ai = null;
        }
    }

    /**
     * Implement this method to return the open archive from which content can
     * be accessed.
     * 
     * @return An open archive
     * @throws Throwable
     */
    protected abstract ArchiveInput open() throws Throwable;

}
