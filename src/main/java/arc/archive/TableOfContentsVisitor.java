/*
 * A callback applied to each table-of-contents entry; visit returns a boolean and may throw.
 */
package arc.archive;

public interface TableOfContentsVisitor {

    public boolean visit(TableOfContentsEntry e) throws Throwable;

}
