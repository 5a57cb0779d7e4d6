package arc.dtype;

import java.util.List;

/**
 * Interface to validate an enumeration value and return the enumeration values, respectively.
 * 
 */
public interface EnumerationServiceProvider {

    /**
     * Implementations receive the service name stored on an EnumerationType. The provider is
     * installed through EnumerationType.setServiceProvider.
     */
    boolean valid(String service, String value, boolean caseSensitive) throws Throwable;
    
    List<EnumerationType.Value> values(String service, String prefix, boolean caseSensitive, long idx, int size) throws Throwable; 
    

}
