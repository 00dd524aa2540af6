/*
 * Passes each message to kmi.tools.UserMsg at the same level, with a prefix. The prefix is the
 * unit's toString and ": ", or "MZD24: " when no unit is given. debug has only the no-unit form.
 */
package kmi.mzd24;

import kmi.tools.UserMsg;

/** Messages of the kmi.mzd24 classes, through kmi.tools.UserMsg, named by unit where one is given. */
public class MZD24Debug {
	private static String prefix(MZD24Digitizer d) {
		// A null unit gets the package-wide prefix, so callers may pass null.
		return((d == null) ? "MZD24: " : d + ": ");
	}

	public static void info(String msg) {
		UserMsg.info(prefix(null) + msg);
	}

	public static void info(MZD24Digitizer d, String msg) {
		UserMsg.info(prefix(d) + msg);
	}

	public static void log(String msg) {
		UserMsg.log(prefix(null) + msg);
	}

	public static void log(MZD24Digitizer d, String msg) {
		UserMsg.log(prefix(d) + msg);
	}

	public static void error(String msg) {
		UserMsg.error(prefix(null) + msg);
	}

	public static void error(MZD24Digitizer d, String msg) {
		UserMsg.error(prefix(d) + msg);
	}

	public static void debug(String msg) {
		UserMsg.debug(prefix(null) + msg);
	}
}
