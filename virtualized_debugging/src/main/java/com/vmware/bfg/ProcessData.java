package com.vmware.bfg;

import com.vmware.bfg.widgets.EasyTable;

import org.eclipse.core.runtime.CoreException;

/**
 * Stores information about a running Java process, and provides the ability to
 * extract bits of this data and present it in more user-friendly formats.
 */
public abstract class ProcessData implements EasyTable.IData {

	/**
	 * getAttribText and compareTo cast every attribute to ProcAttrib. Any other IDataAttrib type
	 * throws ClassCastException.
	 */
	enum ProcAttrib implements EasyTable.IDataAttrib { Name, PID, Age, Arguments, Port };

	private String name;
	private long pid;
	private long age;
	protected String arglist;

	public ProcessData(String name, long pid, long age, String arglist) {
		this.name = name;
		this.pid = pid;
		this.age = age;
		// The name is assigned first because extractArgs searches for it. This call runs during
		// construction, before subclass fields are set.
		this.arglist = extractArgs(arglist);
	}

	/**
	 * This function takes a process command line and extracts the java
	 * arguments. You probably want to override this, unless the 'main'
	 * class of your app is completely contained in the word immediately
	 * following the process name.
	 * 
	 * @return A string corresponding to the java options, main class, and args
	 *         to main.
	 */
	protected String extractArgs(String arglist) {
		// This drops everything up to the first space after the name. With name "java",
		// "/usr/bin/java -Xmx64m Main" becomes "-Xmx64m Main". A space must follow, or
		// substring(-1) throws.
		return arglist.substring(arglist.indexOf(' ', arglist.indexOf(name)))
				.trim();
	}

	/**
	 * Gets the arguments to the Java process.
	 */
	public String getArgs() {
		return arglist;
	}

	/**
	 * Gets the age of this process.
	 * 
	 * @return The age
	 */
	public long getAge() {
		return age;
	}

	/**
	 * Gets the name of the process
	 * 
	 * @return The name of the process
	 */
	public String getName() {
		return name;
	}

	/** Get the process ID #
	 * @return Process ID 
	 */
	public long getPID() {
		return pid;
	}

	/**
	 * Gets a port number associated with this Java process.
	 * 
	 * @return An integer port number
	 * @throws CoreException
	 *             if port information can't be extracted from process options.
	 */
	public abstract int getPortNumber() throws CoreException;

	/* (non-Javadoc)
	 * @see com.vmware.bfg.widgets.EasyTable.IData#getAttribText(com.vmware.bfg.widgets.EasyTable.IDataAttrib)
	 */
	public String getAttribText(EasyTable.IDataAttrib attrib) {
		switch((ProcAttrib)attrib) {
		case Name:
			return getName();
		case Arguments:
			return getArgs();
		case Age:
			return String.valueOf(getAge());
		case PID:
			return String.valueOf(getPID());
		case Port:
			try {
				return Integer.toString(getPortNumber());
			} catch (CoreException e) {
				// An unparsable port shows as text, so one bad row does not break the table.
				return "invalid port";
			}			
		default:
			throw new RuntimeException("Invalid process attribute.");
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.bfg.widgets.EasyTable.IData#compareTo(com.vmware.bfg.widgets.EasyTable.IData, com.vmware.bfg.widgets.EasyTable.IDataAttrib)
	 */
	public int compareTo(EasyTable.IData o, EasyTable.IDataAttrib attrib) {
		ProcessData proc;
		int retval = 0;
		
		proc = (ProcessData) o;
		
		// A null attribute sorts by name.
		if(attrib == null) attrib = ProcAttrib.Name;
		
		switch((ProcAttrib)attrib) {
		case Name:
			retval = getName().compareTo(proc.getName());
			break;
		case Arguments:
			retval = getArgs().compareTo(proc.getArgs());
			break;
		case Age:
			retval = Long.compare(getAge(), proc.getAge());
			break;
		case PID:
			retval = Long.compare(getPID(), proc.getPID());
			break;
		case Port:
			try {
				retval = getPortNumber() - proc.getPortNumber();
			} catch (CoreException e) {
				// When either port cannot be read, the two processes compare as equal.
				retval = 0;
			}
			break;
		default:
			throw new RuntimeException("Invalid process attribute.");
		}
		
		return retval;
	}
}
