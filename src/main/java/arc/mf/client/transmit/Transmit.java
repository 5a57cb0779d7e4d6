/*
 * Sends one source to one or more destinations. It creates a session per destination, reports each
 * begin to the listener, feeds the source through a shared transmitter and returns its synopses.
 * In the finally block every session is marked completed and the listener gets end for each one,
 * even if transmission throws.
 */
package arc.mf.client.transmit;

import arc.mf.client.transmit.active.TransmitSession;
import arc.mf.client.transmit.active.TransmitSessionTransmitter;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class Transmit {
	
	public static TransmitSessionSynopsis transmit(TransmitSource source,
			TransmitSessionDestination d, TransmitOptions ops, TransmitSessionListener sl)
			throws Throwable {
		// Wraps the single destination in a list and returns the first synopsis.
		return transmit(source,
				ListUtil.list(new TransmitSessionDestination[] { d }), ops, sl).get(0);
	}
	
	public static List<TransmitSessionSynopsis> transmit(TransmitSource source,
			List<TransmitSessionDestination> ds, TransmitOptions ops,
			TransmitSessionListener sl) throws Throwable {

		List<TransmitSession> tss = new ArrayList<TransmitSession>(ds.size());
		for (TransmitSessionDestination d : ds) {
			TransmitSourceStatistics ss = null;
			// Source statistics are recomputed for each destination when enabled, which is the
			// default and also applies when ops is null.
			if (TransmitOptions.generateSourceStatistics(ops)) {
				ss = source.statistics();
			}
			tss.add(TransmitSession.create(source, ss, d, ops));
		}

		if (sl != null) {
			for (TransmitSession ts : tss) {
				sl.begin(ts);
			}
		}

		try {
			TransmitSessionTransmitter st = new TransmitSessionTransmitter(tss,
					TransmitOptions.numberOfObjectProcessingThreads(ops));
			source.transmit(st);
			return st.waitToComplete();
		} finally {
			for (TransmitSession ts : tss) {
				ts.completed();
			}
			if (sl != null) {
				for (TransmitSession ts : tss) {
					sl.end(ts);
				}
			}
		}
	}
}
