/*
 * Runs a background task in a loop: sleep, pause while suspended, then hand the task to Session,
 * which returns the next sleep time. Other threads stop or pause the loop through the synchronized
 * methods. Their notify calls wake a loop paused in checkIfSuspended.
 */
package arc.mf.client.gui;

import java.awt.Component;

public class BackgroundTaskManager implements Runnable {

    private long _wait; // millis

    private boolean _running;
    private boolean _suspended;

    private BackgroundTask _task;
    private Component _owner;

    public BackgroundTaskManager(Component owner, BackgroundTask task, long wait) {

        _wait = wait;
        _running = true;
        _suspended = false;

        _task = task;
        _owner = owner;
    }

    public synchronized long waitTime() {

        return _wait;
    }

    public synchronized void terminate() {

        _running = false;
        notify();
    }

    public synchronized boolean running() {

        return _running;
    }

    public synchronized void suspend() {

        _suspended = true;
    }

    public synchronized void resume() {

        _suspended = false;
        notify();
    }

    public void run() {

        // The first sleep uses the constructor's wait and later sleeps use what Session returns,
        // but each call still passes the original _wait.
        long wait = _wait;

        while (running()) {

            try {
                // terminate() does not cut this sleep short; the loop only notices after the sleep
                // ends.
                Thread.sleep(wait);
                checkIfSuspended();
                if (running()) {

                    wait = Session.executeBackgroundTask(_owner, _task, _wait);

                    // A result of -1 from Session ends the loop at once.
                    if (wait == -1) {
                        return;
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    private synchronized void checkIfSuspended() {

        // Waits while suspended but returns as soon as the manager is terminated; terminate() and
        // resume() both notify to wake this wait.
        while (_suspended) {
            if (!running()) {
                return;
            }
            try {
                wait();
            } catch (Throwable t) {
            }
        }
    }

}
