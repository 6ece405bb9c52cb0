package com.vmware.bfg;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Encapsulates a single shared folder.
 * A shared folder consists of a share name and associated path.
 */
public class SharedFolder {

	/** Share name, used by users to identify the folder. */
	private String name;
	
	/** Path to folder. */
	private IPath location;
	
	/** Initialize shared folder. */
	public SharedFolder(String name, IPath location) {
		this.name = name;
		this.location = location;
	}

	/** Initialize shared folder. */
	public SharedFolder(String name, String location) {
		this.name = name;
		this.location = new Path(location);
		// This check runs only with assertions enabled. The Path is created either way.
		assert this.location.isValidPath(location);
	}

	/** Two shared folders are equal if they have the same share name and path */
	public boolean equals(Object o)
	{	
		if(o instanceof SharedFolder) {
			SharedFolder sf = (SharedFolder)o;
			// equals compares both name and path, while hashCode uses only the name. Equal folders
			// therefore always share a hash.
			return (sf.getShareName().equals(name) && sf.getLocation().equals(location));
		}
		
		return false;
	}

	public IPath getLocation() {
		return location;
	}

	public String getShareName() {
		return name;
	}
	
	public int hashCode() {
		// Throws NullPointerException when the name is null.
		return name.hashCode();
	}

	public void setLocation(IPath location) {
		this.location = location;
	}

	/**
	 * Renaming a folder stored in a hash-based collection leaves it under its old hash.
	 */
	public void setShareName(String name) {
		this.name = name;
	}
	
	public String toString() {
		return getShareName();
	}
}
