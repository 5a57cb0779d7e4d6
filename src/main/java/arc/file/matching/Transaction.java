package arc.file.matching;

import java.io.OutputStream;

/**
 * This interface represents an object that can be used to ensure the 
 * atomicity of a multiple steps operation.
 * <br>The steps involved by the operation can be tagged as success or failure
 * by the controller using {@link #commit()} or {@link #abort()}.
 * 
 */
public interface Transaction
{
  /**
   * This method is used to get the OutputStream to write to in the context
   * of the transaction.
   * 
   * @return the OutputStream to write to
   * 
   * @throws Throwable
   */
  public OutputStream output() throws Throwable;
  /**
   * This method is used to cancel all operations done as part of the
   * transaction.
   * 
   * @throws Throwable
   */
  public void abort() throws Throwable;
  
  /**
   * This method is used to perform all operations done as part of the 
   * transaction.
   * 
   * @throws Throwable
   */
  public void commit() throws Throwable;
}
