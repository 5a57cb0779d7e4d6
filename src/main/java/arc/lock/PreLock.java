/*
 * Hands one keyed lock from request to request: lock(Request) claims ownership when free, else
 * queues the request FIFO and waits until release() passes ownership to the head of the queue. _rc
 * counts requests made through request() or setLockOwner(), and release() reports true once it
 * drops to zero.
 */
package arc.lock;

import java.util.LinkedList;

/** @private */
public class PreLock
{

	protected static class Request implements HasPreLock
	{
		private PreLock _lock;
		private Thread   _t;
		private boolean  _dirty;

		protected Request(PreLock l, Thread t)
		{
			_lock = l;
			_t = t;
		}

		public HasPreLock  lock()
		{ 
			if (_lock != null)
				_lock.lock(this); 
			return this;
		}

		protected  void markAsDirty()
		{ _dirty = true; }

		@Override
		public void unlock() throws Throwable
		{
			if (_lock != null)
				_lock.unlock(this);
		}
		@Override
		public boolean isActive()
		{ return !_dirty; }

	}

	private Object        _key;
	private Lock          _lock;
	private int           _rc;
	private Request   _r;
	private LinkedList<Request>  _waiting;

	protected PreLock(Object key, Lock lock)
	{
		_key = key;
		_lock = lock;
	}

	protected Object
	key()
	{ return _key; }

	protected synchronized Request
	request(Thread t)
	{
		_rc++;
		return new Request(this,t);
	}

	protected synchronized Request
	setLockOwner(Thread t)
	{
		if (_r == null)
			_rc++;
		else
		{
			// Replacing an existing owner marks its request inactive and wakes waiters; _rc is not
			// incremented because the owner slot is already counted.
			_r.markAsDirty();
			this.notifyAll();
		}
			
		_r = new Request(this,t);
		return _r;
	}

	protected synchronized void
	lock(Request r)
	{
		if (_r == null)
		{
			_r = r;
			return;
		}
		
		if (_waiting == null)
			_waiting = new LinkedList<Request>();
		_waiting.add(r);
		// Loops until release() hands _r to this request; interrupts are swallowed.
		while (_r != r)
			try
		{
				this.wait();
		}
			catch (Throwable theT)
			{
			}
	}

	protected void
	unlock(Request r)
	{
		_lock.unlock(this);
	}

	protected synchronized boolean 
	release()
	{
		_r = null;
		if ((_waiting != null) && (_waiting.size() > 0))
		{
			_r = _waiting.removeFirst();
			this.notifyAll();
		}

		if (--_rc == 0)
			return true;
		else
			return false;
	
		
	}
}
