/*
 * Empty attribute holder passed with each collection, symlink and object.
 */
package arc.mf.client.transmit;

public class ObjectAttributes {
}
