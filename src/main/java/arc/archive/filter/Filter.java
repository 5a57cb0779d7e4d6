/*
 * A predicate that decides whether an archive entry is selected.
 */
package arc.archive.filter;

import arc.archive.ArchiveInput;

public interface Filter {

	public boolean matches(ArchiveInput.Entry e);
}
