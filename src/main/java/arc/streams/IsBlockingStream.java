package arc.streams;

public interface IsBlockingStream {
  public boolean hasDataAvailable();
}
