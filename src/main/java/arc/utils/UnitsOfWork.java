package arc.utils;

/**
 * A named count of work: a total, the units completed and the units failed.
 * Callers (Task) lock around the calls.
 */
public class UnitsOfWork {

	private String _name;
	private long _total;
	private long _completed;
	private long _failed;

	public UnitsOfWork(String name, long total) {
		_name = name;
		_total = total;
	}

	public String name() {
		return (_name);
	}

	public long total() {
		return (_total);
	}

	public void setTotal(long total) {
		_total = total;
	}

	public void incrementTotal(long nb) {
		_total += nb;
	}

	public long unitsCompleted() {
		return (_completed);
	}

	public void completedTask() {
		_completed++;
	}

	public void completedTasks(long nb) {
		_completed += nb;
	}

	public void setCompletedTasks(long nb) {
		_completed = nb;
	}

	public long unitsFailed() {
		return (_failed);
	}

	public void failedTasks(long nb) {
		_failed += nb;
	}

}
