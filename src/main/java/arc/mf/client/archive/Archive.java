package arc.mf.client.archive;

import arc.archive.ArchiveRegistry;

/**
 * Makes sure every supported archive format is registered with the shared ArchiveRegistry.
 */
public class Archive {

	/**
	 * The registry registers the formats once, when it is first loaded; this loads it.
	 */
	public static void declareSupportForAllTypes() {
		ArchiveRegistry.factories();
	}

}
