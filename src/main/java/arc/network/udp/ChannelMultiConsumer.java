/*
 * Fans each packet buffer out to a changeable list of consumers. The list is copied under the
 * lock, so delivery runs without holding the lock while consumers are added or removed.
 */
package arc.network.udp;

import arc.utils.BufferPool;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class ChannelMultiConsumer implements ChannelConsumer {

    private List<ChannelConsumer> _cs;

    public ChannelMultiConsumer() {
        _cs = null;
    }

    public ChannelMultiConsumer(List<ChannelConsumer> cs) {
        _cs = cs;
    }

    public synchronized int numberOfConsumers() {
        if (_cs == null) {
            return 0;
        }
        return _cs.size();
    }

    public synchronized void add(ChannelConsumer cc) {
        _cs = ListUtil.addTo(_cs, cc);
    }

    public synchronized void remove(ChannelConsumer cc) {
        ListUtil.remove(_cs, cc);
    }

    private synchronized List<ChannelConsumer> consumers() {
        if (_cs == null) {
            return null;
        }
        return new ArrayList<ChannelConsumer>(_cs);
    }

    public void consume(BufferPool.Buffer b) throws Throwable {
        List<ChannelConsumer> consumers = consumers();
        // With no consumers, the packet is dropped at once.
        if (ListUtil.isEmpty(consumers)) {
            b.discard();
            return;
        }

        // Calls incRc once per consumer after the first, so three consumers mean two calls,
        // matching the single discard each shown consumer makes on its share.
        for (int i = 0; i < consumers.size() - 1; i++) {
            b.incRc();
        }
        for (ChannelConsumer cs : consumers) {
            cs.consume(b);
        }
    }

    public void terminated() throws Throwable {
        if (_cs == null) {
            return;
        }
        for (ChannelConsumer c : _cs) {
            c.terminated();
        }
    }
}
