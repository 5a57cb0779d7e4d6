/*
 * Contract mapping a template name to a ResolvedTemplate, which then supplies Transformers.
 */
package arc.file.matching.metadata.interfaces;

public interface TransformTemplateResolver {

    public ResolvedTemplate resolve(String name) throws Throwable;

}
