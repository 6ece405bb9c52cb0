/*
 * Labels table cells with text only: the column index picks an attribute from the array given at
 * construction, and the row element renders that attribute.
 */
package com.vmware.bfg.widgets;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DataLabelProvider 
extends LabelProvider 
implements ITableLabelProvider {

	private EasyTable.IDataAttrib[] attribs;

	public DataLabelProvider(EasyTable.IDataAttrib[] a) {
		attribs = a;
	}

	public String getColumnText (Object element, int columnIndex) {
		// A column index outside the attribute array throws.
		return ((EasyTable.IData) element).getAttribText(attribs[columnIndex]);
	}

	public Image getColumnImage (Object element, int columnIndex) {
		return null;
	}

}
