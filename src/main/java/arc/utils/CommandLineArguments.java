/*
 * Parses a program's argument array against a declared syntax of switches, typed options and
 * positional arguments, then answers queries about what was found. Callers first declare switches,
 * options, arguments and counts, then call load, then read values; load consults the declarations
 * as they stand at that moment. Parsed state is kept in _ss, _ops and _args, apart from the
 * declarations in _switches, _options and _argNames, and displayUsage renders only the
 * declarations. Mandatory options are checked in load, while the argument count is checked each
 * time an argument is read.
 */
package arc.utils;

import arc.dtype.BooleanType;
import arc.dtype.DataSizeType;
import arc.dtype.DataType;
import arc.dtype.DoubleType;
import arc.dtype.IntegerType;
import arc.dtype.LongType;
import arc.parameter.ParameterDefinition;
import arc.parameter.ParameterValue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Parser for commandline arguments. Arguments are either:
 *
 * - "switch", a switch as a boolean making use "-" prefix, e.g. "-verbose"
 *
 * - "options", a key-value pair, e.g. "-out results.csv"
 *
 * - "parameters", a positional argument, e.g. "works.xml"
 *
 * A command line arguments object must be created to define the syntax of the command line:
 * 
 *    Declaring switches and options:
 * 
 *    declareSwitch("switch", "Make things faster")
 *    
 *    declareOption("threshold", type, "Percentage cut-off", true);
 *    
 *    
 *    Declaring parameter names:
 * 
 *    declareArgument("Source", "Source file for the transformation")
 * 
 * Calling 'load' on the commandline triggers the parsing of the actual arguments. Each switch and option
 * is validated against the declared set.
 */

public class CommandLineArguments {

    /**
     * A checked Throwable rather than an Exception subclass, so callers must catch or declare it;
     * thrown for bad command-line input, while declaration mistakes raise AssertionError.
     */
    public static class ExSyntax extends Throwable {
        public ExSyntax(String s) {
            super(s);
        }
    }

    private String _helpSwitch; // if not-null, then this is the name of the "help" switch.
    private String _desc; // application description (single-paragraph)
    /**
     * Switch name to description, held in a TreeMap so the usage screen lists switches
     * alphabetically.
     */
    private Map<String, String> _switches;
    /**
     * Declared options in declaration order, searched linearly by parameterDefn.
     */
    private List<ParameterDefinition> _options;
    private List<ParameterValue> _argNames; // names of the arguments (used for help screen).

    /**
     * Allowed positional argument count, both bounds inclusive, enforced by checkArgCount.
     */
    private int _minNbArgs;
    private int _maxNbArgs;

    /**
     * Switches seen by load.
     */
    private Set<String> _ss;
    /**
     * Option values seen by load, in command-line order; a repeated option is stored twice.
     */
    private List<ParameterValue> _ops;
    /**
     * Positional arguments seen by load, in order.
     */
    private List<String> _args;

    /* === Declaring State === */

    public void setDescription(String desc) {
        _desc = desc;
    }

    /**
     * Registers the switch like any other and records its name so load skips the mandatory-option
     * check when it is present.
     */
    public void declareHelpSwitch(String name, String description) {
        _helpSwitch = name;
        declareSwitch(name, description);
    }

    /**
     * A name may be declared only once across switches and options together; a repeat raises
     * AssertionError.
     */
    public void declareSwitch(String name, String description) {
        if (_switches == null) {
            _switches = new TreeMap<String, String>();
        }
        if (_switches.containsKey(name)) {
            throw new AssertionError("Switch " + name + " has already been declared");
        }
        if (parameterDefn(name) != null) {
            throw new AssertionError("Switch " + name + " has already been declared as an option");
        }
        _switches.put(name, description);
    }

    public void declareOption(String name, DataType type, String description) {
        declareOption(name, type, description, false);
    }

    /**
     * The mandatory flag goes into ParameterDefinition; load later treats an option as required
     * when its minOccurs is above zero.
     */
    public void declareOption(String name, DataType type, String description, boolean mandatory) {
        ParameterDefinition pd = parameterDefn(name);
        if (pd != null) {
            throw new AssertionError("Option " + name + " has already been declared");
        }
        if (_switches != null && _switches.containsKey(name)) {
            throw new AssertionError("Option " + name + " has already been declared as a switch");
        }
        if (_options == null) {
            _options = new ArrayList<ParameterDefinition>();
        }

        _options.add(new ParameterDefinition(name, type, description, mandatory));
    }

    private ParameterDefinition parameterDefn(String name) {
        if (_options == null) {
            return null;
        }
        for (ParameterDefinition defn : _options) {
            if (defn.name().equals(name)) {
                return defn;
            }
        }
        return null;
    }

    /**
     * Each call sets both bounds to the number of names so far, so two calls give exactly 2
     * arguments; setNbArgs must come after the last declareArgument, which would reset it.
     */
    public void declareArgument(String name, String desc) {
        _argNames = ListUtil.addTo(_argNames, new ParameterValue(name, desc));
        _minNbArgs = _argNames.size();
        _maxNbArgs = _minNbArgs;
    }

    /**
     * Sets the bounds without touching _argNames; a max above the number of names shows as "...
     * (max)" in the usage line.
     */
    public void setNbArgs(int min, int max) {
        _minNbArgs = min;
        _maxNbArgs = max;
    }

    /* === Loading State === */

    /**
     * Loads the command line arguments (from main). This is syntax/consistency checked. If it fails,
     * an exception is thrown.
     */
    public void load(String[] args) throws ExSyntax {

        // Any token starting with "-" is taken as a switch or option, so a positional "-5" is
        // rejected as unexpected; option values are read raw, so "-threshold -5" works.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                if (a.startsWith("-")) {
                    // addSwitchOrOption returns the index of the last token it consumed and the
                    // loop's i++ moves past it. Example: ["-out", "r.csv", "x"] leaves i = 1 after
                    // the option, then "x" at i = 2 becomes an argument.
                    i = addSwitchOrOption(args, i);
                } else {
                    addArgument(a);
                }
            }
        }

        /*
         * Now validate. If the help switch is present, skip further validation.
         */
        if (_helpSwitch != null && hasSwitch(_helpSwitch))
            return;

        // Each option with minOccurs above zero must appear at least once; the argument count is
        // checked separately in checkArgCount.
        if (_options != null) {
            for (ParameterDefinition pd : _options) {
                if (pd.minOccurs() > 0 && !hasOption(pd.name())) {
                    throw new ExSyntax("Option '" + pd.name() + "' must have a specified value");
                }
            }
        }
    }

    /**
     * Called by every argument accessor, so reading any argument throws ExSyntax while the count
     * lies outside _minNbArgs.._maxNbArgs, even when the requested index exists.
     */
    public void checkArgCount() throws Throwable {
        if (numberOfArgs() < _minNbArgs) {
            throw new ExSyntax("Too few arguments. Expected " + _minNbArgs + ", but found " + numberOfArgs());
        }
        if (numberOfArgs() > _maxNbArgs) {
            throw new ExSyntax("Too many arguments. Expected at most " + _maxNbArgs + ", but found " + numberOfArgs());
        }
    }

    private int addSwitchOrOption(String[] args, int i) throws ExSyntax {
        String a = args[i];
        if (a.startsWith("-")) {
            // A bare "-" has no name to look up.
            if (a.length() == 1) {
                throw new ExSyntax("Invalid/empty switch or option: " + a);
            }
            // Only one leading dash is stripped, so "--out" is looked up as "-out".
            a = a.substring(1);
        }

        // Switches are tried first; a name can't be both kinds since declaration rejects that.
        if (_switches != null && _switches.containsKey(a)) {
            addSwitch(a);
        } else {
            ParameterDefinition pd = parameterDefn(a);
            if (pd == null) {
                throw new ExSyntax("Unexpected switch or option: " + a);
            }

            // The value is the next token whatever it looks like, and i now points at it so load
            // skips it.
            i++;
            if (i >= args.length) {
                throw new ExSyntax("Option " + a + " is missing a value");
            }
            String v = args[i];
            addOption(a, v, pd);
        }
        return i;
    }

    private void addSwitch(String s) {
        if (_ss == null) {
            _ss = new TreeSet<String>();
        }
        _ss.add(s);
    }

    private void addArgument(String a) {
        _args = ListUtil.addTo(_args, a);
    }

    /**
     * The raw string is stored only after the option's DataType accepts it; conversion to numbers
     * or booleans happens later in the typed readers.
     */
    private void addOption(String name, String value, ParameterDefinition pd) throws ExSyntax {
        DataType dt = pd.type();
        if (!dt.valid(value)) {
            throw new ExSyntax("Option " + name + " is not valid. Found " + value + ", when expected "
                    + dt.validDefinition());
        }

        if (_ops == null) {
            // _options is non-null here because pd was found in it; its size only sets the initial
            // capacity.
            _ops = new ArrayList<ParameterValue>(_options.size());
        }
        _ops.add(new ParameterValue(name, value));
    }

    /**
     * True when at least one switch was given.
     */
    public boolean hasSwitch() {
        return CollectionUtil.isNotEmpty(_ss);
    }

    /**
     * Null or unseen names give false.
     */
    public boolean hasSwitch(String name) {
        return CollectionUtil.contains(_ss, name);
    }

    public boolean hasOption(String name) {
        if (CollectionUtil.isEmpty(_ops)) {
            return false;
        }
        for (ParameterValue pv : _ops) {
            if (pv.name().equals(name)) {
                return true;
            }
        }

        return false;
    }

    public String optionValue(String name) {
        return optionValue(name, null);
    }

    /**
     * Returns the first value stored for name, so "-out a -out b" gives "a"; an absent option
     * gives defaultValue.
     */
    public String optionValue(String name, String defaultValue) {
        if (CollectionUtil.isEmpty(_ops)) {
            return defaultValue;
        }

        for (ParameterValue pv : _ops) {
            if (pv.name().equals(name)) {
                return pv.value();
            }
        }

        return defaultValue;
    }

    public Boolean optionBooleanValue(String name) throws Throwable {
        return optionBooleanValue(name, null);
    }

    /**
     * The default is returned only when the option is absent; a present value goes to BooleanType,
     * and the integer, long and double readers below follow the same pattern with their own type
     * helper.
     */
    public Boolean optionBooleanValue(String name, Boolean defaultValue) throws Throwable {
        String ov = optionValue(name);
        if (ov == null) {
            return defaultValue;
        }
        return BooleanType.booleanValue(ov);
    }

    public Integer optionIntValue(String name) throws Throwable {
        return optionIntValue(name, null);
    }

    public Integer optionIntValue(String name, Integer defaultValue) throws Throwable {
        String ov = optionValue(name);
        if (ov == null) {
            return defaultValue;
        }
        return IntegerType.intValue(ov);
    }

    public Long optionLongValue(String name) throws Throwable {
        return optionLongValue(name, null);
    }

    public Long optionLongValue(String name, Long defaultValue) throws Throwable {
        String ov = optionValue(name);
        if (ov == null) {
            return defaultValue;
        }
        return LongType.longValue(ov);
    }

    public Double optionDoubleValue(String name) throws Throwable {
        return optionDoubleValue(name, null);
    }

    public Double optionDoubleValue(String name, Double defaultValue) throws Throwable {
        String ov = optionValue(name);
        if (ov == null) {
            return defaultValue;
        }
        return DoubleType.doubleValue(ov);
    }

    /**
     * The size string is handed to DataSizeType.parseDataSize; unlike the other readers there is
     * no one-argument form.
     */
    public Long optionDataSizeValue(String name, Long defaultValue) throws Throwable {
        String ov = optionValue(name);
        if (ov == null) {
            return defaultValue;
        }
        return DataSizeType.parseDataSize(ov);
    }

    /* === ARGUMENTS === */

    public int numberOfArgs() {
        return CollectionUtil.size(_args);
    }

    /**
     * The count check comes first; then an index past the end raises
     * ArrayIndexOutOfBoundsException stating how many arguments exist.
     */
    public String argument(int i) throws Throwable {
        checkArgCount();

        if (i >= CollectionUtil.size(_args)) {
            throw new ArrayIndexOutOfBoundsException("Attempt to retrieve argument " + i + ", when there are only: "
                    + CollectionUtil.size(_args));
        }
        return _args.get(i);
    }

    /**
     * The default is used only when the count is valid and i lies past the end, e.g. with bounds
     * 1..3 and two arguments, argument(2, "x") gives "x".
     */
    public String argument(int i, String defaultValue) throws Throwable {
        checkArgCount();

        if (i >= CollectionUtil.size(_args)) {
            return defaultValue;
        }
        return _args.get(i);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric argument.
     */
    public int argumentAsInteger(int i) throws Throwable {
        String ai = argument(i);
        return Integer.parseInt(ai);
    }

    /* === Displaying Usage === */
    public void displayUsage(String cmd, PrintStream os) {
        // Builds the one-line synopsis: switches alphabetically, options in declaration order with
        // their type name, then the argument names.
        os.print("Usage: " + cmd);
        if (_switches != null) {
            for (String s : _switches.keySet()) {
                os.print(" [-" + s + "]");
            }
        }
        if (_options != null) {
            for (ParameterDefinition pd : _options) {
                os.print(" [-" + pd.name() + " <" + pd.type().typeName() + ">]");
            }
        }

        int ans = CollectionUtil.size(_argNames);
        if (ans > 0) {
            for (int i = 0; i < ans; i++) {
                ParameterValue pv = _argNames.get(i);
                // Names past the minimum count are optional and bracketed; e.g. names src and dst
                // with setNbArgs(1, 4) print " src [dst] ... (4)".
                if (i >= _minNbArgs) {
                    os.print(" [" + pv.name() + "]");
                } else {
                    os.print(" " + pv.name());
                }
            }
        }
        if (ans < _maxNbArgs) {
            os.print(" ... (" + _maxNbArgs + ")");
        }

        os.println();

        if (_desc != null) {
            os.println();
            os.println("   " + _desc);
            os.println();
        }

        /* Output switches */
        if (CollectionUtil.isNotEmpty(_switches)) {
            os.println();
            os.println("  Switches:");
            os.println();

            // The target width is the longest switch name plus seven, which is the five-character
            // "    -" prefix plus two, and every line is padded to that same width.
            int pad = maxLength(_switches.keySet());
            for (Map.Entry<String, String> me : _switches.entrySet()) {
                String line = "    -" + me.getKey();
                line = StringUtil.padTo(line, pad + 7, " ");
                line = line + " - " + me.getValue();
                os.println(line);
            }
        }

        /* Output options */
        if (CollectionUtil.isNotEmpty(_options)) {
            os.println();
            os.println("  Options:");
            os.println();
            int pad = maxLength(Transform.transformNE(_options, new Transformer<ParameterDefinition, String>() {

                @Override
                public String transform(final ParameterDefinition pd) throws Throwable {
                    return pd.name();
                }

            }));

            for (ParameterDefinition pd : _options) {
                String line = "    -" + pd.name();
                line = StringUtil.padTo(line, pad + 7, " ");

                // A minOccurs of zero shows as optional and anything else as mandatory, the same
                // test load uses.
                String moo = (pd.minOccurs() == 0 ? "optional" : "mandatory");
                String desc = (pd.description() == null ? "" : pd.description());
                // A missing description becomes "", so the text can be just "." followed by the
                // type's validDefinition.
                if (!desc.endsWith(".")) {
                    desc += ".";
                }
                desc += " " + pd.type().validDefinition();

                line = line + " [" + moo + "] - " + desc;
                os.println(line);
            }
        }

        /* arguments */
        if (CollectionUtil.isNotEmpty(_argNames)) {
            os.println();
            os.println("  Arguments:");
            os.println();

            // Argument lines use a five-space prefix, the same length as "    -", so pad + 7 gives
            // them the same layout as switches and options.
            int pad = maxLength(Transform.transformNE(_argNames, new Transformer<ParameterValue, String>() {

                @Override
                public String transform(final ParameterValue pv) throws Throwable {
                    return pv.name();
                }

            }));

            for (ParameterValue pv : _argNames) {
                String line = "     " + pv.name();
                line = StringUtil.padTo(line, pad + 7, " ");
                line = line + " - " + pv.value();
                os.println(line);
            }
        }

    }

    /**
     * Returns 0 for an empty collection.
     */
    private int maxLength(Collection<String> ss) {
        int max = 0;
        for (String s : ss) {
            if (s.length() > max) {
                max = s.length();
            }
        }
        return max;
    }

}
