/*
 * Reports both reference use and validity as always true.
 */
package arc.file.matching;

public class ConstructFileAsReference {
    
    public boolean asReference() {
        
        return true;
    }
    public boolean valid() {
        
        return true;
    }
}
