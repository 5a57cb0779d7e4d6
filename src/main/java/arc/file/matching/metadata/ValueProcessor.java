/*
 * Fills the placeholders for one capture group number in a template and returns the new template.
 */
package arc.file.matching.metadata;

public interface ValueProcessor {
	String process(String template, String source, int group, String value) throws Throwable;
}
