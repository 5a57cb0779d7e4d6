package arc.network;

// This allows for providing an external implementation that is applied before and
// after executing a network request
//
public interface NetworkExecutionContext {
  /**
   * Reached through NetworkContext.preExecute and postExecute, only when set.
   */
  void preExecute();
  
  void postExecute();
}
