/*
 * Holds the ordered name components used for directory paths, keeping the list reference passed
 * in.
 */
package arc.export.matching;

import java.util.List;

public class DirectoryPathRules {

    private List<NameComponent> _values;

    public DirectoryPathRules(List<NameComponent> values) {

        _values = values;

    }

    public List<NameComponent> values() {

        return _values;
    }
}
