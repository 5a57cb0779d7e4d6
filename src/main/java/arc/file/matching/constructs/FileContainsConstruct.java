package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileContainsConstruct extends Construct
{
  private long _start;
  private long _end;
  private byte[] _bytes;
  
  public FileContainsConstruct(String name, String s, long start, long end)
  {
    this(name, s.getBytes(), start, end);
  }
  
  public FileContainsConstruct(String name, byte[] b, long start, long end)
  {
    super(name);
    
    _bytes = b;
    _start = start;
    _end = end;
  }

  public boolean matches_old(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    
    if (file.isDirectory()) return false;
    
    int idx = 0;
    byte b[] = new byte[512];
    
    FileInputStream is = new FileInputStream(file);
    try
    {
      // Read only the required part
      if(_start > 0) is.skip(_start);
      
      // With an end of -1 the window is exactly the pattern's length, so the pattern must begin at
      // the start offset.
      int total = (_end == -1 ? _bytes.length : (int)(_end - _start));
      int nb;
      int remain = total;
      while (remain > 0)
      {
        nb = is.read(b,0,remain);
        if ( nb == -1)
          return false;
        
        for ( int i = 0 ; i < nb ; i++)
        {
          if ( _bytes[idx] == b[i])
            idx++;
          else
            idx = 0;
          
          if ( idx == total)
            return true;
        }
        remain -= nb;
      }
      return false;
    }
    finally
    {
      is.close();
    }
  }
  
  /**
   * Directories never match; the stream is always closed, even when the search throws.
   */
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    
    if (file.isDirectory()) return false;
    
    FileInputStream fis = new FileInputStream(file);
    InputStreamSearch iss = new InputStreamSearch(fis);
    
    try
    {
      return iss.find(_bytes, _start, _end);
    }
    finally
    {
      iss.close();
    }
  }
  
  /**
   * This is a specialized class used to help with the search of a byte array sequence in 
   * an InputStream.  The InputStream parser is not very sophisticated at the moment and is done
   * linearly.
   */
  static class InputStreamSearch
  {
    InputStream _is = null;
    long _remaining = -1;
    
    public InputStreamSearch(InputStream is)
    {
      _is = is;
    }
    
    /**
     * An end of -1 limits the scan to one pattern length from start; for example, a start of 10
     * with a 4-byte pattern scans bytes 10 to 13.
     */
    public boolean find(byte[] search, long start, long end) throws Throwable
    {
      skip(start);
      
      if (end == -1)
        end = start + search.length;
      setRemaining(end - start);
      
      // Read the first bytes in
      int next = _is.read();
      
      while (next != -1)
      {
        // read() returns unsigned values, so compare against the unsigned byte
        if (next == (search[0] & 0xff))
        {
          // Found the first character, continue check the others
          boolean found = true;
          // After a partial match the bytes already read are not re-examined, so an overlapping
          // occurrence can be missed.
          for (int i = 0; i < search.length - 1; i++)
          {
            next = _is.read();
            decrementRemaining();
            if (next != -1)
            {
              if (next != (search[i+1] & 0xff))
              {
                found = false;
                break;
              }
            }
            else
            {
              // We reache the end of file while trying to find the last characters.  This 
              // means it is not there.
              return false;
            }
          }
          
          // We found the string
          if (found)
          {
            return true;
          }
        }
        else
        {
          next = _is.read();
          decrementRemaining();
        }
        
        // The window is checked only after each step, so a match begun inside the window may read
        // past its end.
        if (remaining() <= 0)
          next = -1;
      }
      
      return false;
    }
    
    private void skip(long start) throws Throwable
    {
      _is.skip(start);
    }
    
    private void setRemaining(long r)
    {
      _remaining = r;
    }
    
    private long remaining()
    {
      return _remaining;
    }
    
    private void decrementRemaining()
    {
      _remaining--;
    }
    
    public void close() throws Throwable
    {
      if (_is != null)
        _is.close();
    }
  }
}
