/*
 * Looks up an XSLT template stored as an asset on a remote server by name and compiles it. resolve
 * first queries for the id of an asset that has one of two XSLT MIME types and the given name. It
 * then fetches that asset's content over a second connection and compiles it into reusable
 * Templates. If either step finds nothing, resolve returns null.
 */
package arc.mf.client.file.matching;

import arc.file.matching.metadata.interfaces.ResolvedTemplate;
import arc.file.matching.metadata.interfaces.TransformTemplateResolver;
import arc.mf.client.AuthenticationDetails;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.streams.LongInputStream;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class AssetTransformTemplateResolver implements
		TransformTemplateResolver {

	/**
	 * Assets of either of these two types count as templates in the query below.
	 */
	private static final String MIME_FPC_XSLT = "application/arc-fcp-xslt";
	private static final String MIME_APC_XSLT = "application/arc-acp-xslt";

	private static final String SERVICE_ASSET_QUERY = "asset.query";
	private static final String SERVICE_ASSET_CONTENT_GET = "asset.content.get";

	private RemoteServer _rs;
	private AuthenticationDetails _auth;

	public AssetTransformTemplateResolver(RemoteServer rs) {
		this(rs, null);
	}

	/**
	 * Each connection the resolver opens logs on with the given credentials. Without them, the
	 * server's connections must already carry a security context (pooled with a token).
	 */
	public AssetTransformTemplateResolver(RemoteServer rs, AuthenticationDetails auth) {
		_rs = rs;
		_auth = auth;
	}

	@Override
	public ResolvedTemplate resolve(String name) throws Throwable {
		Long assetId = getXsltAssetId(name);
		if (assetId != null) {
			String xslt = getXsltFromAsset(assetId);
			if (xslt != null) {
				// A new factory is made on each call; compile errors in the fetched XSLT propagate
				// to the caller.
				TransformerFactory f = TransformerFactory.newInstance();
				return new ResolvedAssetTemplate(
						f.newTemplates(new StreamSource(new StringReader(xslt))));
			}
		}
		return null;
	}

	private Long getXsltAssetId(String name) throws Throwable {
		// The name is placed inside a single-quoted literal of the query, so a null name or one
		// containing a quote is rejected with an exception before any connection opens.
		if (name == null || name.indexOf('\'') != -1) {
			throw new Exception("Invalid template name: " + name);
		}
		ServerClient.Connection cxn = _rs.open();
		try {
			// Without credentials, the opened connection is used as the server hands it out.
			if (_auth != null) {
				cxn.connect(_auth);
			}
			XmlStringWriter w = new XmlStringWriter();
			w.add("where", "(type='" + MIME_FPC_XSLT + "' or type='"
					+ MIME_APC_XSLT + "') and name='" + name + "'");
			XmlDoc.Element re = cxn.execute(SERVICE_ASSET_QUERY, w.document(),
					null, null);
			// Yields null when the query finds no asset.
			return re.longValue("id", null);
		} finally {
			cxn.close();
		}
	}

	private String getXsltFromAsset(Long id) throws Throwable {
		ServerClient.Connection cxn = _rs.open();
		try {
			if (_auth != null) {
				cxn.connect(_auth);
			}
			String xslt = null;
			XmlStringWriter w = new XmlStringWriter();
			w.add("id", id);
			ServerClient.StreamsOutput outputs = new ServerClient.StreamsOutput();
			outputs.add(new ByteArrayOutputStream());
			// One in-memory output stream is supplied to receive the asset content.
			outputs.setNbOutputs(1);
			cxn.execute(SERVICE_ASSET_CONTENT_GET, w.document(), null, outputs);
			if (outputs.max() >= 1) {
				ByteArrayOutputStream baos = (ByteArrayOutputStream) outputs
						.output(0);
				if (baos != null) {
					// Content is decoded as UTF-8 whatever encoding the XSLT declares.
					xslt = new String(baos.toByteArray(), "UTF8");
				}
			}
			return xslt;
		} finally {
			cxn.close();
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks. Returns null for a null stream, and
	 * closes the stream even if reading fails.
	 */
	public String convertStreamToString(LongInputStream is) throws IOException {
		/*
		 * To convert the InputStream to String we use the
		 * Reader.read(char[] buffer) method. We iterate until the Reader
		 * return -1 which means there's no more data to read. We use the
		 * StringWriter class to produce the string.
		 */
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return null;
		}
	}

}
