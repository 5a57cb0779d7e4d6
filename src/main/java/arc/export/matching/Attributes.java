/*
 * Holds the per-asset settings passed along with each consume call: asset name, export start and
 * end times, length, checksum, archive settings and three flags. Every field is plain get/set
 * state with no validation, and duplicate() produces a field-by-field copy so a caller can vary
 * one setting without touching the source.
 */
package arc.export.matching;

import java.util.Date;

public class Attributes {

    private String _assetName;

    private Date _exportStartTime;

    private Date exportEndTime;

    private long _length;

    private long _csum;

    private ArchiveAttributes _archive;

    private boolean _downloadingMeta;

    private boolean _checkIfExists;

    /*
     * Whether to ignore the case of names. Default is false.
     */
    private boolean _ignoreCase;

    /**
     * Starts with null references, -1 for both length and checksum, and all three flags false;
     * callers that need other values set them afterwards.
     */
    public Attributes() {

        _assetName = null;
        _exportStartTime = null;
        exportEndTime = null;
        _length = -1;
        _csum = -1;
        _archive = null;
        _downloadingMeta = false;
        _checkIfExists = false;
        _ignoreCase = false;
    }

    public String assetName() {

        return _assetName;
    }

    public void setAssetName(String name) {

        _assetName = name;
    }

    public Date exportStartTime() {

        return _exportStartTime;
    }

    public void setExportStartTime(Date time) {

        _exportStartTime = time;
    }

    public Date exportEndTime() {

        return exportEndTime;
    }

    public void setExportEndTime(Date time) {

        exportEndTime = time;
    }

    public long length() {

        return _length;
    }

    public void setLength(long length) {

        _length = length;
    }

    public long checkSum() {

        return _csum;
    }

    public void setCheckSum(long csum) {

        _csum = csum;
    }

    public ArchiveAttributes archiveAttributes() {

        return _archive;
    }

    public void setArchiveAttributes(ArchiveAttributes attr) {

        _archive = attr;
    }

    public boolean downloadingMeta() {

        return _downloadingMeta;
    }

    public void setDownloadingMeta(boolean downloadingMeta) {

        _downloadingMeta = downloadingMeta;
    }

    public boolean checkIfExists() {

        return _checkIfExists;
    }

    public void setCheckIfExists(boolean checkIfExists) {

        _checkIfExists = checkIfExists;
    }

    /**
     * Copies every field, including ignore-case, into a new instance. The Date and
     * ArchiveAttributes fields are copied by reference, so changing one of those objects through
     * the copy also changes what the original sees; the primitives and the name string are
     * independent.
     */
    public Attributes duplicate() {

        Attributes aa = new Attributes();

        aa._assetName = _assetName;
        aa._exportStartTime = _exportStartTime;
        aa.exportEndTime = exportEndTime;
        aa._length = _length;
        aa._csum = _csum;
        aa._archive = _archive;
        aa._checkIfExists = _checkIfExists;
        aa._downloadingMeta = _downloadingMeta;
        aa._ignoreCase = _ignoreCase;
        return aa;
    }

    public void setIgnoreCase(boolean ignoreCase) {

        _ignoreCase = ignoreCase;
    }

    public boolean ignoreCase() {

        return _ignoreCase;
    }
}
