/*
 * Reads a thread dump text file, groups its frame lines into stack traces, and prints each
 * distinct trace with the number of threads that share it. main reads the arguments and hands the
 * file to parse. parse sends lines starting with "at " to loadStackTrace and "- " lines that carry
 * a frame marker to loadJStackStackTrace. Both loaders keep reading from the same reader until a
 * line that is not a frame, and the outer loop never sees that closing line. process then folds
 * the raw traces into unique ones, which main prints in the order they were first seen.
 */
package arc.thread;

import arc.exception.ThrowableUtil;
import arc.utils.CommandLineArguments;
import arc.utils.Manifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Program to analyze thread dumps.
 *
 */
public class
	ThreadDumpAnalyzer
{
	//################################################################
	//# Data
	//################################################################

	/**
	 * Stack Trace element.
	 *
	 */
	private static class
		StackTraceElement
	{
		/**
		 * Full class name.
		 */
		private String _class;

		/**
		 * Line number.
		 */
		private int _line;

		/**
		 * Full constructor.
		 */
		public StackTraceElement(String cl, int line) {
			_class = cl;
			_line  = line;
		}

		public String className() {
			return _class;
		}

		public int line() {
			return _line;
		}

		/**
		 * Overloads rather than overrides Object.equals, and compares only class and line because
		 * the method name is dropped during parsing. So two frames with no line number (-1) in
		 * different methods of one class count as equal.
		 */
		public boolean equals(StackTraceElement se) {
			if (!_class.equals(se._class)) return false;
			return _line == se._line;
		}

		@Override
		public String toString() {
			// A line of -1 means the frame had no ':' before ')', as in "at a.B.run(Native
			// Method)", so only the class is printed.
			if (_line == -1) return _class;

			return _class + ":" + _line;
		}

	}

	/**
	 * Elements of a stack trace.
	 *
	 */
	private static class
		StackTrace
	{
		/**
		 * Stack elements.
		 */
		private LinkedList<StackTraceElement> _es;

		/**
		 * _es is created lazily by add, so a trace with no frames reports depth 0 instead of
		 * failing.
		 */
		public int depth() {
			if (_es == null) return 0;
			return _es.size();
		}

		public void add(StackTraceElement e) {
			if (_es == null) _es = new LinkedList<>();
			_es.addLast(e);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof StackTrace) {
				return equals((StackTrace)o);
			}

			return false;
		}

		/**
		 * Frames are compared pairwise from the top, after the depth check has made both lists the
		 * same length. The depth-0 early return also keeps the code from iterating a null _es, so
		 * two empty traces are equal.
		 */
		public boolean equals(StackTrace ost) {
			if (depth() != ost.depth()) return false;

			if (depth() == 0) return true;

			Iterator<StackTraceElement> ia = _es.iterator();
			Iterator<StackTraceElement> ib = ost._es.iterator();

			while (ia.hasNext() && ib.hasNext()) {
				StackTraceElement ea = ia.next();
				StackTraceElement eb = ib.next();

				if (! ea.equals(eb)) return false;
			}

			return true;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			// Prints one frame per line, top frame first, in the order the frames appeared in the
			// dump.
			for (StackTraceElement se : _es) {
				sb.append(se.toString());
				sb.append('\n');
			}

			return sb.toString();
		}
	}

	/**
	 * Unique stack trace.
	 *
	 */
	private static class
		UniqueStackTrace
	{
		/**
		 * Number of threads with the same stack.
		 */
		private int _nb;

		/**
		 * Stack Trace.
		 */
		private StackTrace _st;

		public UniqueStackTrace(StackTrace st) {
			_st = st;
			// Starts at 1 because the trace that creates this entry is its first thread.
			_nb = 1;
		}

		public int numberOfThreads() {
			return _nb;
		}

		public StackTrace stack() {
			return _st;
		}

		public void incNb() {
			_nb += 1;
		}
	}

	/**
	 * Set of stack traces.
	 */
	private static class
		StackTraceSet
	{
		/**
		 * All stack traces.
		 */
		private List<StackTrace> _ss;

		/**
		 * Unique stack traces.
		 */
		private List<UniqueStackTrace> _uss;

		public StackTraceSet() {
			_ss  = new ArrayList<>();
			_uss = new ArrayList<>();
		}

		public int numberOfThreads() {
			return _ss.size();
		}

		public int numberOfUniqueStacks() {
			return _uss.size();
		}

		public void add(StackTrace st) {
			_ss.add(st);
		}

		/**
		 * Must run once, after every add. A second call would walk _ss again and add to the
		 * counts. Each raw trace is compared with every unique trace so far, and the first match
		 * gets the count. For example, traces A, B, A give [A:2, B:1].
		 */
		public void process() {
			for (StackTrace ss : _ss) {
				boolean found = false;
				for (UniqueStackTrace us : _uss) {
					if (us.stack().equals(ss)) {
						us.incNb();
						found = true;
						break;
					}
				}

				if (! found) {
					_uss.add(new UniqueStackTrace(ss));
				}
			}

		}

		public List<UniqueStackTrace> unique() {
			return _uss;
		}

	}

	//################################################################
	//# Main
	//################################################################

	/**
	 * @param args Command line arguments.
	 */
	public static void main(String[] args) {
        CommandLineArguments cas = new CommandLineArguments();
        cas.declareHelpSwitch("help",
        		"Display command help");

        cas.declareSwitch("version",
        		"If specified, then display version and exit.");

        cas.declareArgument("src",
        		"Source file containing thread dump.");

        try {
            cas.load(args);

    		//
    		//# Syntax
    		//

            if (cas.hasSwitch("help")) {
            	displayUsage(cas);
                // Help and version both exit with status 1, the same status used for errors.
                System.exit(1);
            }

            if (cas.hasSwitch("version")) {
            	displayVersion();
            	System.exit(1);
            }

    		//
            //# Find source file
            //

            String src = cas.argument(0);
            // Argument 0 is the value given for the declared "src" argument.
            File f = new File(src);

            if (!f.exists()) {
                System.out.println("File not found: " + src);
                System.exit(1);
            }

            //
            //# Process
            //

            StackTraceSet ss = parse(f);
            System.out.println("# threads: " + ss.numberOfThreads());
            System.out.println("# unique stacks: " + ss.numberOfUniqueStacks());
            System.out.println();

            List<UniqueStackTrace> unique = ss.unique();
            if (unique != null) {
            	int i = 1;
                for (UniqueStackTrace st : unique) {
                	// Entries are numbered from 1 in the order process first met each distinct
                	// trace.
                	System.out.println("[" + i++ + "]: stack [number of threads: " + st.numberOfThreads() + "]: \n");
                	System.out.println(st.stack().toString());
                	System.out.println();
                }
            	System.out.println();
            }

        }
        catch (CommandLineArguments.ExSyntax se) {
            System.out.println(se.getMessage());
            System.out.println();
            displayUsage(cas);
            System.exit(1);
        }
        catch (Throwable t) {
        	System.out.println(ThrowableUtil.stackTrace(t));
        	System.exit(1);
        }
	}

    /**
     * Displays version.
     */
    private static void displayVersion() {
        Manifest mf = Manifest.manifest();

        Iterator<String> it = mf.keys().iterator();
        while(it.hasNext()) {
          String line = "";
          String key   = it.next();
          String value = mf.get(key);
          // Pads the key to a 32-character column so the values line up. The key "Main-Class"
          // becomes "Main-Class " plus 21 spaces, and the value starts at column 32.
          line = write(line, key, 32);
          line += value;
          System.out.println(line);
        }
	}

    /**
     * @param line
     * @param value
     * @param columnWidth
     * @return the line with the value at the specified column.
     */
    private static String write(String line, String value, int columnWidth) {
        int lw = line.length();
        if (value == null) value = "";
        line = line + value + " ";
        while(line.length() < lw + columnWidth) line = line + " ";
        return line;
    }

	private static void displayUsage(CommandLineArguments args) {
		args.displayUsage("thread.dump", System.out);
	}

	//################################################
	//# Parsing
	//################################################

	/**
	 * @param f File contianing the thread dump.
	 * @return the load stack traces.
	 */
	private static StackTraceSet parse(File f) throws Throwable {
		StackTraceSet ss = new StackTraceSet();

		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			// Lines that start neither with "at " nor a "- " frame are skipped, so thread headers,
			// blank lines and lock lists (jstack -l) separate traces.
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				line = line.trim();

				// Two dump formats are accepted: "at ..." frames and "- ... (Compiled frame" or
				// "(Interpreted frame" frames.
				if (line.startsWith("at ")) {
					StackTrace  st = loadStackTrace(r, line);
					ss.add(st);
				}
				else if (line.startsWith("- ") && (line.contains("(Compiled frame") || line.contains("(Interpreted frame"))) {
					StackTrace st = loadJStackStackTrace(r, line);
					ss.add(st);
				}
			}
		}
		finally {
			r.close();
		}
		// Grouping happens only after every trace has been read and the reader closed.
		ss.process();

		return ss;
	}

	/**
	 * @param r Reader.
	 * @param line A line with 'at' starting.
	 * @return Stack trace starting at the specified line.
	 */
	private static StackTrace loadStackTrace(BufferedReader r, String line) throws Throwable {
		StackTrace st = new StackTrace();

		StackTraceElement se = parseStackElement(line);
		st.add(se);

		for (line = r.readLine(); line != null; line = r.readLine()) {
			line = line.trim();

			// Lock lines inside an "at" trace, such as "- locked <...>", are skipped so that they
			// do not split the trace.
			if (line.startsWith("-")) continue;

			// Any other line, blank lines included, ends the trace. That line is already consumed,
			// so parse never inspects it.
			if (! line.startsWith("at ")) return st;

			se = parseStackElement(line);
			st.add(se);
		}

		return st;
	}
	/**
	 * @param r Reader.
	 * @param line A line with '- ' starting.
	 * @return Stack trace starting at the specified line.
	 */
	private static StackTrace loadJStackStackTrace(BufferedReader r, String line) throws Throwable {
		StackTrace st = new StackTrace();

		StackTraceElement se = parseJStackStackElement(line);
		st.add(se);

		for (line = r.readLine(); line != null; line = r.readLine()) {
			line = line.trim();

			// In this format any line not starting with "- " ends the trace and is consumed the
			// same way.
			if (! line.startsWith("- ")) break;

			se = parseJStackStackElement(line);
			st.add(se);
		}

		return st;
	}

	/**
	 * @param line
	 * @return StackTrace element corresponding to the line.
	 */
	private static StackTraceElement parseStackElement(String line) {
		//
		// at MyDialog.createRootPane(MyDialog.java:110)
		//
		int idx = line.indexOf('(');
		// Strips "at " and everything from '('. For "at
		// MyDialog.createRootPane(MyDialog.java:110)" this gives "MyDialog.createRootPane", which
		// splits at the last '.' into class "MyDialog" and method "createRootPane". The method
		// name is not kept.
		String cl = line.substring(3, idx);
		idx = cl.lastIndexOf('.');
		String fn = cl.substring(idx + 1);
		cl = cl.substring(0, idx);

		// The line number is the text between the last ':' and the last ')', here "110".
		idx = line.lastIndexOf(':');
		int lineNo = -1;
		if (idx != -1) {
			int idxe = line.lastIndexOf(')');
			String ln = line.substring(idx + 1, idxe);
			lineNo = Integer.parseInt(ln);
		}

		StackTraceElement se = new StackTraceElement(cl, lineNo);

		return se;
	}

	/**
	 * @param line
	 * @return StackTrace element corresponding to the line.
	 */
	private static StackTraceElement parseJStackStackElement(String line) {
		// Expects a "- " line ending with a "(Compiled frame" or "(Interpreted frame" marker,
		// optionally carrying a "line=" value.
		int idx = line.indexOf("(Compiled frame");
		if (idx == -1) idx = line.indexOf("(Interpreted frame");

		// For "- a.B.run() @bci=5, line=42 (Compiled frame)" this keeps "a.B.run() @bci=5, line=42
		// ", then cuts at the first '(' to "a.B.run", giving class "a.B".
		String cl = line.substring(2, idx);
		idx = cl.indexOf('(');
		cl = cl.substring(0, idx);
		idx = cl.lastIndexOf('.');
		String fn = cl.substring(idx + 1);
		cl = cl.substring(0, idx);

		idx = line.lastIndexOf("line=");
		int lineNo = -1;
		if (idx != -1) {
			// The number runs from just after "line=" to the next " (", giving 42 in the example
			// above. Without "line=" the frame keeps -1.
			int idxe = line.indexOf(" (", idx);
			String ln = line.substring(idx + 5, idxe);
			lineNo = Integer.parseInt(ln);
		}

		StackTraceElement se = new StackTraceElement(cl, lineNo);

		return se;
	}

}
