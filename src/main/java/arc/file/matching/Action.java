/*
 * Declares an empty interface that types implement without providing methods.
 */
package arc.file.matching;

public interface Action {

}
