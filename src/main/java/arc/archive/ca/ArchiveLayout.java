/*
 * Magic number and format version of the archive, which ArchiveArcInput gives its reader when
 * skipMagicVersion is set.
 */
package arc.archive.ca;

public class ArchiveLayout {

    // ======================================================================
    // Fields
    // ======================================================================
    public static final long MAGIC = 132623518077183L;

    public static final int VERSION = 3;
}
