/*
 * Prints lines prefixed with a number of spaces that starts at zero; indent and dedent change that
 * number by the step given at construction.
 */
package arc.streams;

import java.io.PrintStream;

public class IndentedPrintStream {
  private int         _indent;
  private int         _by;
  private PrintStream _ps;

   public IndentedPrintStream(PrintStream ps,
                             int         by) {
    _ps  = ps;
    _by = by;
  }

  public void indent() {_indent += _by;}

  public void dedent() {_indent -= _by;}

  public void println(String s) {
    addIndent();
    _ps.println(s);
  }

  /**
   * Blank lines get no indent.
   */
  public void println() {_ps.println();}

  private void addIndent() {
    for (int i = 0; i < _indent; i++) {
      _ps.print(" ");
    }
  }
}
