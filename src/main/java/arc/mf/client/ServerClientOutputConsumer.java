/*
 * Adapts an OutMessage as a packet consumer for a service's outputs. Output-count bounds, the
 * packet count, received packets and discard listeners are all passed straight to the wrapped
 * message.
 */
package arc.mf.client;

import arc.message.OutMessage;
import arc.message.OutputDiscardListener;
import arc.message.Packet;

public class ServerClientOutputConsumer extends ServerClientPacketConsumer {

    private OutMessage _om;

    public ServerClientOutputConsumer(OutMessage out) {
        _om = out;
    }

    @Override
    public int min() {
        return _om.minNbOfOutputs();
    }

    @Override
    public int max() {
        return _om.maxNbOfOutputs();
    }

    @Override
    public void setNbOutputs(int nb) {
        _om.setNbOfPackets(nb);
    }

    @Override
    protected void add(Packet p) {
        _om.add(p);
    }

    public void addDiscardListener(OutputDiscardListener dl) {
        _om.addDiscardListener(dl);
    }

    public void removeDiscardListener(OutputDiscardListener dl) {
        _om.removeDiscardListener(dl);
    }

    public void removeAllDiscardListeners() {
        _om.removeAllDiscardListeners();
    }

    public void discard() {
        _om.discard();
    }

    /**
     * Returns null, meaning no consumer, when the message is null or when its maxNbOfOutputs() is
     * 0, so callers must handle a null result.
     */
    public static ServerClientOutputConsumer create(OutMessage out) {
        if (out == null) {
            return null;
        }
        if (out.maxNbOfOutputs() == 0) {
            return null;
        }
        return new ServerClientOutputConsumer(out);
    }
}
