package arc.function.parser;

/**
 * Unchecked error raised while a function expression is evaluated.
 */
public class FAQLRuntimeException extends RuntimeException {
}
