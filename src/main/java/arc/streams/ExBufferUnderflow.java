package arc.streams;

import java.nio.BufferUnderflowException;

/**
 * Thrown when a read would go past the end of the data in a buffer.
 */
public class ExBufferUnderflow extends BufferUnderflowException {
    /**
     * Fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;
}
