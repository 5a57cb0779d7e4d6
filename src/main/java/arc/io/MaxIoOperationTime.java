/*
 * Holds an amount of data, its total time in nanoseconds and when it occurred, with the time also
 * given in milliseconds (truncating, so 1,999,999 ns gives 1) or seconds.
 */
package arc.io;

public class MaxIoOperationTime
{
  public MaxIoOperationTime(
                 long amount,
                 long totalTime,
                 long time)
  {
    _amount     = amount;
    _totalTime   = totalTime;
    _time       = time;
  }
  

  public long amountOfData()
  {
    return _amount;
  }
  
  public long totalTimeInNanoSecs()
  {
    return _totalTime;
  }
  
  public long totalTimeInMilliSecs()
  {
    return _totalTime / 1000000L;
  }
  
  public double totalTimeInSecs()
  {
    return (double)_totalTime / 1E09;
  }

  public long timeOfOccurence()
  {
    return _time;
  }
  
  private long  _amount;
  private long  _totalTime;
  private long  _time;
}
