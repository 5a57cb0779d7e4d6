package arc.mf.client.util;

import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.mf.client.AuxiliaryConnectionListener;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.utils.FileUtil;
import arc.utils.Path;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.Collection;
import java.util.List;

/**
 * The request that imports one matched file (or one archive of files) as an asset. It creates the
 * asset, or sets it when it is already there, and records the outcome in the import statistics.
 *
 * The asset goes into the namespace of the import (the parent namespace when one is set, else the
 * namespace, else the root) followed by the file's folder relative to the import root. A namespace
 * given by the profile (asset-namespace) or by the custom namespace option replaces that; when it
 * is relative, it is taken below the namespace of the import.
 *
 * The server reports, through version/@created and version/@changed, whether the asset was created,
 * given a new version, or left as it was; the last counts as a skipped file.
 */
public class AssetImportServiceRequest extends ServiceRequest {

    public static final String SERVICE_CREATE = "asset.create";
    public static final String SERVICE_SET = "asset.set";

    private FileImportStatistics _stats;
    private long _length;

    protected AssetImportServiceRequest(ServerClient.Connection cxn, String service, String args,
            FileImportStatistics stats, long length) throws Throwable {
        super(cxn, service, args, 1);
        _stats = stats;
        _length = length;
    }

    public static ServiceRequest create(ServerClient.Connection cxn, Construct c, FileImport.Options ops,
            String path, Attributes attrs, FileImportStatistics stats) throws Throwable {

        // Converted first because the namespace and name are split on "/".
        path = FileUtil.convertToUnixPath(path);
        String ns = namespace(ops, path, attrs);
        String name = name(ops, path, attrs);

        XmlStringWriter w = new XmlStringWriter();
        String service;
        // An asset named in the options takes precedence over any name for the file.
        if (ops.assetHasBeenSpecified()) {
            // The one asset named by the options is given the content.
            service = SERVICE_SET;
            w.add("id", ops.assetId());
        } else if (name != null) {
            // Created, or set when an asset of that name is already in the namespace.
            service = SERVICE_SET;
            // Addressing the asset by path lets asset.set update an existing asset. "create" makes
            // the asset when it is not there, and create="true" on the namespace makes any missing
            // namespace.
            w.add("id", "path=" + Path.combine(ns, name, "/"));
            w.add("create", true);
            w.add("namespace", new String[] { "create", "true" }, ns);
            w.add("name", name);
        } else {
            // No name: asset.create is sent with only the namespace.
            service = SERVICE_CREATE;
            w.add("namespace", new String[] { "create", "true" }, ns);
        }

        // -1 means no parent id. An id is used before a parent path.
        if (ops.parentId() != -1L) {
            w.add("pid", ops.parentId());
        } else if (ops.parentAssetPath() != null) {
            w.add("pid", "path=" + ops.parentAssetPath());
        }
        if (ops.collection()) {
            w.add("collection", true);
        }
        if (ops.type() != null) {
            w.add("type", ops.type());
        }
        if (attrs.encapsulationMimeType() != null) {
            w.add("ctype", attrs.encapsulationMimeType());
        }
        if (attrs.logicalMimeType() != null) {
            w.add("lctype", attrs.logicalMimeType());
        }
        if (ops.description() != null) {
            w.add("description", ops.description());
        }
        if (ops.model() != null) {
            w.add("model", ops.model());
        }
        if (ops.comment() != null) {
            w.add("comment", ops.comment());
        }
        if (attrs.acquisitionStartTime() != null || attrs.acquisitionEndTime() != null) {
            w.push("acquisition");
            if (attrs.acquisitionStartTime() != null) {
                w.add("start", attrs.acquisitionStartTime());
            }
            if (attrs.acquisitionEndTime() != null) {
                w.add("end", attrs.acquisitionEndTime());
            }
            w.pop();
        }

        // The file's own geo shape comes before the one of the options.
        XmlDoc.Element gs = attrs.geoShape() != null ? attrs.geoShape() : ops.geoShape();
        if (gs != null) {
            w.push("geoshape");
            w.add(gs, false);
            w.pop();
        }
        // The file's licences and those of the options are both sent; neither replaces the other.
        addAll(w, "licence", attrs.licences());
        addAll(w, "licence", ops.licences());
        addAll(w, "label", ops.labels());
        if (ops.related() != null) {
            w.push("related");
            w.add(ops.related(), false);
            w.pop();
        }

        // The documents the profile generated for the file, then those of the options (the
        // children of the metadata element given to the options).
        if (attrs.hasMetadata() || ops.metadata() != null) {
            // With replaceAllMeta, the meta element carries action="replace".
            w.push("meta", ops.replaceAllMeta() ? new String[] { "action", "replace" } : null);
            if (attrs.hasMetadata()) {
                for (XmlDoc.Element me : attrs.metadata()) {
                    w.add(me, true);
                }
            }
            if (ops.metadata() != null) {
                w.add(ops.metadata(), false);
            }
            w.pop();
        }
        if (ops.allowIncompleteMeta()) {
            w.add("allow-incomplete-meta", true);
        }
        if (ops.allowInvalidMeta()) {
            w.add("allow-invalid-meta", true);
        }
        if (ops.analyzeContent() != null) {
            w.add("analyze", ops.analyzeContent());
        }
        // These three are always sent, as true or false.
        w.add("gen-csum", ops.generateCheckSum());
        w.add("create-proxy", ops.generateProxy());
        w.add("index-content", ops.indexContent());

        if (c.fileAsReference()) {
            // The server reads the file where it is; no content is sent.
            w.add("url", new String[] { "by", "reference" }, "file:" + attrs.sourceFilePath());
        }
        // Archive arguments are added only for an archive construct that has archive attributes.
        if (c.archive() && attrs.archiveAttributes() != null) {
            attrs.archiveAttributes().writeArgs(w);
        }
        // The length is kept so execute can count zero-length files.
        return new AssetImportServiceRequest(cxn, service, w.document(), stats, attrs.length());
    }

    private static String namespace(FileImport.Options ops, String path, Attributes attrs) {
        // A null namespace for the import means the root.
        String root = ops.namespaceToCreateAssets();
        if (root == null) {
            root = "/";
        }
        String cns;
        boolean relative;
        if (attrs.assetNamespace() != null) {
            cns = attrs.assetNamespace();
            relative = attrs.relativeAssetNamespace();
        } else if (ops.hasCustomNamespace()) {
            cns = ops.customNamespace();
            relative = ops.relativeCustomNamespace();
        } else {
            // The folders of the path, for example "x/y/a.dat" goes into ROOT/x/y.
            return Path.combine(root, Path.parent(path, "/"), "/");
        }
        // Example: root "/a" with a relative "b" gives "/a/b". An absolute namespace is used as it
        // is.
        return relative ? Path.combine(root, cns, "/") : cns;
    }

    /**
     * Order of precedence: the profile's name, then the options' name, then the file's own name
     * when autoName is on. Null means asset.create is used.
     */
    private static String name(FileImport.Options ops, String path, Attributes attrs) {
        if (attrs.assetName() != null) {
            return attrs.assetName();
        }
        if (ops.name() != null) {
            return ops.name();
        }
        if (ops.autoName()) {
            return Path.name(path, "/");
        }
        return null;
    }

    private static void addAll(XmlStringWriter w, String element, Collection<String> values) throws Throwable {
        if (values != null) {
            for (String v : values) {
                w.add(element, v);
            }
        }
    }

    @Override
    public XmlDoc.Element execute(List<ServerClient.Input> inputs, ServerClient.Output out,
            AuxiliaryConnectionListener auxcl) throws Throwable {
        XmlDoc.Element re = super.execute(inputs, out, auxcl);
        if (_stats != null) {
            XmlDoc.Element ve = re.element("version");
            // A missing version element counts as a new asset. A missing @changed counts as an
            // update, not a skip.
            if (ve == null || ve.booleanValue("@created", false)) {
                _stats.createdNewAsset();
            } else if (ve.booleanValue("@changed", true)) {
                _stats.updatedExistingAsset();
            } else {
                _stats.skippedAFile();
            }
            // Counted in addition to the created, updated or skipped outcome above.
            if (_length == 0) {
                _stats.processedZeroLengthFile();
            }
        }
        return re;
    }
}
