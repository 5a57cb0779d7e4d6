/*
 * Subtracts the second argument from the first for numbers and dates, choosing the result type
 * from the operand types. Integer and Long pairs stay integral, and a BigDecimal paired with
 * Double, Float, Long or Integer stays BigDecimal. Other numeric pairs fall back to double, and
 * dates count as their getTime milliseconds. A null operand makes the other operand the result,
 * and unsupported type pairs give null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class SubtractFunction extends NamedFunction {
	public static final String NAME = "subtract";


	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new SubtractFunction(args);
		}
		@Override
		public String name() {
			return SubtractFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns the difference between then numeric values. Example: "+SubtractFunction.NAME+"(numeric1,numeric2)";
		}
	};
	
	public SubtractFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2,2);
	}
	
	public SubtractFunction(Function first, Function second) {
		super(FACTORY, ListUtil.list(first, second));
	}
	
	@Override
	public Object execute() throws Throwable {

		Object first = argument(0);
		Object second = argument(1);
		// With a null operand no subtraction happens: subtract(null,5) returns 5, not -5.
		if (first == null) return second;
		if (second == null) return first;
		
		if (first instanceof Number) {
			final Number firstNumber = (Number)first;
			if (second instanceof Number) {
				final Number secondNumber = (Number)second;
				
				// Long minus Long or Integer is done in long arithmetic: 5L minus 3 gives 2L.
				if (firstNumber instanceof Long) {
					if (secondNumber instanceof Long) {
						return firstNumber.longValue() - secondNumber.longValue();
					} else if (secondNumber instanceof Integer) {
						return firstNumber.longValue() - secondNumber.intValue();
					}
				}
				if (firstNumber instanceof Integer) {
					if (secondNumber instanceof Integer) {
						// Two Integers subtract in int arithmetic, so a result beyond the int
						// range wraps around.
						return firstNumber.intValue() - secondNumber.intValue();
					} else if (secondNumber instanceof Long) {
						// Integer minus Long widens to long, so the result is a Long.
						return firstNumber.longValue() - secondNumber.longValue();
					}
				}
				
				// For a BigDecimal first, the second is converted with BigDecimal.valueOf, so 10.5
				// minus 2 gives 8.5. Any other second type, such as Short, falls through to the
				// double subtraction below.
				if (firstNumber instanceof BigDecimal) {
					if (secondNumber instanceof BigDecimal) {
						return ((BigDecimal)firstNumber).subtract((BigDecimal)secondNumber);
					} else if (secondNumber instanceof Double) {
						return ((BigDecimal)firstNumber).subtract(BigDecimal.valueOf(((Double)secondNumber).doubleValue()));
					} else if (secondNumber instanceof Float) {
						return ((BigDecimal)firstNumber).subtract(BigDecimal.valueOf(((Float)secondNumber).floatValue()));
					} else if (secondNumber instanceof Long) {
						return ((BigDecimal)firstNumber).subtract(BigDecimal.valueOf(((Long)secondNumber).longValue()));
					} else if (secondNumber instanceof Integer) {
						return ((BigDecimal)firstNumber).subtract(BigDecimal.valueOf(((Integer)secondNumber).intValue()));
					}
				} else if (secondNumber instanceof BigDecimal) {
					// first - second computed as (-second) + first to keep BigDecimal precision
					if (firstNumber instanceof Double) {
						// Double 7.0 minus BigDecimal 2.5 becomes -2.5 + 7.0, giving a BigDecimal
						// of 4.5.
						return ((BigDecimal)secondNumber).negate().add(BigDecimal.valueOf(((Double)firstNumber).doubleValue()));
					} else if (firstNumber instanceof Float) {
						return ((BigDecimal)secondNumber).negate().add(BigDecimal.valueOf(((Float)firstNumber).floatValue()));
					} else if (firstNumber instanceof Long) {
						return ((BigDecimal)secondNumber).negate().add(BigDecimal.valueOf(((Long)firstNumber).longValue()));
					} else if (firstNumber instanceof Integer) {
						return ((BigDecimal)secondNumber).negate().add(BigDecimal.valueOf(((Integer)firstNumber).intValue()));
					}
				}
				// Remaining numeric pairs, such as Double with Integer or Short with Long, are
				// subtracted as doubles.
				return firstNumber.doubleValue() - secondNumber.doubleValue();
				
			} else if (second instanceof Date) {
				final Date secondDate = (Date) second;
				if (firstNumber instanceof Long) {
					// Number minus Date subtracts the date's epoch milliseconds; the result is
					// long for a Long or Integer first and double otherwise.
					return firstNumber.longValue() - secondDate.getTime();
				}
				if (firstNumber instanceof Integer) {
					return firstNumber.intValue() - secondDate.getTime();
				}
				return firstNumber.doubleValue() - secondDate.getTime();
			}
		}
		if (first instanceof Date) {
			final Date firstDate = (Date) first;
			if (second instanceof Date) {
				final Date secondDate = (Date) second;
				// Two dates give their difference in milliseconds as a long, so dates one day
				// apart yield 86400000.
				return firstDate.getTime() - secondDate.getTime();
			} else if (second instanceof Number) {
				final Number secondNumber = (Number)second;
				if (secondNumber instanceof Long) {
					return firstDate.getTime() - secondNumber.longValue();
				}
				if (secondNumber instanceof Integer) {
					return firstDate.getTime() - secondNumber.intValue();
				}
				// Date minus a Number also works in milliseconds, and any second other than Long
				// or Integer gives a double result.
				return firstDate.getTime() - secondNumber.doubleValue();
			}
		}
		
		// Reached for operands that are neither numbers nor dates, and for a Number paired with
		// anything other than a Number or Date.
		return null;
	}	
}
