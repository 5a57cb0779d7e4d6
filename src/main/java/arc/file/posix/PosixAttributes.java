package arc.file.posix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * POSIX file attributes.
 */
public class PosixAttributes {

	/**
	 * The permissions in the order of their mode bits, from 0400 down to 0001.
	 */
	private static final PosixFilePermission[] PERMISSIONS = { PosixFilePermission.OWNER_READ,
			PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
			PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
			PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE };

	private PosixAttributes() {
	}

	/**
	 * Sets the permission bits of the file from the UNIX mode (e.g. 0755). Throws
	 * UnsupportedOperationException if the file system is not POSIX.
	 */
	public static void setMode(File f, int mode) throws IOException {
		// Start from an empty set: setPosixFilePermissions replaces every permission, so bits that
		// are not set are removed.
		Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
		for (int i = 0; i < PERMISSIONS.length; i++) {
			// 0400 >> i walks the nine bits: i = 0 is 0400 (owner read) and i = 8 is 0001 (others
			// execute). Mode 0755 gives owner rwx, group rx and others rx. Higher bits such as
			// setuid are ignored.
			if ((mode & (0400 >> i)) != 0) {
				perms.add(PERMISSIONS[i]);
			}
		}
		Files.setPosixFilePermissions(f.toPath(), perms);
	}
}
