/*
 * Places a popup window relative to an owner window at a chosen anchor, or relative to the whole
 * screen when there is no owner window. It then clamps the position so the popup stays on screen.
 * For modal dialogs that have an owner, it also attaches a listener that brings every tracked
 * dialog to the front whenever that owner is activated. The anchor constants select the branch in
 * placeOver. The static _dialogs stack is shared by all listeners.
 */
package arc.mf.client.gui.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.SwingUtilities;

public class PopupManager {
    
    /**
     * Anchor codes for placeOver. Any other value matches no case, so the popup starts at (0,0)
     * before clamping.
     */
    public static final int TOP_LEFT     = 1;
    public static final int TOP_RIGHT    = 2;
    public static final int TOP_CENTRE   = 3;
    public static final int CENTRE       = 4;
    public static final int BOTTOM_LEFT  = 5;
    public static final int BOTTOM_RIGHT = 6;
    public static final int BOTTOM_CENTRE = 7;
    public static final int SCREEN_CENTRE = 8;

    /**
     * A null owner returns without moving the popup. A component that is not inside any window
     * reaches the Window overload as null and is placed against the full screen.
     */
    public static void placeOver(Component owner, Window popup, int pos) {
        if (owner == null) return;
        Window owin;
        if (owner instanceof Window) {
            owin = (Window)owner;
        } else {
            owin = SwingUtilities.windowForComponent(owner);
        }
        placeOver(owin, popup, pos);
    }

    /**
     * Example with CENTRE: an owner at (100,50) sized 800x600 and a 200x100 popup give x = 100 +
     * (800-200)/2 = 400 and y = 50 + (600-100)/2 = 300.
     */
    public static void placeOver(Window owner, Window popup, int pos) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int wx, wy, width, height;
        if (owner == null) {
            wx = 0; wy = 0;
            width = screen.width; height = screen.height;
        } else {
            wx = owner.getX(); wy = owner.getY();
            width = owner.getWidth(); height = owner.getHeight();
        }
        int x=0, y=0;
        switch (pos) {
        case CENTRE:
            x = wx + (width-popup.getWidth())/2;
            y = wy + (height-popup.getHeight())/2;
            break;
        case TOP_LEFT:
            x = wx;
            y = wy;
            break;
        case TOP_RIGHT:
            x = wx + width - popup.getWidth();
            y = wy;
            break;
        case TOP_CENTRE:
            x = wx + (width-popup.getWidth())/2;
            y = wy;
            break;
        case BOTTOM_LEFT:
            x = wx;
            y = wy + height - popup.getHeight();
            break;
        case BOTTOM_RIGHT:
            x = wx + width - popup.getWidth();
            y = wy + height - popup.getHeight();
            break;
        case BOTTOM_CENTRE:
            x = wx + (width-popup.getWidth())/2;
            y = wy + height - popup.getHeight();
            break;
        case SCREEN_CENTRE:
            x = (screen.width-popup.getWidth())/2;
            y = (screen.height-popup.getHeight())/2;
            break;
        }
        // Right and bottom are clamped before left and top, so a popup larger than the screen ends
        // up at 0 rather than past the left or top edge.
        if ((x+popup.getWidth()) > screen.width) {
            x = screen.width - popup.getWidth();
        }
        if (x < 0) x = 0;
        if ((y+popup.getHeight()) > screen.height) {
            y = screen.height - popup.getHeight();
        }
        if (y < 0) y = 0;
        popup.setLocation(x, y);
        // Stacking runs after placement and only has an effect for modal dialogs with an owner.
        setStackingOrder(owner, popup);
    }
    
    /**
     * Listens on both the owner and the popup. It adds the popup to _dialogs when created, and
     * removes itself and the popup when either window reports closed.
     */
    private static class WindowManager extends WindowAdapter {
        private Window _owner;
        private Window _popup;
        public WindowManager(Window owner, Dialog popup) {
            _owner = owner;
            _popup = popup;
            _owner.addWindowListener(this);
            _popup.addWindowListener(this);
            _dialogs.add(popup);
        }
        public void windowClosed(WindowEvent we) {
            _owner.removeWindowListener(this);
            _popup.removeWindowListener(this);
            _dialogs.remove(_popup);
        }
        public void windowActivated(WindowEvent we) {
            // Only the owner's activation raises dialogs; activation of the popup itself is
            // ignored.
            if (we.getSource().equals(_owner)) bringDialogsToFront();
        }
    }
    
    /**
     * Non-dialogs, non-modal dialogs and popups without an owner get no listener. Creating the
     * listener here puts its push onto _dialogs under the class lock.
     */
    private static synchronized void setStackingOrder(Window owner, Window popup) {
        if (!(popup instanceof Dialog)) return;
        Dialog d = (Dialog)popup;
        if (!d.isModal()) return;
        if (owner != null) {
            new WindowManager(owner, d);
        }
    }
    
    /**
     * Raises every tracked dialog, not only those of the activated owner, in insertion order, so
     * the dialog added last is raised last.
     */
    private static synchronized void bringDialogsToFront() {
        Iterator it = _dialogs.iterator();
        while (it.hasNext()) {
            Window w = (Window)it.next();
            w.toFront();
        }
    }

    private static Stack _dialogs = new Stack();

}
