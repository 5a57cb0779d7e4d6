/*
 * Supplies the XML status element that Channel.status returns.
 */
package arc.network.udp;

import arc.xml.XmlDoc;

public interface ChannelStatusListener {

    public XmlDoc.Element status();
}
