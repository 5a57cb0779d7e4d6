/*
 * Converts any throwable into a FailureInfo with summary, description and severity.
 */
package arc.exception;

public interface ThrowableMapper {
    FailureInfo mapThrowable(Throwable throwable);
}
