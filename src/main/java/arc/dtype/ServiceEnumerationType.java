package arc.dtype;

/**
 * An enumeration bound to the given service.
 */
public class ServiceEnumerationType extends EnumerationType {

    /**
     * The service name is all that distinguishes this from a plain enumeration.
     */
    public ServiceEnumerationType(String service) {
        setService(service);
    }
}
