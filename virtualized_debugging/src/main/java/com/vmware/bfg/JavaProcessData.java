package com.vmware.bfg;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Stores information about a running Java process, and provides the ability to
 * extract bits of this data and present it in more user-friendly formats.
 */
public class JavaProcessData extends ProcessData {

	private String jvmOptions;

	public JavaProcessData(String entryPoint, String name, long pid, long age,
			String arglist) {
		super(name, pid, age, arglist);

		// extracted arguments: JVM options, entry point and program arguments
		String fullArgs = this.arglist;
		// The entry point must occur in the extracted argument string. Text before it becomes the
		// JVM options and text after it becomes the program arguments. For example, "-Xmx64m Main
		// a b" with entry point "Main" gives entryIndex 8, options "-Xmx64m " and arguments "a b".
		int entryIndex = this.arglist.indexOf(entryPoint);
		assert entryIndex >= 0;
		int argIndex = entryIndex + entryPoint.length();
		// When the entry point ends the string, no program arguments remain and arglist becomes
		// empty.
		if (argIndex < this.arglist.length())
			this.arglist = this.arglist.substring(argIndex).trim();
		else
			this.arglist = "";
		// fullArgs still holds the string from before the reassignment. The options are not
		// trimmed and keep their trailing space.
		this.jvmOptions = fullArgs.substring(0, entryIndex);
	}

	/**
	 * Gets the options part of the process arguments.
	 */
	public String getJvmOptions() {
		return jvmOptions;
	}

	/**
	 * Returns the JDWP port number for this process. This function assumes
	 * that the JDWP socket transport will be used.
	 * 
	 * @return The associated port number.
	 * @throws CoreException
	 *             if this port information can not be extracted
	 */
	@Override
	public int getPortNumber() throws CoreException {
		assert jvmOptions.length() > 0 && jvmOptions.contains("address=");

		// The later of the two JDWP options wins. If neither is present, -1 makes the search below
		// start at index 0.
		final int jdwpIndex = Math.max(jvmOptions.indexOf("-Xrunjdwp"), jvmOptions.indexOf("-agentlib:jdwp"));
		// Adding 8 skips the length of "address=". In "address=8000", portIndex points at the
		// first '8'.
		final int portIndex = jvmOptions.indexOf("address=", jdwpIndex) + 8;

		final char[] delimiters = { ' ', '\t', '\n', '\r', '\f' };

		int nextSpaceIndex = jvmOptions.indexOf(delimiters[0], portIndex);

		// find first subsequent whitespace character - space, tab, newline,
		// return, or form-feed
		for (char c : delimiters) {
			int i = jvmOptions.indexOf(c, portIndex);
			// needed because indexOf() returns -1 if space/tab/etc. doesn't occur
			if (i >= 0 && i < nextSpaceIndex)
				nextSpaceIndex = i;
		}

		// check to see if there's a comma insted
		int comma = jvmOptions.indexOf(',', portIndex);
		// A comma also ends the value, so "address=8000,server=y" yields "8000".
		if (comma > 0 && comma < nextSpaceIndex)
			nextSpaceIndex = comma;

		// get port number
		String port = jvmOptions.substring(portIndex, nextSpaceIndex);
		// A value with anything but digits, such as host:port, fails to parse here and is reported
		// as a CoreException.
		try {
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			// Only JDWP socket transport supported.
			throw new CoreException(new Status(
					IStatus.ERROR,
					VMwarePlugin.getUniqueIdentifier(),
					0,
					"Only the JPDA socket transport may be used for remote debugging",
					e));
		}
	}
}
