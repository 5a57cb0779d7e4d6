/*
 * Builds an asset.get service request for one object, naming it by numeric id or by path. It adds
 * a metadata transform profile when the construct asks for a non-default one.
 */
package arc.mf.client.util;

import arc.export.matching.Attributes;
import arc.export.matching.Construct;
import arc.export.matching.MetadataDownloadAttributes;
import arc.export.object.ObjectRef;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.utils.StringUtil;
import arc.xml.XmlStringWriter;

public class AssetDownloadServiceRequest {

	public static ServiceRequest create(ServerClient.Connection cxn, Construct c, AssetDownload.Options ops, ObjectRef ar,
			Attributes attributes) throws Throwable {

		XmlStringWriter w = new XmlStringWriter();

		// A positive id takes priority over a path; with neither set, no request can be built, so
		// it throws.
		if (ar.id() > 0) {
			w.add("id", ar.id());
		} else if (StringUtil.hasValue(ar.path())) {
			w.add("id", "path=" + ar.path());
		} else {
			throw new Exception("ObjectRef must have id or path set");
		}

		MetadataDownloadAttributes mda = c.metadataDownloadAttributes();
		if (mda != null) {
			String transformProfile = mda.transformMetaProfile();
			// Any profile other than "arcitecta" adds a transform element carrying that profile.
			if (!StringUtil.equals(transformProfile, "arcitecta")) {
				w.push("transform");
				w.add("profile", transformProfile);
				w.pop();
			}
		}
		return new ServiceRequest(cxn, "asset.get", w.document(), 0);
	}
}
