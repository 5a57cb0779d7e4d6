package arc.strings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The string distance algorithms, by name. The first registered is the default.
 */
public class StringMetricRegistry {

	private static final Map<String, StringMetric> _metrics = new LinkedHashMap<String, StringMetric>();

	static {
		_metrics.put(LevenshteinDistance.NAME, LevenshteinDistance.INSTANCE);
	}

	/**
	 * The default metric.
	 */
	public static StringMetric metric() {
		return (_metrics.values().iterator().next());
	}

	/**
	 * The named metric (ignoring case).
	 */
	public static StringMetric metric(String name) throws Exception {
		StringMetric m = (name == null) ? null : _metrics.get(name.toLowerCase());
		if (m == null) {
			throw new Exception("Unknown string distance algorithm: '" + name + "'. " + describe());
		}
		return (m);
	}

	/**
	 * Lists the algorithm names, and the default.
	 */
	public static String describe() {
		StringBuilder sb = new StringBuilder("Algorithms: [");
		boolean first = true;
		for (String n : _metrics.keySet()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(n);
			first = false;
		}
		sb.append("]. The default is '").append(_metrics.keySet().iterator().next()).append("'.");
		return (sb.toString());
	}

}
