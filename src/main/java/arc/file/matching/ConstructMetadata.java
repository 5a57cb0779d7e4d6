/*
 * Collects XML metadata for a file or directory and turns it into asset attributes.
 * processMetadata does nothing unless generation is switched on. Otherwise it runs each registered
 * generator against the context and its folder, and pools the elements they return. Matching
 * transformers then add to or remove from that pool, and the pool is finally sorted into
 * Attributes. Elements with recognised names (geoshape, name, namespace, licences, acquisition
 * times, asset) set their own attributes; every other element is passed on as the attributes'
 * metadata.
 */
package arc.file.matching;

import arc.file.matching.metadata.interfaces.MetadataGenerator;
import arc.file.matching.metadata.interfaces.MetadataTransformer;
import arc.utils.CollectionUtil;
import arc.utils.DateTime;
import arc.utils.FileUtil;
import arc.utils.ListUtil;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ConstructMetadata {

    public static final String METADATA_ASSET = "asset";
    public static final String METADATA_ASSET_ACQUISITION_START = "acquisition-start";
    public static final String METADATA_ASSET_ACQUISITION_END = "acquisition-end";
    public static final String METADATA_GEOSHAPE = "geoshape";
    public static final String METADATA_ASSET_NAME = "name";
    public static final String METADATA_ASSET_NAMESPACE = "namespace";
    public static final String METADATA_ASSET_LICENCES = "licences";
    public static final String METADATA_ASSET_LICENCE = "licence";

    // Metadata Element containing text content that is not a valid XML document.
    // A generator that generates unknown metadata must wrap it in a document element with the following name
    // to be included or used in metadata transformations.
    public static final String UNKNOWN_METADATA = "raw-xml";

    public static class ConstructMetadataException extends Exception {
        public ConstructMetadataException(File context, Throwable t) {
            // The message names the file in Unix form, then gives the message of t and of each of
            // its causes, one per line.
            super("An error occured extracting metadata for file '" + FileUtil.convertToUnixPath(context) + "'.\n" + mergeInnerExceptionMessages(t), t);
        }

        public ConstructMetadataException(List<File> contexts, Throwable t) {
            super("An error occured extracting metadata for files " + mergeFilePaths(contexts) + ". \n" + mergeInnerExceptionMessages(t), t);
        }

        /**
         * Joins paths as quoted, comma-separated text; for files a and b the loop builds "'a',
         * 'b', " and the delete trims the trailing comma and space to "'a', 'b'". An empty list
         * yields an empty string.
         */
        private static String mergeFilePaths(List<File> files) {
            StringBuilder sb = new StringBuilder();
            for (File f : files) {
                sb.append(String.format("'%s', ", FileUtil.convertToUnixPath(f)));
            }
            if (sb.toString().length() > 0) {
                sb.delete(sb.length() - 2, sb.length());
            }
            return sb.toString();
        }

        /**
         * Walks the cause chain recursively, appending each message followed by a newline; a null
         * message is concatenated as the text null.
         */
        private static String mergeInnerExceptionMessages(Throwable t) {
            String msg = t.getMessage() + "\n";
            Throwable inner = t.getCause();
            if (inner != null) {
                msg += mergeInnerExceptionMessages(inner);
            }
            return msg;
        }
    }

    /**
     * Generation starts switched off, so processMetadata returns at once until
     * setGenerateMetadata(true) is called.
     */
    public ConstructMetadata() {
        _generateMetadata = false;
    }

    /**
     * Indicates if pre-existing metadata should be merged.
     */
    public boolean mergeMetadata() {
        return _mergeMetadata;
    }

    public void setMergeMetadata(boolean mergeMetadata) {

        _mergeMetadata = mergeMetadata;
    }

    /**
     * Indicates if metadata is to be generated automatically use metadata
     * generators registered in the construct.
     */
    public boolean generateMetadata() {
        return _generateMetadata;
    }

    public void setGenerateMetadata(boolean generateMetadata) {
        _generateMetadata = generateMetadata;
    }

    public List<MetadataGenerator> metadataGenerators() {
        return _metadataGenerators;
    }

    public void addMetadataGenerator(MetadataGenerator generator) {
        // The list is created on the first add, so metadataGenerators() returns null until then.
        if (_metadataGenerators == null) {
            _metadataGenerators = new ArrayList<>();
        }
        _metadataGenerators.add(generator);
    }

    public List<MetadataTransformer> metadataTransformers() {
        return _metadataTransformers;
    }

    public void addMetadataTransformer(MetadataTransformer transformer) {
        // Created lazily like the generator list, so metadataTransformers() can return null.
        if (_metadataTransformers == null) {
            _metadataTransformers = new ArrayList<>();
        }
        _metadataTransformers.add(transformer);
    }

    /**
     * Automatically generates metadata using the config plugins specified in the construct.
     *
     * @param context Context file .
     * @param attrs   The attributes to be asserted
     * @throws Throwable
     */
    public void processMetadata(File context, Attributes attrs) throws Throwable {
        if (!generateMetadata()) {
            return;
        }

        List<XmlDoc.Element> docs = null;
        List<MetadataGenerator> mgs = metadataGenerators();
        // A null or empty generator list skips transformation and attribute extraction as well,
        // leaving attrs untouched.
        if (!ListUtil.isEmpty(mgs)) {

            // Generate metadata from all the generators
            File folder = context.isDirectory() ? context : context.getParentFile();
            // Each generator receives the context and its folder: the context itself when it is a
            // directory, otherwise its parent. Null generators and null results are skipped, and
            // docs stays null if nothing is produced.
            for (MetadataGenerator mg : mgs) {
                if (mg != null) {
                    List<XmlDoc.Element> meta = mg.generate(context, folder);
                    if (meta != null) {
                        for (XmlDoc.Element el : meta) {
                            docs = ListUtil.addTo(docs, el);
                        }
                    }
                }
            }

            // Execute transformations on the docs
            transformMetadata(context, docs);

            // Extract remaining pieces for the Attributes
            stripWorkingElements(attrs, docs);
        }
    }

    /**
     * Routes each pooled element by name: recognised ones set fields on attrs and are left out of
     * the pool, while the rest become the attrs metadata. When several elements share a recognised
     * name, each of them calls the setter again, in list order.
     */
    private void stripWorkingElements(Attributes attrs, List<XmlDoc.Element> docs) throws Throwable {

        if (docs == null) {
            return;
        }

        // Strip out stuff needed for attrs
        List<XmlDoc.Element> filtered = null;
        for (XmlDoc.Element el : docs) {
            if (el.name().equals(METADATA_GEOSHAPE)) {
                attrs.setGeoShape(el);
            } else if (el.name().equals(METADATA_ASSET_NAME)) {
                String value = el.value();
                if (StringUtil.hasValue(value)) {
                    attrs.setAssetName(value);
                }
            } else if (el.name().equals(METADATA_ASSET_NAMESPACE)) {
                String value = el.value();
                if (StringUtil.hasValue(value)) {
                    attrs.setAssetNamespace(value);
                }
                // The relative flag is set whenever a namespace element appears, even one with an
                // empty value, and is false when the @relative attribute is absent.
                attrs.setRelativeAssetNamespace(el.booleanValue("@relative", false));
            } else if (el.name().equals(METADATA_ASSET_LICENCES)) {
                // Collects the values of licence children; an element with none leaves the
                // licences as they were.
                Collection<String> lics = el.values(METADATA_ASSET_LICENCE);
                if (CollectionUtil.isNotEmpty(lics)) {
                    attrs.setLicences(lics);
                }
            } else if (el.name().equals(METADATA_ASSET_ACQUISITION_START)) {
                String value = el.value();
                if (StringUtil.hasValue(value)) {
                    try {
                        // An unparseable date is reported on standard error and ignored, so one
                        // bad value does not stop the remaining elements from being handled.
                        Date d = DateTime.parse(value);
                        attrs.setAcquisitionStartTime(d);
                    } catch (Throwable t) {
                        System.err.println("FCP: Error coverting 'acquisition-start' metadata. Invalid date format '" + value + "', expected '" + "dd-MMM-yyyy HH:mm:ss.SSS" + "'");
                    }
                }
            } else if (el.name().equals(METADATA_ASSET_ACQUISITION_END)) {
                String value = el.value();
                if (StringUtil.hasValue(value)) {
                    try {
                        Date d = DateTime.parse(value);
                        attrs.setAcquisitionEndTime(d);
                    } catch (Throwable t) {
                        System.err.println("FCP: Error coverting 'acquisition-end' metadata. Invalid date format '" + value + "', expected '" + "dd-MMM-yyyy HH:mm:ss.SSS" + "'");
                    }
                }
            }

            // flatten out the asset element into the attributes
            else if (el.name().equals(METADATA_ASSET)) {
                setAssetMeta(el, attrs);
            } else {
                filtered = ListUtil.addTo(filtered, el);
            }
        }
        // The metadata is only replaced when at least one element was not recognised.
        if (filtered != null) {
            attrs.setMetadata(filtered);
        }
    }

    /**
     * Additions and removals are gathered first and applied only after the loop, as modifying docs
     * inside its own for-each loop fails for standard Java lists. As a result, elements produced
     * by transformers are never transformed themselves.
     */
    private void transformMetadata(File context, List<XmlDoc.Element> docs) throws Throwable {
        if (docs == null) {
            return;
        }

        // Walk through and transform it
        List<XmlDoc.Element> toBeRemoved = null;
        List<XmlDoc.Element> toBeAdded = null;

        if (metadataTransformers() != null && metadataTransformers().size() > 0) {
            for (XmlDoc.Element document : docs) {
                XmlDoc.Element root = null;
                // Strip off the root element if it is a raw document element
                // it is treated properly.
                if (document.name().equals(UNKNOWN_METADATA)) {
                    // A raw-xml element already acts as a wrapper, so transformers match against
                    // it directly and transform its first child.
                    root = document;
                } else {
                    // now treat everything polymorphically and transform away.
                    root = new XmlDoc.Element("root");
                    // Other documents get a temporary root parent, so every transformer sees the
                    // same shape and elementAt(0) is the document itself.
                    root.add(document);
                }

                for (MetadataTransformer mt : metadataTransformers()) {
                    // Every matching transformer runs on the same document, and a match does not
                    // stop the loop. metadata() is read straight after transform, so it belongs to
                    // this document.
                    if (mt.matches(root)) {
                        mt.transform(root.elementAt(0), context);
                        if (mt.metadata() != null) {
                            for (XmlDoc.Element el : mt.metadata()) {
                                toBeAdded = ListUtil.addTo(toBeAdded, el);
                            }
                        }
                        // If several transformers ask for removal, the document is queued more
                        // than once; removeAll copes with that.
                        if (mt.removeOriginal()) {
                            toBeRemoved = ListUtil.addTo(toBeRemoved, document);
                        }
                    }
                }
            }
        }
        // Alter doc collection
        if (!ListUtil.isEmpty(toBeRemoved)) {
            // Removal runs first, and the new elements are then appended after the surviving
            // originals, which is the order stripWorkingElements sees them in.
            docs.removeAll(toBeRemoved);
        }
        if (!ListUtil.isEmpty(toBeAdded)) {
            docs.addAll(toBeAdded);
        }
    }

    /**
     * Flattens an asset element: its acquisition-start and acquisition-end children become
     * attribute times. Any failure while reading them is ignored, so a start time already set
     * stays set if the end time then fails.
     */
    private void setAssetMeta(XmlDoc.Element el, Attributes attrs) {
        if (el == null) {
            return;
        }
        try {
            Date as = el.dateValue(METADATA_ASSET_ACQUISITION_START);
            if (as != null) {
                attrs.setAcquisitionStartTime(as);
            }
            Date ae = el.dateValue(METADATA_ASSET_ACQUISITION_END);
            if (ae != null) {
                attrs.setAcquisitionEndTime(ae);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Gates processMetadata; both lists below stay null until their first add.
     */
    private boolean _generateMetadata;
    private List<MetadataGenerator> _metadataGenerators;
    private List<MetadataTransformer> _metadataTransformers;
    private boolean _mergeMetadata = false;

}
