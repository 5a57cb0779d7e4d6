/*
 * Holds an immutable summary, full description and severity for one failure; ThrowableMapper
 * returns this type. The shorter constructors default the severity to ERROR. The single-argument
 * form also reuses the summary as the full description.
 */
package arc.exception;

public class FailureInfo {

    public enum Severity {
        FATAL, ERROR, WARNING, INFO
    }

    private final String _summary;

    private final String _fullDescription;

    private final Severity _severity;

    public FailureInfo(String summary) {
        this(summary, summary, Severity.ERROR);
    }

    public FailureInfo(String summary, String fullDescription) {
        this(summary, fullDescription, Severity.ERROR);
    }

    public FailureInfo(String summary, String fullDescription, Severity severity) {
        super();
        _summary = summary;
        _fullDescription = fullDescription;
        _severity = severity;
    }

    public String summary() {
        return _summary;
    }

    public String fullDescription() {
        return _fullDescription;
    }

    public Severity severity() {
        return _severity;
    }

}
