/*
 * Keeps one process-wide map from function name to FunctionFactory, filled with the built-in
 * factories the first time initialize, declare, create or exists runs. Callers add their own
 * factories through declare, which refuses a name already present. create looks a factory up by
 * name and hands it the already-built argument functions. registry() wraps create as a
 * FunctionRegistry so the global table can be passed wherever a registry is expected, such as
 * inside a CompoundFunctionRegistry. functions() exposes the map itself and, unlike the other
 * entry points, does not trigger initialization.
 */
package arc.function;

import arc.function.functions.AbsoluteFunction;
import arc.function.functions.AddFunction;
import arc.function.functions.AllFunction;
import arc.function.functions.AndFunction;
import arc.function.functions.AnyFunction;
import arc.function.functions.ArcCosineFunction;
import arc.function.functions.ArcSineFunction;
import arc.function.functions.ArcTanFunction;
import arc.function.functions.AverageFunction;
import arc.function.functions.BetweenFunction;
import arc.function.functions.BooleanFunction;
import arc.function.functions.CastFunction;
import arc.function.functions.CeilingFunction;
import arc.function.functions.ChecksumFunction;
import arc.function.functions.ChooseFunction;
import arc.function.functions.CollectionFunction;
import arc.function.functions.ContainsAllFunction;
import arc.function.functions.ContainsAllWordsFunction;
import arc.function.functions.ContainsAnyFunction;
import arc.function.functions.ContainsAnyWordsFunction;
import arc.function.functions.ContainsFunction;
import arc.function.functions.ContainsWordFunction;
import arc.function.functions.CosineFunction;
import arc.function.functions.CountFunction;
import arc.function.functions.DataSizeFormatFunction;
import arc.function.functions.DataSizeParseFunction;
import arc.function.functions.DateExpressionFunction;
import arc.function.functions.DateFormatFunction;
import arc.function.functions.DateFunction;
import arc.function.functions.DateParseFunction;
import arc.function.functions.DateToAgeFunction;
import arc.function.functions.DateToNumberFunction;
import arc.function.functions.DayFridayFunction;
import arc.function.functions.DayFunction;
import arc.function.functions.DayMondayFunction;
import arc.function.functions.DayOfWeekFunction;
import arc.function.functions.DayOfYearFunction;
import arc.function.functions.DaySaturdayFunction;
import arc.function.functions.DaySundayFunction;
import arc.function.functions.DayThursdayFunction;
import arc.function.functions.DayTuesdayFunction;
import arc.function.functions.DayWednesdayFunction;
import arc.function.functions.DaysSinceFunction;
import arc.function.functions.DaysUntilFunction;
import arc.function.functions.DefaultFunction;
import arc.function.functions.DistinctFunction;
import arc.function.functions.DivideFunction;
import arc.function.functions.EndsWithFunction;
import arc.function.functions.EqualityChooseFunction;
import arc.function.functions.EqualsFunction;
import arc.function.functions.ErrorFunction;
import arc.function.functions.EscapeUriFunction;
import arc.function.functions.FileExtensionFunction;
import arc.function.functions.FilterFunction;
import arc.function.functions.FirstFunction;
import arc.function.functions.FloorFunction;
import arc.function.functions.GreaterThanFunction;
import arc.function.functions.GreaterThanOrEqualFunction;
import arc.function.functions.HourFunction;
import arc.function.functions.IfFunction;
import arc.function.functions.IndexOfFunction;
import arc.function.functions.IsDateFunction;
import arc.function.functions.IsEmptyFunction;
import arc.function.functions.IsNullFunction;
import arc.function.functions.JoinFunction;
import arc.function.functions.LastFunction;
import arc.function.functions.LengthFunction;
import arc.function.functions.LessThanFunction;
import arc.function.functions.LessThanOrEqualFunction;
import arc.function.functions.Log10Function;
import arc.function.functions.LogFunction;
import arc.function.functions.LowerCaseFunction;
import arc.function.functions.MatchesFunction;
import arc.function.functions.MaximumFunction;
import arc.function.functions.MemberFunction;
import arc.function.functions.MinimumFunction;
import arc.function.functions.ModFunction;
import arc.function.functions.MonthFunction;
import arc.function.functions.MultiplyFunction;
import arc.function.functions.NormalizeSpaceFunction;
import arc.function.functions.NotEqualsFunction;
import arc.function.functions.NotFunction;
import arc.function.functions.NowFunction;
import arc.function.functions.NullFunction;
import arc.function.functions.NumberFunction;
import arc.function.functions.NumberToDateFunction;
import arc.function.functions.NumericValueFunction;
import arc.function.functions.OrFunction;
import arc.function.functions.PowFunction;
import arc.function.functions.RegexGroupFunction;
import arc.function.functions.ReplaceFunction;
import arc.function.functions.RoundDownFunction;
import arc.function.functions.RoundFunction;
import arc.function.functions.SignFunction;
import arc.function.functions.SineFunction;
import arc.function.functions.SortFunction;
import arc.function.functions.SplitFunction;
import arc.function.functions.SqrtFunction;
import arc.function.functions.StartsWithFunction;
import arc.function.functions.StringDistanceFunction;
import arc.function.functions.StringFormatFunction;
import arc.function.functions.StringFunction;
import arc.function.functions.SubStringAfterFunction;
import arc.function.functions.SubStringBeforeFunction;
import arc.function.functions.SubStringFunction;
import arc.function.functions.SubtractFunction;
import arc.function.functions.TanFunction;
import arc.function.functions.TitleCaseFunction;
import arc.function.functions.TransformFunction;
import arc.function.functions.UpperCaseFunction;
import arc.function.functions.VariableExistsFunction;
import arc.function.functions.VariableGetFunction;
import arc.function.functions.VariableSetFunction;
import arc.function.functions.VariableTypeFunction;
import arc.function.functions.VariablesAvailableFunction;
import arc.function.functions.WordsFunction;
import arc.function.functions.XAttributeFunction;
import arc.function.functions.XAttributesFunction;
import arc.function.functions.XCountFunction;
import arc.function.functions.XElementFunction;
import arc.function.functions.XElementsFunction;
import arc.function.functions.XExistsFunction;
import arc.function.functions.XNodeFunction;
import arc.function.functions.XNodesFunction;
import arc.function.functions.XValueFunction;
import arc.function.functions.XValuesFunction;
import arc.function.functions.XmlFunction;
import arc.function.functions.YearFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalFunctionRegistry {

	/**
	 * FunctionFactories, by name
	 */
	private static Map<String, FunctionFactory> _fs = null;

	/**
	 * Initialize registry with builtin functions
	 * 
	 * @throws Throwable
	 */
	public static synchronized void initialize() throws Throwable {

		// A non-null map means initialization has at least started; this early return is also what
		// lets each declare below call initialize again without recursing forever. If a declare in
		// the list throws, the map keeps only the factories declared before it, and later calls
		// return here without retrying.
		if (_fs != null) {
			return;
		}

		// The map must be assigned before the first declare, because each declare calls
		// initialize, sees _fs set, returns at once and then puts into this same map. A HashMap
		// keeps no insertion order, so the order of the lines below does not affect lookup.
		_fs = new HashMap<String, FunctionFactory>();

		// Each built-in is stored under whatever its factory's name() returns; two factories
		// reporting the same name would make the second declare throw and abort the rest of the
		// list.
		declare(IfFunction.FACTORY);
		declare(AndFunction.FACTORY);
		declare(OrFunction.FACTORY);
		declare(NotFunction.FACTORY);
		declare(ChooseFunction.FACTORY);
		declare(EqualityChooseFunction.FACTORY);
		declare(NullFunction.FACTORY);
		declare(IsNullFunction.FACTORY);
		declare(IsEmptyFunction.FACTORY);
		declare(DefaultFunction.FACTORY);
		declare(ErrorFunction.FACTORY);

		// Blank lines here only group the declarations for reading; moving a factory between
		// groups has no effect on the map.
		declare(UpperCaseFunction.FACTORY);
		declare(LowerCaseFunction.FACTORY);
		declare(TitleCaseFunction.FACTORY);
		declare(NormalizeSpaceFunction.FACTORY);
		declare(SubStringFunction.FACTORY);
		declare(SubStringBeforeFunction.FACTORY);
		declare(SubStringAfterFunction.FACTORY);
		declare(StartsWithFunction.FACTORY);
		declare(EndsWithFunction.FACTORY);
		declare(CountFunction.FACTORY);
		declare(LengthFunction.FACTORY);
		declare(EscapeUriFunction.FACTORY);
		declare(WordsFunction.FACTORY);
		declare(JoinFunction.FACTORY);
		declare(IndexOfFunction.FACTORY);
		declare(SplitFunction.FACTORY);
		declare(NumericValueFunction.FACTORY);
		declare(ChecksumFunction.FACTORY);

		declare(ContainsWordFunction.FACTORY);
		declare(ContainsAllWordsFunction.FACTORY);
		declare(ContainsAnyWordsFunction.FACTORY);
		declare(StringDistanceFunction.FACTORY);

		declare(ReplaceFunction.FACTORY);
		declare(MatchesFunction.FACTORY);
		declare(RegexGroupFunction.FACTORY);

		declare(CastFunction.FACTORY);
		declare(BooleanFunction.FACTORY);
		declare(StringFunction.FACTORY);
		declare(StringFormatFunction.FACTORY);
		declare(NumberFunction.FACTORY);

		declare(EqualsFunction.FACTORY);
		declare(NotEqualsFunction.FACTORY);
		declare(BetweenFunction.FACTORY);
		declare(GreaterThanFunction.FACTORY);
		declare(GreaterThanOrEqualFunction.FACTORY);
		declare(LessThanFunction.FACTORY);
		declare(LessThanOrEqualFunction.FACTORY);
		declare(AllFunction.FACTORY);
		declare(AnyFunction.FACTORY);

		declare(FilterFunction.FACTORY);
		declare(TransformFunction.FACTORY);
		declare(CollectionFunction.FACTORY);
		declare(ContainsFunction.FACTORY);
		declare(ContainsAllFunction.FACTORY);
		declare(ContainsAnyFunction.FACTORY);
		declare(DistinctFunction.FACTORY);
		declare(SortFunction.FACTORY);
		declare(MemberFunction.FACTORY);

		declare(AddFunction.FACTORY);
		declare(SubtractFunction.FACTORY);
		declare(MultiplyFunction.FACTORY);
		declare(DivideFunction.FACTORY);

		declare(AbsoluteFunction.FACTORY);
		declare(ArcCosineFunction.FACTORY);
		declare(ArcSineFunction.FACTORY);
		declare(ArcTanFunction.FACTORY);
		declare(CeilingFunction.FACTORY);
		declare(CosineFunction.FACTORY);
		declare(FloorFunction.FACTORY);
		declare(LogFunction.FACTORY);
		declare(Log10Function.FACTORY);
		declare(ModFunction.FACTORY);
		declare(PowFunction.FACTORY);
		declare(RoundFunction.FACTORY);
		declare(RoundDownFunction.FACTORY);
		declare(SignFunction.FACTORY);
		declare(SineFunction.FACTORY);
		declare(TanFunction.FACTORY);
		declare(SqrtFunction.FACTORY);

		declare(MinimumFunction.FACTORY);
		declare(MaximumFunction.FACTORY);
		declare(AverageFunction.FACTORY);

		declare(NowFunction.FACTORY);
		declare(IsDateFunction.FACTORY);
		declare(DateFunction.FACTORY);
		declare(DateParseFunction.FACTORY);
		declare(DateFormatFunction.FACTORY);

		declare(YearFunction.FACTORY);
		declare(MonthFunction.FACTORY);
		declare(HourFunction.FACTORY);
		declare(DayFunction.FACTORY);
		declare(DayOfWeekFunction.FACTORY);
		declare(DayOfYearFunction.FACTORY);
		declare(DaysSinceFunction.FACTORY);
		declare(DaysUntilFunction.FACTORY);
		declare(DayMondayFunction.FACTORY);
		declare(DayTuesdayFunction.FACTORY);
		declare(DayWednesdayFunction.FACTORY);
		declare(DayThursdayFunction.FACTORY);
		declare(DayFridayFunction.FACTORY);
		declare(DaySaturdayFunction.FACTORY);
		declare(DaySundayFunction.FACTORY);

		declare(DateToNumberFunction.FACTORY);
		declare(NumberToDateFunction.FACTORY);
		declare(DateExpressionFunction.FACTORY);
		declare(DateToAgeFunction.FACTORY);

		declare(XValueFunction.FACTORY);
		declare(XValuesFunction.FACTORY);
		declare(XElementFunction.FACTORY);
		declare(XElementsFunction.FACTORY);
		declare(XAttributeFunction.FACTORY);
		declare(XAttributesFunction.FACTORY);
		declare(XNodeFunction.FACTORY);
		declare(XNodesFunction.FACTORY);
		declare(XCountFunction.FACTORY);
		declare(XExistsFunction.FACTORY);
		declare(XmlFunction.FACTORY);

		declare(DataSizeFormatFunction.FACTORY);
		declare(DataSizeParseFunction.FACTORY);

		declare(VariablesAvailableFunction.FACTORY);
		declare(VariableExistsFunction.FACTORY);
		declare(VariableGetFunction.FACTORY);
		declare(VariableSetFunction.FACTORY);
		declare(VariableTypeFunction.FACTORY);

		declare(FileExtensionFunction.FACTORY);

		declare(LastFunction.FACTORY);
		declare(FirstFunction.FACTORY);
	}

	/**
	 * Registers a factory at any time, including after start-up. Because initialize runs first, a
	 * caller's factory whose name matches a built-in is rejected instead of shadowing it. Names
	 * are plain String keys, so names differing only in case are distinct entries.
	 */
	public static void declare(FunctionFactory f) throws Throwable {

		// Ensures the built-ins are present before the duplicate check; when reached from inside
		// initialize this returns immediately because _fs is already set.
		initialize();

		String name = f.name();
		// Example: declaring a factory whose name() is already a key throws an Exception reading
		// "Function <name> has already been declared" and leaves the existing entry untouched.
		if (_fs.containsKey(name)) {
			throw new Exception("Function " + name
					+ " has already been declared");
		}
		_fs.put(name, f);
	}

	/**
	 * Builds a function by name; the factory receives the argument list exactly as given, so
	 * checking those arguments is left to each factory.
	 */
	public static Function create(String name, List<Function> args)
			throws Throwable {

		// Loads the built-ins on demand, so a first call to create needs no explicit setup.
		initialize();

		FunctionFactory ff = _fs.get(name);
		// An unknown name is an error here, not a null result. Through registry(), this means a
		// CompoundFunctionRegistry that lists the global registry before others stops at this
		// exception instead of trying the later registries.
		if (ff == null) {
			throw new Exception("No such function: " + name);
		}
		// Any Throwable raised by the factory reaches the caller unchanged.
		return ff.create(args);
	}

	/**
	 * Lets callers test a name without the exception create throws for unknown names; it also
	 * triggers initialization, so it reports built-ins on first use.
	 */
	public static boolean exists(String name) throws Throwable {

		initialize();

		return _fs.containsKey(name);
	}

	/**
	 * Returns the live map, so entries put through it skip declare's duplicate check. Since this
	 * method never calls initialize, it returns null before the first initialization.
	 */
	public static Map<String, FunctionFactory> functions() {
		return _fs;
	}

	/**
	 * Get a function registry which is linked to this global registry.
	 * 
	 * @return a live function registry
	 */
	public static FunctionRegistry registry() {

		// The anonymous registry holds no state of its own; each call goes to the static create at
		// call time, so factories declared after the registry was obtained are still found.
		return new FunctionRegistry() {

			@Override
			public Function create(String name, List<Function> args)
					throws Throwable {
				return GlobalFunctionRegistry.create(name, args);
			}
		};
	}
}
