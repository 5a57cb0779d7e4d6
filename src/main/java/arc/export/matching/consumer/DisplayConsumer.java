/*
 * Prints a readable summary of how a construct would consume an asset, then optionally hands the
 * same call on to a next consumer in a chain. The summary covers the asset and construct names,
 * rename rules, the expand and include-asset-name flags, related entries and directory path rules.
 */
package arc.export.matching.consumer;

import arc.export.matching.Attributes;
import arc.export.matching.Construct;
import arc.export.matching.Consumer;
import arc.export.matching.ConsumerOutput;
import arc.export.matching.DirectoryPathRules;
import arc.export.matching.RelatedAttributes;
import arc.export.matching.RelatedFilterEntry;
import arc.export.matching.RenameRules;
import arc.export.object.ObjectRef;
import arc.utils.ListUtil;

import java.io.PrintStream;

/**
 * A Profile consumer who dumps out the consume data for a given asset
 */

public class DisplayConsumer implements Consumer {
	private PrintStream _os;
	/**
	 * Optional downstream consumer; null ends the chain at this one.
	 */
	private Consumer _next;
	
	public DisplayConsumer(PrintStream os) {
		this(os,null);
	}
	
	public DisplayConsumer(PrintStream os,Consumer next) {
		_os = os;
		_next = next;
	}
	
	/**
	 * Builds one multi-line string and prints it with a single println. Optional sections are
	 * skipped when their rules are absent. Rename rules show their separator and value count, and
	 * directory path rules show their value count.
	 */
	public boolean consume(Construct c,ObjectRef ar,Attributes attributes, ConsumerOutput out)
		throws Throwable {	
				
		StringBuilder sb = new StringBuilder();
		
		sb.append("Consume: " + ar.name() + " ");
		sb.append("[");
		sb.append("construct: " + c.name());
				
		RenameRules rr = c.renameRules();
		
		if(rr != null) {
			sb.append("\n\t\t\t\trenamerules [");
			sb.append("separator: " + rr.separator() + ", ");
			sb.append("values: " + ListUtil.size(rr.values()));
			sb.append("]");
		}
		
		sb.append("\n\t\t\t\tdecompress: " + c.expand() + "\n\t\t\t\tinclude-asset-name: " + c.includeAssetName());
		
		RelatedAttributes aa = c.relatedAttributes();
		
		// The related block appears only when related attributes exist and their list is
		// non-empty, with one line per entry in the form type:value.
		if(aa != null && ListUtil.isNotEmpty(aa.related())) {
			sb.append("\n\t\t\t\trelated [");
			for(RelatedFilterEntry fe : aa.related()) {
				sb.append("\n\t\t\t\t\tEntry: " + fe.type() + ":" + fe.value());				
			}
			sb.append("\n\t\t\t\t]");
		}
		
		DirectoryPathRules dpr = c.directoryPathRules();
		
		if(dpr != null) {
			sb.append("\n\t\t\t\tdirectoryPathRules [");
			sb.append("values: " + ListUtil.size(dpr.values()));
			sb.append("]");
		}
		
		sb.append("\n\t\t\t   ]");
			
		_os.println(sb.toString());
		
		// With a next consumer, its result decides the return value; otherwise the display alone
		// counts as success and true is returned.
		if(_next != null) return _next.consume(c, ar, attributes, out); 
		
		return true;
	}

	public void terminate() {
	}

	/**
	 * Reports that any named meta profile exists, whatever the name.
	 */
	public boolean transformMetaProfileExists(String name) {
		return true;
	}
}
