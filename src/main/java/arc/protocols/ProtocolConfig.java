package arc.protocols;

import arc.archive.ArchiveInputHandler;
import arc.network.udp.io.UdpInputHandler;
import arc.streams.LongInputStream;
import arc.utils.CredentialedURL;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * The handlers of URL protocols beyond those of the JDK, by protocol name (case ignored).
 */
public class ProtocolConfig {

	/**
	 * A handler reading through an InputHandler.
	 */
	private static class InputProtocolHandler extends ProtocolHandler {
		private InputHandler _ih;

		private InputProtocolHandler(String protocol, InputHandler ih) {
			super(protocol);
			_ih = ih;
		}

		@Override
		public LongInputStream openInputStream(CredentialedURL url, int priority) throws Throwable {
			return (_ih.stream(path(url.path())));
		}
	}

	/**
	 * Case ignored, so "UDP:" and "udp:" find the same handler; exists() also ignores case.
	 */
	private static Map<String, ProtocolHandler> _handlers = new TreeMap<String, ProtocolHandler>(
			String.CASE_INSENSITIVE_ORDER);

	static {
		register("archive", new ArchiveInputHandler());
		register("udp", new UdpInputHandler());
	}

	private static void register(String protocol, InputHandler ih) {
		_handlers.put(protocol, new InputProtocolHandler(protocol, ih));
	}

	/**
	 * The protocol of a URL: the text before the first ':', or null.
	 */
	private static String protocol(String url) {
		if (url == null) {
			return (null);
		}
		int idx = url.indexOf(':');
		// No colon, or an empty protocol as in ":x", gives null. "archive:/a/b" gives "archive".
		if (idx <= 0) {
			return (null);
		}
		return (url.substring(0, idx));
	}

	/**
	 * @return The handler for the URL's protocol, or null if there is none.
	 */
	public static ProtocolHandler handlerFor(String url) {
		String proto = protocol(url);
		return (proto == null ? null : _handlers.get(proto));
	}

	public static ProtocolHandler handlerFor(CredentialedURL url) {
		return (handlerFor(url.path()));
	}

	public static boolean exists(String protocol) {
		return (_handlers.containsKey(protocol));
	}

	/**
	 * Does the URL start with a registered "protocol:"?
	 */
	public static boolean valid(String url) {
		return (handlerFor(url) != null);
	}

	public static Collection<String> protocols() {
		// A copy, in case-insensitive order; changing it does not change the registry.
		return (new java.util.ArrayList<String>(_handlers.keySet()));
	}
}
