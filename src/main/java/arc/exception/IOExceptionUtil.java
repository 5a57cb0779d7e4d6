package arc.exception;

import java.io.IOException;

public class IOExceptionUtil {
    /**
     * checks if the exception indicates a "No space left on device" error
     *
     * @return True if the exception indicates the error
     */
    public static boolean noSpaceLeftOnDevice(IOException ioe) {
        // Matches on the lower-cased message text, so it depends on the platform's wording. A null
        // message never matches.
        String msg = ioe.getMessage() == null ? "" : ioe.getMessage().toLowerCase();
        if (msg.contains("no space")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * checks if the exception reports that the address is already in use
     *
     * @return True if the address is reported as already in use
     */
    public static boolean isBindAddressInUse(IOException ioe) {
        // Same lower-cased substring test on the message.
        String msg = ioe.getMessage() == null ? "" : ioe.getMessage().toLowerCase();
        if (msg.contains("address already in use")) {
            return true;
        } else {
            return false;
        }
    }

    /** 
     * checks if the exception reports that the requested address cannot be
     *  assigned
     *  
     * @return True if the requested address is reported as not assignable
     * */
    public static boolean isCannotAssignedRequestedAddress(IOException ioe) {
        // A null message is treated as empty and never matches.
        String msg = ioe.getMessage() == null ? "" : ioe.getMessage().toLowerCase();
        if (msg.contains("cannot assign requested address")) {
            return true;
        } else {
            return false;
        }
    }
}
