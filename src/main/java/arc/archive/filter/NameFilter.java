/*
 * Selects entries whose full name equals the given string exactly, with case counting.
 */
package arc.archive.filter;

import arc.archive.ArchiveInput;

public class NameFilter implements Filter {

	private String _name;

	public NameFilter(String name) {

		_name = name;
	}

	public boolean matches(ArchiveInput.Entry e) {

		return _name.equals(e.name());
	}

	public String toString() {

		return "NameFilter: " + _name;
	}
}
