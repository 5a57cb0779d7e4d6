/*
 * Supplies a Log on demand; MultiLog calls log() again for every entry it forwards.
 */
package arc.streams.log;

public interface
LogSource {

    Log log();
}
