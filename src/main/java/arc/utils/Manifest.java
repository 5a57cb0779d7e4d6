/*
 * Loads a key/value manifest from a classpath resource once and caches it for the whole process.
 * Keys are stored lower-cased in a sorted map, so lookups through get ignore case and printTo
 * lists entries in key order.
 */
package arc.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Manifest {

	/**
	 * Anchor class used to locate the manifest resource
	 */
	private static class Dummy { }



	private static boolean _loaded = false;
	private static Manifest _manifest = null;
	private Map _info = new TreeMap();


	public static final String RESOURCE_PATH = "/META-INF/AMANIFEST.MF";



	public static synchronized Manifest manifest() {
		if (_loaded) return _manifest;
		// The flag is set before loading is attempted, so a failed load is not retried. Every
		// later call returns the same result, which stays null if an exception was thrown.
		_loaded = true;
		try {
			URL url = new Dummy().getClass().getResource(RESOURCE_PATH);

			if (url == null) {
				// No manifest resource: assume a development build
				_manifest = new Manifest();
				_manifest.add("version", "development");
				_manifest.add("target-jvm", System.getProperty("java.vm.version"));

			} else {
				InputStream in = url.openStream();

				try {
					_manifest = parseManifest(in);
				} finally {
					in.close();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return _manifest;
	}



	private Manifest() { }


	private void add(String key, String value) {
		_info.put(key, value);
	}


	private static Manifest parseManifest(InputStream in) throws Throwable {
		Manifest mf = new Manifest();

		TextTokenizer tt = new TextTokenizer(new InputStreamReader(in));
		// Each entry takes the token from nextToken as its key and the text from restOfLine as its
		// value; a later duplicate key overwrites the earlier one in the map.
		while (tt.hasMoreTokens()) {
			String key = tt.nextToken();
			String value = tt.restOfLine();
			mf.add(key.toLowerCase(), value);
		}
		return mf;
	}


	public String get(String key) {
		return (String) _info.get(key.toLowerCase());
	}


	public Collection keys() {
		return _info.keySet();
	}


	public void printTo(PrintStream out) {
		Iterator it = keys().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = get(key);
			out.println(key + ": " + value);
		}
	}
}
