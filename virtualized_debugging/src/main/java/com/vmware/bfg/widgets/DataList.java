/*
 * Holds a set of table rows and a set of registered viewers. The row set is kept and returned as
 * passed, so callers share it.
 */
package com.vmware.bfg.widgets;

import java.util.HashSet;
import java.util.Set;

public class DataList {
	
	/**
	 * Being a set, it keeps a viewer only once even if it is registered twice.
	 */
	private Set<EasyTable.IDataListViewer> changeListeners = new HashSet<EasyTable.IDataListViewer>();
	private Set<EasyTable.IData> data = null;
	
	public DataList(Set<EasyTable.IData> d) {
		super();
		data = d;
	}
		
	public void addChangeListener(EasyTable.IDataListViewer hdl) {
		changeListeners.add(hdl);
	}
	
	public void removeChangeListener(EasyTable.IDataListViewer hdl) {
		changeListeners.remove(hdl);
	}
	
	public Set<EasyTable.IData> getData() {
		return data;
	}

}
