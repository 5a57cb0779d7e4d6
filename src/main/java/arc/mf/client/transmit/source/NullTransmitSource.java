/*
 * Generates a fixed number of synthetic objects of equal size, named object_1, object_2 and so on,
 * with null attributes. Each object opens a new NullDataSource of that size. A synchronized
 * counter hands out the object numbers, so transmit calls running in parallel share the work and
 * each number is used only once.
 */
package arc.mf.client.transmit.source;

import arc.mf.client.transmit.ObjectAttributes;
import arc.mf.client.transmit.TransmitDataSource;
import arc.mf.client.transmit.TransmitObject;
import arc.mf.client.transmit.TransmitSource;
import arc.mf.client.transmit.TransmitSourceStatistics;
import arc.mf.client.transmit.Transmitter;

public class NullTransmitSource implements TransmitSource {

    private long _numberOfObjects;
    private long _objectSize;
    private long _count;

    public NullTransmitSource(long numberOfObjects, long objectSize) {
        _numberOfObjects = numberOfObjects;
        _objectSize = objectSize;
    }

    @Override
    public TransmitSourceStatistics statistics() throws Throwable {
        // Passes the product of count and size, and counts every object as zero-sized when the
        // size is 0, otherwise none.
        long zeroSized = _objectSize == 0 ? _numberOfObjects : 0;
        return new TransmitSourceStatistics(0, _numberOfObjects,
                _numberOfObjects * _objectSize, zeroSized, 0);
    }

    /**
     * Returns 1 to _numberOfObjects in turn, then 0 once exhausted. The counter never resets, so a
     * second transmit call after completion sends nothing.
     */
    private synchronized long allocateAnotherObject() {
        if (_count >= _numberOfObjects) {
            return 0;
        }
        return ++_count;
    }

    @Override
    public void transmit(Transmitter t) throws Throwable {
        long i = 0;
        // The local bound caps one caller. The zero check stops it early when other callers have
        // used up the shared counter.
        while (i < _numberOfObjects) {
            final long count = allocateAnotherObject();
            if (count == 0) {
                break;
            }
            // Built from the shared counter, so names stay unique across concurrent callers.
            final String path = "object_" + count;
            t.transmitObject(new TransmitObject() {

                @Override
                public long length() {
                    return _objectSize;
                }

                @Override
                public TransmitDataSource open() {
                    // A new source on each open, so each transmission allocates and later releases
                    // its own pooled buffer.
                    return new NullDataSource(_objectSize);
                }

                @Override
                public String path() {
                    return path;
                }

                @Override
                public ObjectAttributes attributes() {
                    return null;
                }

            });
            i++;
        }
    }

}
