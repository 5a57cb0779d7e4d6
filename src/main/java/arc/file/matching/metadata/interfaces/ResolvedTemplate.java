/*
 * Contract for a resolved template that creates new javax.xml.transform Transformer instances.
 */
package arc.file.matching.metadata.interfaces;

import javax.xml.transform.Transformer;

public interface ResolvedTemplate {
    Transformer newTransformer() throws Throwable;
}
