/*
 * Receives each packet buffer a channel delivers, then an end-of-channel notice.
 */
package arc.network.udp;

import arc.utils.BufferPool;

public interface ChannelConsumer {

    public void consume(BufferPool.Buffer b) throws Throwable;

    public void terminated() throws Throwable;
}
