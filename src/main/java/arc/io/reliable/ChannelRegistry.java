/*
 * Hands out channels with ids that count up from 1 and keeps them in a map for lookup by id until
 * they are destroyed. All three methods lock the registry, so one instance can be shared across
 * threads.
 */
package arc.io.reliable;

import java.util.HashMap;
import java.util.Map;

public class ChannelRegistry {
  private long                  _nb = 1;
  private Map<Long,Channel> _cs = new HashMap<Long,Channel>();

  public synchronized Channel create(
  ) {
    Channel c = new Channel(_nb++,null);
    _cs.put(c.id(),c);
    return c;
  }

  public synchronized Channel channel(
    long id
  ) {
    return _cs.get(id);
  }

  public synchronized void destroy(
    Channel c
  ) {
    _cs.remove(c.id());
  }

}
