package arc.parameter;

/**
 * Implemented by objects that describe the parameters they need before being created.
 */
public interface HasParameterSetDefinition {

    /**
     * A method indicating whether a given object 'produces' parameter definitions that have a dependency on
     * the context within which the object is being utilised.
     * @param parameterContextType The type of the ParameterContext
     *
     * @return true if  there are context specific parameters
     */
    boolean haveContextSpecificParameters(String parameterContextType);

    /**
     * @param context a ParameterContext containing any information specific to the instance of the object
     *                that is being used
     * @return the set of parameters required for instantiation of this instance of the object
     */
    ParameterSetDefinition parameterSetDefinition(ParameterContext context) throws Throwable;

}
