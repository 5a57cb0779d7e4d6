/*
 * Base for outputs that receive packets through add(): it offers no stream, its close() does
 * nothing, and the final copy() always throws an AssertionError.
 */
package arc.mf.client;

import arc.message.Packet;
import arc.streams.LongInputStream;

public abstract class ServerClientPacketConsumer implements ServerClient.Output {

    @Override
    public LongInputStream stream() throws Throwable {
        return null;
    }

    @Override
    public void close() throws Throwable {
        // do nothing
    }

    @Override
    public final void copy(LongInputStream in, String type) throws Throwable {
        throw new AssertionError("Cannot copy to packet consumer");
    }

    protected abstract void add(Packet p) throws Throwable;
}
