package arc.mf.client.util;

import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.utils.FileUtil;
import arc.utils.Path;
import arc.xml.XmlStringWriter;

/**
 * The request that imports an empty directory as a collection asset, a member of the parent asset
 * of the import. Null when that collection is already there.
 */
public class CollectionAssetCreateServiceRequest {

    public static ServiceRequest create(ServerClient.Connection cxn, FileImport.Options ops, String path)
            throws Throwable {
        // The collection is named after the last element of the directory path.
        String name = Path.name(FileUtil.convertToUnixPath(path), "/");
        String ns = ops.namespaceToCreateAssets();

        // Without a namespace there is no existence check, and a create request is always
        // returned.
        if (ns != null) {
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", "path=" + Path.combine(ns, name, "/"));
            if (cxn.execute("asset.exists", w.document()).booleanValue("exists")) {
                return null;
            }
        }

        XmlStringWriter w = new XmlStringWriter();
        w.add("collection", true);
        if (ns != null) {
            w.add("namespace", new String[] { "create", "true" }, ns);
        }
        w.add("name", name);
        w.add("pid", "path=" + ops.parentAssetPath());
        return new ServiceRequest(cxn, "asset.create", w.document(), 0);
    }
}
