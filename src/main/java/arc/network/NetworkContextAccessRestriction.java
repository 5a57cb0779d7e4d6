/*
 * If check throws, NetworkContext.checkAccessRestrictions throws the same error.
 */
package arc.network;

public interface NetworkContextAccessRestriction {
  void check(NetworkContext ctx) throws Throwable;
}
