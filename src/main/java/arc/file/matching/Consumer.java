package arc.file.matching;

/**
 * Interface to be provided to class constructs responsible for performing a
 * consume on a file.
 * 
 * 
 */
public interface Consumer {
    /**
     * Called with the matched construct, target prefix and attributes gathered for the input.
     */
    public boolean consume(Construct construct, String targetPrefix,
            Attributes attrs, ConsumerInput input) throws Throwable;

    public void terminate();
}
