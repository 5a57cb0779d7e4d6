package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.ResolvedTemplate;
import arc.file.matching.metadata.interfaces.TransformTemplateResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Transformer;

/**
 * Caches resolved XSLT templates by name and hands out a fresh transformer per call.
 */
public class XsltTransformerCache {
	private static Map<String, ResolvedTemplate> _transformers = new ConcurrentHashMap<String, ResolvedTemplate>(); 
	private static TransformTemplateResolver _resolver = null;
	
	/**
	 * Only the first resolver set is kept; later calls are ignored.
	 */
	public static synchronized void initialize(TransformTemplateResolver resolver) {
		if (_resolver == null) {
			_resolver = resolver;
		}
	}
	
	private static synchronized TransformTemplateResolver resolver() {
		return _resolver;
	}
	
	public static Transformer transformer(String name) throws Throwable  {
		
		// look in cache for requested transformer
		ResolvedTemplate r = _transformers.get(name);
		
		// if we didnt get the transformer from the cache then resolve and add to cache
		if (r==null) {
			// Two threads missing at once may both resolve; the later put simply replaces the
			// earlier entry.
			TransformTemplateResolver resolver = resolver();
			if (resolver!=null) {
				// resolve template
				r = resolver.resolve(name);
				
				// if template resolved then add it to the cache
				if (r!=null) {
					// Failed resolutions are not cached, so each later call tries again.
					_transformers.put(name, r);
				}
			}
		}
		
		// if r is null then there was a problem getting the transformer from the cache as well as resolving it
		if (r == null) {
			// Also thrown when no resolver was ever initialized.
			throw new ExTransformerNotFound(name);
		}
		
		// each call gets its own transformer from the cached template
		return r.newTransformer();
	}
}
