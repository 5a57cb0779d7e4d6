/*
 * Matches a candidate file when a function expression evaluates to true. The expression is
 * compiled against the global registry, with the source and candidate names and Unix-style paths
 * bound as source.name, source.path, current.name and current.path. Folder walking, depth and
 * start path come from the base class.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;
import arc.function.Function;
import arc.function.GlobalFunctionRegistry;
import arc.function.VariableScope;
import arc.function.functions.CastFunction;
import arc.function.parser.FunctionCompiler;
import arc.utils.FileUtil;

import java.io.File;

public class FilenameFunctionMatcher extends FileMatcherAbstract {

  String _function = null;

  public FilenameFunctionMatcher(String function, boolean knownType) {
    this(function, 0, null, knownType, null);
  }

  public FilenameFunctionMatcher(String function, int depth, String startingPath, boolean knownType, NonXmlFileMetadata nonXmlFileMetadata) {
    super(knownType);
    _function = function;
    setTargetFolderDepth(depth);
    setStartPath(startingPath);
    setNonXmlFileMetadata(nonXmlFileMetadata);
  }

  public boolean matches(File file, File sourceFile) throws Throwable {
    if (file == null) {
      return false;
    }
    // The expression is parsed again for every candidate file.
    Function f = FunctionCompiler.parse(_function, GlobalFunctionRegistry.registry());
    VariableScope vs = new VariableScope();
    vs.define("source.name", sourceFile.getName());
    vs.define("source.path", FileUtil.convertToUnixPath(sourceFile));
    vs.define("current.name", file.getName());
    vs.define("current.path", FileUtil.convertToUnixPath(file));
    // The variables become the current scope only for this evaluation. The previous scope is
    // restored in finally, so a failing expression does not leave them in place.
    VariableScope ps = VariableScope.setScope(vs);
    if (debugging()) {
      log("\t\tComparing: '" + file.getName() + "' to '" + _function + "' with scope " + vs.toString());
    }
    try {
      return CastFunction.castToBoolean(f.execute());
    } finally {
      VariableScope.setScope(ps);
    }
  }
}
