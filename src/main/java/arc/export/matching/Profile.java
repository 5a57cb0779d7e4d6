/*
 * Holds a named list of matching constructs and optional child profiles, and picks the construct
 * that consumes a given asset. compile builds a profile through ProfileCompiler and then rejects
 * duplicate construct or child profile names, recursing into the children. findConstruct walks the
 * constructs in declaration order and returns the first consuming one that matches, so order in
 * the profile decides precedence.
 */
package arc.export.matching;

import arc.export.matching.constructs.MatchAnyConstruct;
import arc.export.matching.parser.ProfileCompiler;

import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Profile
{
  public static final String MIME_TYPE = "application/arc-ecp";
  public static Profile DEFAULT = new Profile("default","Consumes all assets");

  /**
   * The sole construct is an unnamed MatchAnyConstruct flagged as a consumer, so findConstruct
   * returns it for every asset; DEFAULT is built this way.
   */
  public Profile(String name, String description)
  {
    _name = name;
    _description = description;
    _constructs = new Vector<Construct>();
    _profiles = null;
    Construct construct = new MatchAnyConstruct(null);
    construct.setConsume(true);
    _constructs.add(construct);
  }

  public Profile(String name, String description, Construct construct)
  {
    _name = name;
    _description = description;
    _constructs = new Vector<Construct>();
    _constructs.add(construct);
    _profiles = null;
  }
  
  /**
   * Constructs are copied into a new Vector, so later add calls leave the caller's list alone;
   * profiles are kept by reference, and null constructs give an empty list.
   */
  public Profile(String name, String description, List<Profile> profiles, List<Construct> constructs)
  {
    _name = name;
    _description = description;
    _profiles = profiles;
    _constructs = ((constructs == null) ? new Vector<Construct>() : new Vector<Construct>(constructs));  
  }

  public String name()
  {
    return _name;
  }

  public String description()
  {
    return _description;
  }

  /**
   * Returns null rather than an empty list when no child profiles were given.
   */
  public List<Profile> profiles()
  {
    if (_profiles == null) {
      return null;
    }
    return Collections.unmodifiableList(_profiles);
  }

  public List<Construct> constructs()
  {
    return Collections.unmodifiableList(_constructs);
  }
  
  public void add(Construct construct)
  {
    _constructs.add(construct);
  }
  
  /**
   * Each name is compared only with the entries after it, so each pair is checked once: constructs
   * named a, b, a fail at index 0 when the scan from index 1 finds a at index 2. Unnamed
   * constructs are skipped, and each child profile is checked on its own, so a name may recur
   * across profiles.
   */
  private void checkProfilesAndConstructsAreUnique() throws Throwable
  {
    // Need to track the names of all constructs and profiles, making sure that
    // no two constructs or profiles have the same names
    for (int i = 0; i < _constructs.size(); i++) {
      Construct construct = _constructs.get(i);
      String name = construct.name();
      if (name != null) {
        if (haveConstructName(name, i + 1)) {
          throw new Exception("The construct \"" + name
              + "\" has been declared more than once in profile: " + this.name());
        }
      }
    }
    
    if (_profiles != null) {
      for (int i = 0; i < _profiles.size(); i++) {
        Profile pp = _profiles.get(i);
        String name = pp.name();
        if (haveProfileName(name, i + 1)) {
          throw new Exception("The profile \"" + name
                              + "\" has been declared more than once in profile: " + this.name());
        }     
        pp.checkProfilesAndConstructsAreUnique();        
      }
    }
  }

  private boolean haveConstructName(String name, int from)
  {
    for (int i = from; i < _constructs.size(); i++) {
      Construct pp = _constructs.get(i);
      String constructName = pp.name();
      if (constructName != null && constructName.equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Child profile names must be non-null, since equals is called on each one.
   */
  private boolean haveProfileName(String name, int from)
  {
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
  
  /**
   * The copy gets its own construct Vector, so add on it leaves this profile unchanged, while the
   * child profiles are shared through an unmodifiable view.
   */
  public Profile duplicate()
  {
    Profile copy = new Profile(this.name(),this.description(),this.profiles(),this.constructs());
    return copy;    
  }

  /**
   * Non-consuming constructs are never returned even when they match; null means no construct
   * takes the asset.
   */
  public Construct findConstruct(ObjectRefCompiler compiler, ObjectRefIterator asset) throws Throwable
  {
    for (int i = 0; i < _constructs.size(); i++) {
      Construct construct = _constructs.get(i);
      if (construct.isConsumer() == false) {
        continue;
      }
      if (construct.matches(compiler,asset) == true) {
        return construct;
      }
    }
    return null;
  }

  /**
   * Checks this profile, then its direct children only; grandchildren are not searched.
   */
  public Profile profile(String name)
  {
    if (name.equals(_name)) {
      return this;
    }
    
    if (_profiles == null) {
      return null;
    }
    for (int i = 0; i < _profiles.size(); i++) {
      Profile p = _profiles.get(i);
      if (p.name().equals(name) == true) {
        return p;
      }
    }
    return null;
  }
  
  public Construct construct(String name)
  {
    if (_constructs == null) {
      return null;
    }
    for (int i = 0; i < _constructs.size(); i++) {
      Construct construct = _constructs.get(i);
      // Unnamed constructs never match; the first named match in order is returned.
      if ((construct.name() != null) && (construct.name().equals(name)) ) {
        return construct;
      }
    }
    return null;
  }
  
  private String _name;
  private String _description;
  private List<Profile> _profiles;
  private List<Construct> _constructs;
  
  public static Profile compile(String expr) throws Throwable
  {
    Profile pp = ProfileCompiler.parse(expr);
    // Make sure all profiles and constructs are uniquely named
    pp.checkProfilesAndConstructsAreUnique();
    return pp;
  }
  
  public static Profile compile(File f) throws Throwable
  {
    // The reader is closed in the finally block whether parsing and the uniqueness check succeed
    // or throw.
    FileReader reader = new FileReader(f);
    try {
      Profile pp = ProfileCompiler.parse(reader);
      // Make sure all profiles and constructs are uniquely named
      pp.checkProfilesAndConstructsAreUnique();
      return pp;
    } finally {
      reader.close();
    }
  }
}
