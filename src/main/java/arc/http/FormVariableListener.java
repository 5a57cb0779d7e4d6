package arc.http;

/**
 * Told of each plain variable of a multipart form as it is parsed.
 */
public interface FormVariableListener {

	/**
	 * Called in body order for named parts with no file name, with the value decoded as UTF-8. A
	 * throw ends the parse.
	 */
	public void variable(String name, String value) throws Throwable;
}
