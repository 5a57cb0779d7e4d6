/*
 * Replaces each {n:function(expression)} placeholder by compiling the expression against the
 * global function registry and running it. The run uses a new variable scope that defines value as
 * the group value and source as the whole source string. That scope is installed for the call and
 * the previous one restored afterwards.
 */
package arc.file.matching.metadata;

import arc.function.Function;
import arc.function.GlobalFunctionRegistry;
import arc.function.VariableScope;
import arc.function.parser.FunctionCompiler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataDeconstructorFunctionProcesssor implements ValueProcessor {
	/**
	 * The lazy .+? stops at the first ) that is directly followed by }, keeping several
	 * placeholders in one template apart.
	 */
	private static final String PATTERN ="\\{%s:function(.+?\\))\\}";
	
	@Override
	public String process(String template, String source, int group, String value) throws Throwable {
		
		String argument;
		
		Pattern pattern = Pattern.compile(String.format(PATTERN, group), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(template);
		String output = template;

		Function f;
		VariableScope vs;
		VariableScope ps;
		String expression;
		while (matcher.find()) {
			argument = matcher.group(0);
			// The expression is the text between the first ( and the closing )}, so
			// {1:function(trim(value))} yields trim(value).
			expression = argument.substring(argument.indexOf('(') + 1, argument.length() - 2);
			// Compile errors are outside the try below and propagate to the caller.
			f = FunctionCompiler.parse(expression, GlobalFunctionRegistry.registry());
			vs = new VariableScope();
			vs.define("value", value);
			vs.define("source", source);
			ps = VariableScope.setScope(vs);
			try {
				// A failing run leaves the placeholder in place and prints the expression with its
				// inputs.
				String result = f.execute().toString();
				output = output.replace(argument, result);
			} catch (Throwable t) {
				System.out.println("MetadataDeconstructorFunctionProcesssor: Error processing function [" + expression + "], with input [value=" + value + ",source=" + source +"]"); 
			} finally {
				VariableScope.setScope(ps);
			}
		}
		
		return output;
	}
}
