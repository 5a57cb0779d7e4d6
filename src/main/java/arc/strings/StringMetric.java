package arc.strings;

/**
 * A measure of the distance between two strings.
 */
public interface StringMetric {

	int distance(String x, String y);

}
