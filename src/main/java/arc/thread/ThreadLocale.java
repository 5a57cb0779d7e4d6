package arc.thread;

import java.util.Locale;

/**
 *
 * Locale in a specific thread.
 *
 * @see Locale
 */
public class
	ThreadLocale
{
	//################################################################
	//# Data
	//################################################################

	/**
	 * Thread locale.
	 */
	public static ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

	//################################################################
	//# All Access
	//################################################################

	/**
	 * Sets the Locale for the thread.
	 *
	 * @param l The Locale to set, a null value will reset the Locale to
	 *          the default value (See {@link Locale#getDefault})
	 */
	public static void setLocale(Locale l) {
		LOCALE.set(l);
	}

	/**
	 * @return the Locale for the thread.
	 */
	public static Locale locale(){
		Locale l = LOCALE.get();
		// Falls back to the JVM default each call, so changes to the default are seen by threads
		// with no locale set.
		if (l == null) l = Locale.getDefault();
		return l;
	}

}
