/*
 * A directory node of an in-memory archive tree that keeps its child entries in insertion order
 * and finds them by a linear scan of names.
 */
package arc.archive.directory;

import arc.utils.ListUtil;

import java.util.List;

public class ArchiveCollectionEntry extends ArchiveDirectoryEntry {

	private List<ArchiveDirectoryEntry> _members;

	public ArchiveCollectionEntry(String name) {

		// A collection has no ordinal, type or size of its own, so -1, null and 0 are stored.
		super((long) -1, name, null, 0);
	}

	@Override
	public boolean isDirectory() {

		return true;
	}

	public ArchiveCollectionEntry createCollection(String name) throws Throwable {

		// A collection with the same name, matched case-sensitively, is reused so that repeated
		// paths share one node; a leaf with that name makes this throw.
		if (_members != null) {
			for (ArchiveDirectoryEntry ce : _members) {
				if (ce.name().equals(name)) {
					if (ce instanceof ArchiveCollectionEntry) {
						return (ArchiveCollectionEntry) ce;
					}
					throw new Exception(
							"Attempting to create collection / directory that already exists as non-directory entry: "
									+ name);
				}
			}
		}

		ArchiveCollectionEntry ce = new ArchiveCollectionEntry(name);
		_members = ListUtil.addTo(_members, ce);
		return ce;
	}

	public void addLeaf(ArchiveDirectoryEntry le) {

		_members = ListUtil.addTo(_members, le);
	}

	public int numberOfMembers() {

		return ListUtil.size(_members);
	}

	public List<ArchiveDirectoryEntry> members() {

		return _members;
	}

	public ArchiveDirectoryEntry member(String name,
			boolean caseSensitiveLookup) {

		if (_members == null) {
			return null;
		}

		// The first match in insertion order wins, so without case sensitivity both "A" and "a"
		// find whichever of the two was added first.
		for (ArchiveDirectoryEntry de : _members) {
			if (caseSensitiveLookup) {
				if (de.name().equals(name)) {
					return de;
				}
			}
			else if (de.name().equalsIgnoreCase(name)) {
				return de;
			}
		}

		return null;
	}

}
