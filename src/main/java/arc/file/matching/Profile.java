package arc.file.matching;

import arc.file.matching.constructs.MatchAnyConstruct;
import arc.file.matching.constructs.MatchDirectoryConstruct;
import arc.file.matching.parser.ProfileCompiler;

import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Profile {

    public static final String MIME_TYPE = "application/arc-fcp";

    /**
     * The default profile holds a single match-any construct that consumes every file.
     */
    public static Profile DEFAULT = new Profile("default",
            "Consumes all files");

    public Profile(String name, String description) {
        _name = name;
        _description = description;
        _constructs = new Vector<Construct>();
        _profiles = null;
        Construct c = new MatchAnyConstruct(null);
        c.setConsume(true);
        _constructs.add(c);
    }

    public Profile(String name, String description, Construct c) {
        _name = name;
        _description = description;
        _constructs = new Vector<Construct>();
        _constructs.add(c);
        _profiles = null;
    }

    public Profile(String name, String description, List<Profile> profiles,
            List<Construct> constructs) {
        _name = name;
        _description = description;
        _profiles = profiles;
        _constructs = (constructs == null ? new Vector<Construct>()
                : new Vector<Construct>(constructs));
        // A non-consuming directory construct is always appended last, so any explicit construct
        // is tried before it.
        Construct md = new MatchDirectoryConstruct(null);
        md.setConsume(false);
        _constructs.add(md);
    }

    public String name() {
        return _name;
    }

    public String description() {
        return _description;
    }

    /**
     * Returns null rather than an empty list when there are no nested profiles.
     */
    public List<Profile> profiles() {
        if (_profiles == null) {
            return null;
        }
        return Collections.unmodifiableList(_profiles);
    }

    public List<Construct> constructs() {
        return Collections.unmodifiableList(_constructs);
    }

    /**
     * Asserts the validity of the profile to be a straight archiving profile.
     * 
     * A single construct that consumes and archives all files.
     * 
     * @return True if the profile is an archiving profile.
     */
    public boolean isArchivingProfile() {
        // Only a profile with exactly one construct that both archives and consumes qualifies.
        if (_constructs == null) {
            return false;
        }
        if (_constructs.size() != 1) {
            return false;
        }
        Construct c = _constructs.get(0);
        if (!c.archive()) {
            return false;
        }
        if (!c.consume()) {
            return false;
        }
        return true;
    }

    /**
     * Allows builder to add constructs to the profile.
     * 
     * @param c
     *            Construct to be added
     */
    public void add(Construct c) {
        _constructs.add(c);
    }

    /**
     * The names of all constructs in the profile and all nested profile must be
     * unique.
     */
    private void checkProfilesAndConstructsAreUnique() throws Throwable {

        // local construct names are unique
        for (int i = 0; i < _constructs.size(); i++) {
            // Each name is compared only with later entries, so every pair is checked once.
            // Anonymous (null) constructs are skipped.
            String name = _constructs.get(i).name();
            if (name != null && haveConstructName(name, i + 1)) {
                throw new Exception(
                        "The construct \""
                                + name
                                + "\" has been declared more than once in profile: "
                                + this.name());
            }
        }

        // nested profile names are unique, and so are their contents.
        if (_profiles != null) {
            for (int i = 0; i < _profiles.size(); i++) {
                Profile pp = _profiles.get(i);
                String name = pp.name();
                if (haveProfileName(name, i + 1)) {
                    throw new Exception(
                            "The profile \""
                                    + name
                                    + "\" has been declared more than once in profile: "
                                    + this.name());

                }
                // Construct names are checked within each profile, not across nested profiles.
                pp.checkProfilesAndConstructsAreUnique();
            }
        }
    }

    private boolean haveConstructName(String name, int from) {
        for (int i = from; i < _constructs.size(); i++) {
            String cn = _constructs.get(i).name();
            if (cn != null && cn.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean haveProfileName(String name, int from) {
        if (_profiles == null) {
            return false;
        }
        for (int i = from; i < _profiles.size(); i++) {
            if (_profiles.get(i).name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public Profile duplicate() {
        Profile pp = new Profile(this.name(), this.description(),
                this.profiles(), this.constructs());
        pp._constructs = new Vector<Construct>(_constructs);
        return pp;
    }

    /**
     * Finds the first construct in the profile that matches the file iterators
     * current value.
     * 
     * @param fsc
     *            FileSystemCompiler to use
     * @param fit
     *            Iterator to match.
     * @return Construct that matches that match the in file.
     */
    public Construct findConstruct(FileSystemCompiler fsc, FileIterator fit)
            throws Throwable {
        // Declaration order decides: the first consuming construct that matches wins.
        for (int i = 0; i < _constructs.size(); i++) {
            Construct c = _constructs.get(i);
            if (c.isConsumer() && c.matches(fsc, fit)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns this profile or a directly nested profile for the supplied name.
     * 
     * @param name
     *            Name of the required profile.
     * @return Nested profile instance.
     */
    public Profile profile(String name) {
        // Looks one level deep only. Profiles nested further are not found.
        if (name.equals(_name)) {
            return this;
        }
        if (_profiles == null) {
            return null;
        }
        for (int i = 0; i < _profiles.size(); i++) {
            Profile p = _profiles.get(i);
            if (p.name().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the construct instance in the (this) profile for the supplied
     * name. Only declared constructs will be returned. (not anonymous).
     * 
     * @param name
     *            Name of the required construct.
     * @return Construct instance.
     */
    public Construct construct(String name) {
        if (_constructs == null) {
            return null;
        }
        for (int i = 0; i < _constructs.size(); i++) {
            Construct c = _constructs.get(i);
            if (c.name() != null) {
                if (c.name().equals(name)) {
                    return c;
                }
            }
        }
        return null;

    }

    /**
     * Parsing alone does not check for duplicate names; this check runs after it.
     */
    public static Profile compile(String expr) throws Throwable {
        Profile pp = ProfileCompiler.parse(expr);
        pp.checkProfilesAndConstructsAreUnique();
        return pp;
    }

    public static Profile compile(File f) throws Throwable {
        // FileReader uses the platform default charset. The reader is closed even if parsing or
        // checking throws.
        FileReader r = new FileReader(f);
        try {
            Profile pp = ProfileCompiler.parse(r);
            pp.checkProfilesAndConstructsAreUnique();
            return pp;
        } finally {
            r.close();
        }
    }

    private String _name;
    private String _description;
    private List<Construct> _constructs;
    private List<Profile> _profiles;
}
