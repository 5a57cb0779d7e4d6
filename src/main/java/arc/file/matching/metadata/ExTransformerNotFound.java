/*
 * Not-found exception whose message quotes the name of an XSL template that could not be located.
 */
package arc.file.matching.metadata;

import arc.exception.NotFoundException;

public class ExTransformerNotFound extends NotFoundException {

	public ExTransformerNotFound(String templateName) {
		super("XSL Template not found '" + templateName + "'");
	}
}
