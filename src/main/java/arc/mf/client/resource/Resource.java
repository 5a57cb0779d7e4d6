package arc.mf.client.resource;

/**
 * Interface to the networked ARC resource.
 */
public interface Resource{

}
