/*
 * Builds an in-memory tree of an archive's contents by visiting its table of contents and filing
 * each entry under collections made from its slash-separated name.
 */
package arc.archive.directory;

import arc.archive.ArchiveInputRef;
import arc.archive.TableOfContentsEntry;
import arc.archive.TableOfContentsVisitor;
import arc.utils.Path;

public class ArchiveDirectory {

	private ArchiveCollectionEntry _root;

	public ArchiveDirectory() {

	}

	public ArchiveCollectionEntry root() {

		return _root;
	}

	public void load(final ArchiveInputRef ai) throws Throwable {

		// Each load starts from a fresh root, dropping any earlier tree.
		_root = new ArchiveCollectionEntry("/");

		ai.visitTableOfContents(new TableOfContentsVisitor() {
			public boolean visit(TableOfContentsEntry te) throws Throwable {

				insertIntoDirectory(ai, te);
				return true;
			}
		});
	}

	private void insertIntoDirectory(ArchiveInputRef ai, TableOfContentsEntry te)
			throws Throwable {

		String name = te.name();

		while (name.startsWith("/")) {
			name = name.substring(1);
		}

		// For "/a/b/c.txt" the leading slash is stripped, giving [a, b, c.txt]; collections a and
		// b are created or reused, and the last part is left for the leaf.
		String[] path = name.split("/");
		ArchiveCollectionEntry pe = _root;
		for (int i = 0; i < path.length - 1; i++) {
			pe = pe.createCollection(path[i]);
		}

		pe.addLeaf(new ArchiveLeafEntry(ai, te.ordinal(), Path.name(te.name(),
				"/"), te.type(), te.size()));
	}
}
