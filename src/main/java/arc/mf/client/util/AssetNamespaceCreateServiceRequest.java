package arc.mf.client.util;

import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.utils.FileUtil;
import arc.utils.Path;
import arc.xml.XmlStringWriter;

/**
 * The request that imports an empty directory as an asset namespace of the same path below the
 * namespace of the import. Null when that namespace is already there.
 */
public class AssetNamespaceCreateServiceRequest {

    public static ServiceRequest create(ServerClient.Connection cxn, FileImport.Options ops, String path)
            throws Throwable {
        String root = ops.namespaceToCreateAssets();
        // Example: root "/a" and path "x/y" give "/a/x/y". A null root means "/".
        String ns = Path.combine(root == null ? "/" : root, FileUtil.convertToUnixPath(path), "/");

        XmlStringWriter w = new XmlStringWriter();
        w.add("namespace", ns);
        // The existence check runs now, on cxn, not when the returned request is executed.
        if (cxn.execute("asset.namespace.exists", w.document()).booleanValue("exists")) {
            return null;
        }
        // Added after the check, so the exists request carries only the namespace.
        w.add("all", true);
        return new ServiceRequest(cxn, "asset.namespace.create", w.document(), 0);
    }
}
