/*
 * Prints a one-line summary of each consumed path to the given stream, then forwards the same call
 * to an optional next consumer. The summary holds the construct name, asset name, logical and
 * encapsulation MIME types, top-level metadata element names and any archive-expansion settings.
 * With no next consumer it returns true; otherwise it returns whatever the next consumer returns,
 * so it can sit in front of another consumer as a logging stage.
 */
package arc.file.matching.consumer;

import arc.file.matching.ArchiveAttributes;
import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.ConsumerInput;
import arc.xml.XmlDoc;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DisplayConsumer implements Consumer {

	private PrintStream _os;
	private Consumer _next;

	public DisplayConsumer(PrintStream os) {
		this(os, null);
	}

	public DisplayConsumer(PrintStream os, Consumer next) {
		_os = os;
		_next = next;
	}

	public boolean consume(Construct c, String path, Attributes attributes, ConsumerInput out) throws Throwable {
		StringBuilder sb = new StringBuilder();
		sb.append("Consume: " + path + " ");
		sb.append("[");
		sb.append("construct: " + c.name());
		if (attributes.assetName() != null) {
			sb.append(", name: " + attributes.assetName());
		}
		sb.append(", logical: " + attributes.logicalMimeType());
		sb.append(", encapsulation: " + attributes.encapsulationMimeType());
		if (attributes.hasMetadata()) {
			sb.append(", metadata: "
					+ elementNames(attributes.metadata()));
		}
		ArchiveAttributes aa = attributes.archiveAttributes();
		if (aa != null) {
			sb.append(", expand-archive");
			// The braces are written only when namespace, expressions or suffixes is set; an
			// expansion with none of them prints just ", expand-archive".
			if (aa.namespace() != null || aa.expressions() != null
					|| aa.suffixes() != null) {
				sb.append(" { ");
				if (aa.namespace() != null) {
					sb.append("namespace: " + aa.namespace());
				}
				if (aa.expressions() != null) {
					for (ArchiveAttributes.FilterEntry f : aa.expressions()) {
						sb.append(" expression: " + f.value()
								+ (f.type() != null ? " (" + f.type() + ")"
										: ""));
					}
				}
				if (aa.suffixes() != null) {
					for (ArchiveAttributes.FilterEntry f : aa.suffixes()) {
						sb.append(" suffix: " + f.value()
								+ (f.type() != null ? " (" + f.type() + ")"
										: ""));
					}
				}
				sb.append(" } ");
			}
		}
		sb.append("]");
		_os.println(sb.toString());
		if (_next != null) {
			return _next.consume(c, path, attributes, out);
		}
		return true;
	}

	/**
	 * Returns null for a null collection, which the caller's string concatenation prints as
	 * "null". For a raw-xml wrapper the qualified name of its first child is used, so a wrapper
	 * around <dc> yields "raw-xml/dc". A wrapper whose first child cannot be read is left out of
	 * the list.
	 */
	private List<String> elementNames(Collection<XmlDoc.Element> elements) {
		List<String> names = null;
		if (elements != null) {
			names = new ArrayList<String>();
			for (XmlDoc.Element el : elements) {
				if (el.name().equals("raw-xml")) {
					XmlDoc.Element raw = null;
					try {
						raw = el.elementAt(0);
					} catch (Throwable e) {
					}
					if (raw != null) {
						names.add("raw-xml/" + raw.qname());
					}
				} else {
					names.add(el.qname());
				}
			}
		}
		return names;
	}

	public void terminate() {
	}
}
