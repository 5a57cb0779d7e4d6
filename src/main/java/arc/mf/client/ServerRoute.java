/*
 * Says where a service should run. A non-null target selects the private at-target mode and a null
 * one means local execution; the int constructor sets a mode with no target. toString returns the
 * target, which can be null.
 */
package arc.mf.client;

public class ServerRoute {

    public static final int EXECUTE_LOCAL = 1;
    public static final int EXECUTE_DISTRIBUTED_FIRST = 2;
    public static final int EXECUTE_DISTRIBUTED_ALL = 3;
    private static final int EXECUTE_AT_TARGET = 4;
    private String _route;
    private int _emode;

    public ServerRoute(String route) {
        _route = route;
        if (route == null) {
            _emode = EXECUTE_LOCAL;
        } else {
            _emode = EXECUTE_AT_TARGET;
        }
    }

    public ServerRoute(int emode) {
        _emode = emode;
        _route = null;
    }

    public String target() {
        return _route;
    }

    public int executeMode() {
        return _emode;
    }

    @Override
    public String toString() {
        return _route;
    }
}
