/*
 * Wraps compiled XSLT Templates so each caller gets its own new Transformer from the one compiled
 * stylesheet.
 */
package arc.mf.client.file.matching;

import arc.file.matching.metadata.interfaces.ResolvedTemplate;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

public class ResolvedAssetTemplate implements ResolvedTemplate {

	private Templates _tt;

	public ResolvedAssetTemplate(Templates tt) {
		_tt = tt;
	}

	@Override
	public Transformer newTransformer() throws Throwable {
		return _tt.newTransformer();
	}

}
