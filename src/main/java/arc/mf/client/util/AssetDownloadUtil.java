/*
 * Turns an asset's content XML into a ContentRef by mapping the store type name to a numeric code.
 * When that code is 7, it looks up the MIME type of the archive-store asset. Lookups go through an
 * optional caller-supplied map keyed by asset id, which is filled after the first server query, so
 * repeated ids skip asset.query.
 */
package arc.mf.client.util;

import arc.export.object.ContentRef;
import arc.export.object.ObjectRefMimeType;
import arc.mf.client.ServerClient;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.TreeMap;

public class AssetDownloadUtil {
	public static ContentRef getContentRef(ServerClient.Connection cxn, TreeMap<String, String> csMimeTypes, XmlDoc.Element contentInfo)
			throws Throwable {
		ContentRef cr = null;
		if (contentInfo != null) {
			MimeType csMimeType = null;
			ObjectRefMimeType type = new ObjectRefMimeType(contentInfo.stringValue("type", "content/unknown"),
					contentInfo.stringValue("type/@ext"));
			long csize = contentInfo.longValue("size", 0L);
			int stype = resolveStoreType(contentInfo.stringValue("store/@type", null));
			// Code 7 covers both missing and unrecognised stores; if the archive-store asset
			// yields a MIME type, the code becomes 3.
			if (stype == 7) {
				csMimeType = resolveContentStoreMimeType(cxn, csMimeTypes,
						contentInfo.stringValue("archive-store/asset", null));
				if (csMimeType != null) {
					stype = 3;
				}
			}
			cr = new ContentRef(type, csize, stype, csMimeType);
		}
		return cr;
	}

	public static MimeType resolveContentStoreMimeType(ServerClient.Connection cxn, TreeMap<String, String> csMimeTypes,
			String cid) throws Throwable {
		if (StringUtil.hasValue(cid)) {
			// A null map disables caching; a cached non-empty value avoids the server round trip.
			String csMimeTypeText = csMimeTypes == null ? null : csMimeTypes.get(cid);
			if (!StringUtil.isEmptyOrNull(csMimeTypeText)) {
				return new NamedMimeType(csMimeTypeText);
			}
			XmlStringWriter w = new XmlStringWriter();
			w.add("where", "id=" + cid);
			w.add("action", "get-value");
			w.add("xpath", new String[] { "ename", "type" }, "type");
			w.add("xpath", new String[] { "ename", "ext" }, "content/type");
			// Queries the asset with this id for its type; a missing type defaults to
			// content/unknown.
			XmlDoc.Element re = cxn.execute(null, "asset.query", w.document());
			if (re != null) {
				csMimeTypeText = re.stringValue("asset/type", "content/unknown");
				if (csMimeTypes != null) {
					csMimeTypes.put(cid, csMimeTypeText);
				}
				return new NamedMimeType(csMimeTypeText);
			}
		}
		// Reached when cid is empty or the query returns nothing.
		return null;
	}

	/**
	 * Maps known store names to 1, 2, 4, 5 or 6 (for example "amazon-s3" gives 5); empty, null or
	 * other names give 7.
	 */
	public static int resolveStoreType(String storeType) {
		if (StringUtil.isEmptyOrNull(storeType)) {
			return 7;
		} else if (StringUtil.equals(storeType, "database")) {
			return 1;
		} else if (StringUtil.equals(storeType, "file-system")) {
			return 2;
		} else if (StringUtil.equals(storeType, "dmf-file-system")) {
			return 4;
		} else if (StringUtil.equals(storeType, "amazon-s3")) {
			return 5;
		} else if (StringUtil.equals(storeType, "remote")) {
			return 6;
		} else {
			// Unknown
			return 7;
		}
	}

}
