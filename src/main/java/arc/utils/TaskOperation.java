/*
 * Mutable progress record for one operation: a name, an expected total, independent processed,
 * done and failed counters, an optional list of named UnitsOfWork, and start and end timestamps.
 * Nothing ties done plus failed to the total; callers keep the counters consistent. Timestamps
 * come from SystemClock, and a value of zero means "not set", which execTime relies on to measure
 * either a finished or a still-running operation. Methods are not synchronized, so one instance is
 * meant to be updated from one thread at a time.
 */
package arc.utils;

import arc.clock.SystemClock;

import java.util.List;

public class TaskOperation {

    /**
     * Sentinel value -1 for a total not yet known; the increment methods treat it as "no count
     * yet" rather than as a number.
     */
    public static long TOTAL_UNKOWN = -1;

    public TaskOperation() {
        this(null, TOTAL_UNKOWN, 0L, 0L, null);
    }

    public TaskOperation(long total) {
        this(null, total, 0L, 0L, null);
    }

    public TaskOperation(String name) {
        this(name, TOTAL_UNKOWN, 0L, 0L, null);
    }

    public TaskOperation(long total, List<UnitsOfWork> uow) {
        this(null, total, 0L, 0L, uow);
    }

    public TaskOperation(String name, List<UnitsOfWork> uow) {
        this(name, TOTAL_UNKOWN, 0L, 0L, uow);
    }

    public TaskOperation(String name, long total) {
        this(name, total, 0L, 0L, null);
    }

    public TaskOperation(String name, long total, List<UnitsOfWork> uow) {
        this(name, total, 0L, 0L, uow);
    }

    /**
     * The _processed counter is not a parameter and always starts at zero; the given list is
     * stored as is, not copied.
     */
    public TaskOperation(String name, long total, long done, long failed,
            List<UnitsOfWork> uow) {
        _name = name;
        _total = total;
        _done = done;
        _failed = failed;
        _uow = uow;
    }

    public String name() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * True only while the total equals the sentinel, so setTotal(TOTAL_UNKOWN) returns the
     * operation to the unknown state.
     */
    public boolean totalUnknown() {
        return _total == TOTAL_UNKOWN;
    }

    public long total() {
        return _total;
    }

    public void incrementTotal() {
        // Starting from the sentinel, one increment gives 1, not the 0 that -1 + 1 would give.
        if (_total == TOTAL_UNKOWN) {
            _total = 1;
        } else {
            _total++;
        }
    }

    public void incrementTotal(long count) {
        // From unknown, incrementTotal(5) gives 5; from a total of 3 it gives 8.
        if (_total == TOTAL_UNKOWN) {
            _total = count;
        } else {
            _total += count;
        }
    }

    public void setTotal(long total) {
        _total = total;
    }

    public long processed() {
        return _processed;
    }

    public void incrementProcessed() {
        _processed++;
    }

    public void incrementProcessed(long count) {
        _processed += count;
    }

    public long done() {
        return _done;
    }

    public void incrementDone() {
        _done++;
    }

    public void incrementDone(long count) {
        _done += count;
    }

    public void setDone(long done) {
        _done = done;
    }

    public long failed() {
        return _failed;
    }

    public void incrementFailed() {
        _failed++;
    }

    public void incrementFailed(long count) {
        _failed += count;
    }

    public void setFailed(long failed) {
        _failed = failed;
    }

    public List<UnitsOfWork> unitsOfWork() {
        return _uow;
    }

    /**
     * Linear scan returning the first unit whose name matches by StringUtil.equals, or null when
     * there is no match or CollectionUtil.isEmpty reports the list empty.
     */
    public UnitsOfWork unitOfWork(String name) {
        List<UnitsOfWork> namedUnits = unitsOfWork();
        if (CollectionUtil.isEmpty(namedUnits)) {
            return null;
        }
        for (UnitsOfWork uow : namedUnits) {
            if (StringUtil.equals(uow.name(), name)) {
                return uow;
            }
        }
        return null;
    }

    public void setUnitsOfWork(List<UnitsOfWork> uow) {
        _uow = uow;
    }

    public void addUnitOfWork(UnitsOfWork uow) {
        // The result of ListUtil.addTo replaces _uow, so the stored list reference can change
        // after this call.
        _uow = ListUtil.addTo(_uow, uow);
    }

    public boolean removeUnitOfWork(UnitsOfWork uow) {
        return ListUtil.remove(_uow, uow);
    }

    /**
     * Returns 0 for an unknown name, so a missing unit and a unit with zero total look the same;
     * the two methods below behave the same way.
     */
    public long unitsOfWorkTotal(String name) {
        UnitsOfWork uow = unitOfWork(name);
        if (uow == null) {
            return 0;
        }
        return uow.total();
    }

    public long unitsOfWorkCompleted(String name) {
        UnitsOfWork uow = unitOfWork(name);
        if (uow == null) {
            return 0;
        }
        return uow.unitsCompleted();
    }

    public long unitsOfWorkFailed(String name) {
        UnitsOfWork uow = unitOfWork(name);
        if (uow == null) {
            return 0;
        }
        return uow.unitsFailed();
    }

    public void beginSet() {
        _execStartTime = SystemClock.currentTimeMillis();
    }

    public boolean hasBegunSet() {
        // A zero start time means "not begun", so setStartTime(0) undoes beginSet.
        return _execStartTime > 0L;
    }

    public long startTime() {
        return _execStartTime;
    }

    public void setStartTime(long start) {
        _execStartTime = start;
    }

    public void endSet() {
        _execEndTime = SystemClock.currentTimeMillis();
    }

    public boolean hasEndedSet() {
        return _execEndTime > 0L;
    }

    public long endTime() {
        return _execEndTime;
    }

    public void setEndTime(long start) {
        _execEndTime = start;
    }

    /**
     * With start 1000 and end 4500 this returns 3500 ms; with no end yet, it measures from start
     * to the current clock time, and with no start it returns 0.
     */
    public long execTime() {
        if (_execStartTime == 0L) {
            return 0L;
        }
        long end = _execEndTime == 0L ? SystemClock.currentTimeMillis()
                : _execEndTime;
        return end - _execStartTime;
    }

    /**
     * For example, 3500 ms becomes 3.5 seconds.
     */
    public double execTimeInSeconds() {
        return execTime() / 1000.0;
    }

    private String _name;
    private long _total;
    private long _processed;
    private long _done;
    private long _failed;
    private List<UnitsOfWork> _uow;

    private long _execStartTime = 0L;
    private long _execEndTime = 0L;
}
