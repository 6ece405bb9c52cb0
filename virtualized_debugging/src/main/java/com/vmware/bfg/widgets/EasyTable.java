package com.vmware.bfg.widgets;

import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EasyTable 
extends Composite {
	
	private Table table = null;
	private TableViewer tableViewer = null;
	
	// Sets the column's sorter on the viewer when a column header is selected.
	public class DataSelectionAdapter extends SelectionAdapter implements SelectionListener {
		private DataSorter sorter;

		DataSelectionAdapter(DataSorter sorter) {
			this.sorter = sorter;
		}

		public void widgetSelected(SelectionEvent ev) {
			// Replacing the sorter makes the viewer re-sort by the clicked column.
			tableViewer.setSorter(sorter);
		}
	}

	public interface IDataAttrib {}

	public interface IData {
		public String getAttribText(IDataAttrib attrib);
		public int compareTo(IData other, IDataAttrib crit);
	}

	public interface IDataListViewer {}

	public EasyTable(Composite parent, int style, IDataAttrib[] headings, DataList data) {
		super(parent, style);

		GridLayout layout = new GridLayout();
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		setLayout(layout);
		setLayoutData(gridData);

		// Set up the table itself, as well as a default sorter, content provider, label provider
		// and data model for input.
		tableViewer = new TableViewer(this);
		table = tableViewer.getTable();
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tableGridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		tableViewer.getControl().setLayoutData(tableGridData);
		tableViewer.setUseHashlookup(true);
		// This is set before the input so the first fill is already sorted. Its criterion is null.
		tableViewer.setSorter(new DataSorter(null));
		tableViewer.setContentProvider(new ContentProvider());
		tableViewer.setLabelProvider(new DataLabelProvider(headings));

		// Fill out the columns (and track the column headers, as well)
		String[] colNames = new String[headings.length];
		for (int i = 0; i < headings.length; i++) {
			createColumn(headings[i], i);
			// The headings' toString() values serve both as column properties and as header text.
			colNames[i] = headings[i].toString();
		}

		// Hitch up the table and the view
		tableViewer.setColumnProperties(colNames);
		// The input must be a DataList, because ContentProvider casts it to one.
		tableViewer.setInput(data);
	}

	private void createColumn(IDataAttrib a, int i) {
		TableColumn tc;

		tc = new TableColumn(table, SWT.LEFT, i);
		tc.setText(a.toString());
		// Every column starts 78 pixels wide.
		tc.setWidth(78);
		DataSorter sorter = new DataSorter(a);
		tc.addSelectionListener(new DataSelectionAdapter(sorter));
	}
}
