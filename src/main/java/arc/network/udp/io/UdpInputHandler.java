package arc.network.udp.io;

import arc.network.udp.Channel;
import arc.network.udp.InputChannel;
import arc.protocols.InputHandler;
import arc.streams.LongInputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class UdpInputHandler extends InputHandler {
    /**
     * Return a stream that can be used to access the input identified by the
     * given path.
     *
     * @param inputPath The path used to access the input
     * @return A LongInputStream that gives access to the input
     * @throws Throwable Thrown if the stream cannot be created
     */
    public LongInputStream stream(String inputPath) throws Throwable {
        // Only the first channel with INPUT direction is used; channels of other directions are
        // skipped.
        List<Channel> cs = Channel.channels(inputPath);
        if (ListUtil.isEmpty(cs)) {
            throw new IOException("There is no configured (input) UDP channel: " + inputPath);
        }
        for (Channel c : cs) {
            switch (c.direction()) {
                case INPUT:
                    InputChannel ic = (InputChannel) c;
                    // A null stream fails at once rather than falling through to later input
                    // channels.
                    InputStream is = ic.connect();
                    if (is == null) {
                        throw new IOException("UDP (input) channel has no input available:" + inputPath);
                    }
                    // The channel stream has no known length, so it is wrapped as unsized.
                    return new UnsizedInputStream(is);
                default:
                    break;
            }
        }
        // Reached when channels exist but none is an input channel.
        throw new IOException("There is no configured (input) UDP channel: " + inputPath);
    }
}
