/*
 * Read-only summary of one transmission session. It holds name and description, destination host,
 * start and end times, total and initial ping times, counts of items sent by kind and the number
 * of failures.
 */
package arc.mf.client.transmit;

import java.util.Date;

public class TransmitSessionSynopsis {
	
	private String _name;
	private String _desc;
	private String _host;
	private Date _start;
	private Date _end;
	private long _totalTime;
	/**
	 * A value of -1 marks that no ping time was recorded, which hasInitialPingTime tests for.
	 */
	private long _initialPingTime;
	private long _transmitted;
	private long _collections;
	private long _objects;
	private long _objectSize;
	private long _symlinks;
	private long _failures;
	
	public TransmitSessionSynopsis(String name, String description,
			String host, Date start, Date end, long totalTime,
			long initialPingTime, long transmitted, long collections,
			long objects, long objectSize, long symlinks, long failures) {
		_name = name;
		_desc = description;
		_host = host;
		_start = start;
		_end = end;
		_totalTime = totalTime;
		_initialPingTime = initialPingTime;
		_transmitted = transmitted;
		_collections = collections;
		_objects = objects;
		_objectSize = objectSize;
		_symlinks = symlinks;
		_failures = failures;
	}
	
	public String name() {
		return _name;
	}
	
	public String description() {
		return _desc;
	}
	
	/**
	 * Returns the value passed as host to the constructor.
	 */
	public String destinationName() {
		return _host;
	}
	
	public Date startTime() {
		return _start;
	}
	
	public Date endTime() {
		return _end;
	}
	
	public long totalTime() {
		return _totalTime;
	}
	
	/**
	 * Example: a synopsis built with initialPingTime -1 returns false here, while 0 or any other
	 * value returns true.
	 */
	public boolean hasInitialPingTime() {
		if (_initialPingTime == -1)
			return false;
		return true;
	}
	
	public long initialPingTime() {
		return _initialPingTime;
	}
	
	public long numberTransmitted() {
		return _transmitted;
	}
	
	public long collectionsTransmitted() {
		return _collections;
	}
	
	public long objectsTransmitted() {
		return _objects;
	}
	
	public long totalObjectSizeTransmitted() {
		return _objectSize;
	}
	
	public long symlinksTransmitted() {
		return _symlinks;
	}
	
	public long failures() {
		return _failures;
	}
}
