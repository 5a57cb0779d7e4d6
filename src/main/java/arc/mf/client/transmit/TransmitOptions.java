/*
 * Holds settings for one transmission, each starting at its default. The two Boolean settings can
 * be set to null to mean unset. The static helpers resolve a possibly null options object to the
 * stored value or the default.
 */
package arc.mf.client.transmit;

public class TransmitOptions {

	public static final boolean DEFAULT_FORCE_TO_STABLE_STORAGE = true;

	public static final boolean DEFAULT_CHECK_SUM = true;

	public static final boolean DEFAULT_GENERATE_STATISTICS = true;

	public static final int DEFAULT_NB_TRANSMIT_THREADS = 1;

	private String _name;

	private String _description;

	/**
	 * Null means unset, and forceToStableStorage(ops) then falls back to the default.
	 */
	private Boolean _forceToStableStorage = DEFAULT_FORCE_TO_STABLE_STORAGE;

	private Boolean _genCheckSums = DEFAULT_CHECK_SUM;

	private boolean _generateSourceStatistics = DEFAULT_GENERATE_STATISTICS;

	private int _transmitThreads = DEFAULT_NB_TRANSMIT_THREADS;

	public TransmitOptions() {
	}

	public String name() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String description() {
		return _description;
	}

	public void setDescription(String desc) {
		_description = desc;
	}

	public boolean forceToStableStorageHasBeenSet() {
		if (_forceToStableStorage == null)
			return false;
		return true;
	}

	/**
	 * Can return null after setForceToStableStorage(null), so check forceToStableStorageHasBeenSet
	 * before unboxing.
	 */
	public Boolean forceToStableStorage() {
		return _forceToStableStorage;
	}

	public void setForceToStableStorage(Boolean force) {
		_forceToStableStorage = force;
	}

	public boolean generateCheckSumHasBeenSet() {
		if (_genCheckSums == null)
			return false;
		return true;
	}

	public Boolean generateCheckSums() {
		return _genCheckSums;
	}

	public void setGenerateCheckSums(Boolean generate) {
		_genCheckSums = generate;
	}

	public boolean generateSourceStatistics() {
		return _generateSourceStatistics;
	}

	public void setGenerateSourceStatistics(boolean generate) {
		_generateSourceStatistics = generate;
	}

	public int numberOfObjectProcessingThreads() {
		return _transmitThreads;
	}

	public void setNumberOfObjectProcessingThreads(int nb) {
		_transmitThreads = nb;
	}

	/**
	 * Example: a null ops, or an ops whose value was set to null, yields the default true. An ops
	 * set to false yields false.
	 */
	public static boolean forceToStableStorage(TransmitOptions ops) {
		if (ops != null && ops.forceToStableStorageHasBeenSet()) {
			return ops.forceToStableStorage();
		}
		return DEFAULT_FORCE_TO_STABLE_STORAGE;
	}

	public static boolean generateCheckSums(TransmitOptions ops) {
		if (ops != null && ops.generateCheckSumHasBeenSet()) {
			return ops.generateCheckSums();
		}
		return DEFAULT_CHECK_SUM;
	}

	/**
	 * This setting is a primitive and cannot be unset, so only a null ops falls back to the
	 * default.
	 */
	public static boolean generateSourceStatistics(TransmitOptions ops) {
		if (ops == null) {
			return DEFAULT_GENERATE_STATISTICS;
		}
		return ops.generateSourceStatistics();
	}

	/**
	 * A null ops gives 1 thread. Any other value is passed through unchecked.
	 */
	public static int numberOfObjectProcessingThreads(TransmitOptions ops) {
		if (ops == null) {
			return DEFAULT_NB_TRANSMIT_THREADS;
		}
		return ops.numberOfObjectProcessingThreads();
	}
}
