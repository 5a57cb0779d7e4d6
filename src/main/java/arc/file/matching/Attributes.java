/*
 * Carries the values gathered for one matched file as a mutable bean: naming, MIME types, times,
 * length, checksum, archive settings, geometry, metadata and licences. Construct.process creates a
 * fresh instance for each consumed file and lets ConstructMetadata.processMetadata fill it before
 * passing it to the compiler's consume step. duplicate makes a shallow copy, so the two instances
 * share any objects and collections they hold.
 */
package arc.file.matching;

import arc.utils.CheckSumGenerator;
import arc.utils.CollectionUtil;
import arc.xml.XmlDoc;

import java.util.Collection;
import java.util.Date;

public class Attributes {

    private String _sourceFilePath;

    private String _assetName;
    private String _assetNamespace;
    private boolean _relativeAssetNamespace;

    private String _logicalMimeType;
    private String _encapsulationMimeType;

    private Date _acquisitionStartTime = null;
    private Date _acquisitionEndTime = null;

    /**
     * -1 marks a length that has not been set, which keeps it distinct from a real length of 0.
     */
    private long _length;
    private CheckSumGenerator _csum;

    private ArchiveAttributes _archive;

    private XmlDoc.Element _geoShape = null;

    private Collection<XmlDoc.Element> _meta = null;

    private Collection<String> _licences = null;

    /**
     * Every value starts unset: nulls, false for the relative namespace and -1 for length.
     */
    public Attributes() {
        _sourceFilePath = null;
        _assetName = null;
        _assetNamespace = null;
        _relativeAssetNamespace = false;
        _logicalMimeType = null;
        _encapsulationMimeType = null;
        _length = -1L;
        _csum = null;
        _archive = null;
        _licences = null;
    }

    public String sourceFilePath() {
        return _sourceFilePath;
    }

    public void setSourceFilePath(String path) {
        _sourceFilePath = path;
    }

    public String assetName() {
        return _assetName;
    }

    public void setAssetName(String name) {
        _assetName = name;
    }

    public String assetNamespace() {
        return _assetNamespace;
    }

    public void setAssetNamespace(String namespace) {
        _assetNamespace = namespace;
    }

    public boolean relativeAssetNamespace() {
        return _relativeAssetNamespace;
    }

    public void setRelativeAssetNamespace(boolean relative) {
        _relativeAssetNamespace = relative;
    }

    public String logicalMimeType() {
        return _logicalMimeType;
    }

    public void setLogicalMimeType(String type) {
        _logicalMimeType = type;
    }

    public String encapsulationMimeType() {
        return _encapsulationMimeType;
    }

    public void setEncapsulationMimeType(String type) {
        _encapsulationMimeType = type;
    }

    public Date acquisitionStartTime() {
        return _acquisitionStartTime;
    }

    public void setAcquisitionStartTime(Date time) {
        _acquisitionStartTime = time;
    }

    public Date acquisitionEndTime() {
        return _acquisitionEndTime;
    }

    public void setAcquisitionEndTime(Date time) {
        _acquisitionEndTime = time;
    }

    public long length() {
        return _length;
    }

    public void setLength(long length) {
        _length = length;
    }

    public CheckSumGenerator checkSum() {
        return _csum;
    }

    public void setCheckSum(CheckSumGenerator csum) {
        _csum = csum;
    }

    public ArchiveAttributes archiveAttributes() {
        return _archive;
    }

    public void setArchiveAttributes(ArchiveAttributes attr) {
        _archive = attr;
    }

    /**
     * Delegates to CollectionUtil.isNotEmpty, so an empty metadata collection counts the same as
     * none.
     */
    public boolean hasMetadata() {
        return CollectionUtil.isNotEmpty(_meta);
    }

    public Collection<XmlDoc.Element> metadata() {
        return _meta;
    }

    public void setMetadata(Collection<XmlDoc.Element> meta) {
        _meta = meta;
    }

    public XmlDoc.Element geoShape() {
        return _geoShape;
    }

    public void setGeoShape(XmlDoc.Element gs) {
        _geoShape = gs;
    }

    public boolean hasLicences() {
        return CollectionUtil.isNotEmpty(_licences);
    }

    public Collection<String> licences() {
        return _licences;
    }

    /**
     * The result of addTo is stored back because the collection may only come into being on this
     * first add.
     */
    public void addLicence(String licence) {
        _licences = CollectionUtil.addTo(_licences, licence);
    }

    /**
     * Replaces any licences added earlier with the given collection.
     */
    public void setLicences(Collection<String> licences) {
        _licences = licences;
    }

    /**
     * Copies every field by reference. Mutating a shared collection or object through one instance
     * is visible in the other, while replacing a field through a setter affects only that
     * instance.
     */
    public Attributes duplicate() {

        Attributes aa = new Attributes();

        aa._sourceFilePath = _sourceFilePath;
        aa._assetName = _assetName;
        aa._assetNamespace = _assetNamespace;
        aa._relativeAssetNamespace = _relativeAssetNamespace;
        aa._logicalMimeType = _logicalMimeType;
        aa._encapsulationMimeType = _encapsulationMimeType;
        aa._acquisitionStartTime = _acquisitionStartTime;
        aa._acquisitionEndTime = _acquisitionEndTime;
        aa._length = _length;
        aa._csum = _csum;
        aa._archive = _archive;
        aa._geoShape = _geoShape;
        aa._meta = _meta;
        aa._licences = _licences;

        return aa;
    }
}
