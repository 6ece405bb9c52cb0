/*
 * Orders viewer rows by the rows' own attribute-aware comparison, using the attribute fixed at
 * construction.
 */
package com.vmware.bfg.widgets;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class DataSorter extends ViewerSorter {

	// The attribute to sort by.
	private EasyTable.IDataAttrib criterion;

	DataSorter(EasyTable.IDataAttrib crit) {
		criterion = crit;
	}

	/**
	 * The criterion can be null, as in the table's default sorter.
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		return ((EasyTable.IData) e1).compareTo((EasyTable.IData) e2, criterion);
	}

}
