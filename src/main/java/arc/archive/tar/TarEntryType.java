package arc.archive.tar;

/**
 * The kinds of entry a tar header can describe.
 */
public enum TarEntryType {
	FILE,
	DIRECTORY,
	CHAR_SPECIAL,
	BLOCK_SPECIAL,
	FIFO,
	SYMLINK,
	/** Extended (PAX) header for the entry that follows. */
	FILE_PAX,
	/** Global extended (PAX) header for all the entries that follow. */
	FILE_GLOBAL_PAX,
	/** GNU long name: the path of the entry that follows. */
	GNU_LONG_NAME,
	/**
	 * Entries of a kind not named above.
	 */
	OTHER
}
