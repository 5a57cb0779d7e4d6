package arc.http;

/**
 * Changes how a variable's value is shown, for example to hide a password.
 */
public interface VariableValueTransform {

	/**
	 * Gets the name as well, so one transform can treat each variable differently.
	 */
	public String variableValue(String name, String value);
}
