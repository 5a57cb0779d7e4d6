/*
 * Records a failure t that happened while handling an earlier failure. The message joins the
 * earlier failure's full stack trace, then t's, then optional extra text. t becomes the standard
 * cause, and the earlier failure is kept separately for recoveringFrom.
 */
package arc.exception;

public class RecoveryException extends Throwable {

    private Throwable _rf;

    public RecoveryException(Throwable t, Throwable recoveringFrom) {
        this(t, recoveringFrom, null);
    }

    public RecoveryException(Throwable t, Throwable recoveringFrom, String msg) {
        super(message(t, recoveringFrom, msg), t);
        _rf = recoveringFrom;
    }

    public Throwable recoveringFrom() {
        return _rf;
    }

    private static String message(Throwable t, Throwable rf, String info) {
        String msg = "Recovering from: \n";
        msg += ThrowableUtil.stackTrace(rf);
        msg += "\nWhen encountered:\n";
        msg += ThrowableUtil.stackTrace(t);
        if (info != null) {
            msg += "\n" + info;
        }
        return msg;
    }

}
