/*
 * Lets callers get a type's dictionary and single-token flag.
 */
package arc.dtype;

import arc.dictionary.DictionaryRef;

public interface TextType {
    
    public DictionaryRef dictionary();
    
    public boolean isSingleTokenType();
}
