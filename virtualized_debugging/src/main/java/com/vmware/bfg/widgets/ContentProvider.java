/*
 * Supplies a JFace viewer with the elements of a DataList input, and moves its change-listener
 * registration from the old input to the new one.
 */
package com.vmware.bfg.widgets;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ContentProvider 
implements IStructuredContentProvider, EasyTable.IDataListViewer {

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		// Either input may be null, so only an input that is present gets touched.
		if (oldInput != null) {
			((DataList) oldInput).removeChangeListener(this);
		}
		if (newInput != null) {
			((DataList) newInput).addChangeListener(this);
		}
	}
	
	public void dispose() {
	}

	public Object[] getElements(Object parent) {
		return ((DataList) parent).getData().toArray();
	}

}
