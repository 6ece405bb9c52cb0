package com.vmware.bfg;

import com.vmware.bfg.widgets.EasyTable;

import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * A generic dialog for selecting one or more items from a list of process in a virtual
 * machine.
 * 
 * @see SelectionDialog
 * @see org.eclipse.jface.dialogs.Dialog
 */
public class JavaProcessSelectionDialog extends SelectionDialog {


	// The viewer which shows the valid choices
	private TableViewer tableViewer;

	// The provider which provides the valid choices to the list
	// viewer
	private IContentProvider contentProvider;

	// The objects which renders the valid choices into text
	private IBaseLabelProvider labelProvider;

	// The object which is passed to the content provider so that
	// it can calculate what elements to put in the list
	private Object input;
	
	// Column headers for the table viewer
	private EasyTable.IDataAttrib[] attribs;

	/**
	 * Creates a list selection dialog.
	 * 
	 * @param parentShell
	 *            the parent shell
	 */
	public JavaProcessSelectionDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		super.setTitle(title);
		super.setMessage(message);
		// SWT.RESIZE is added to the inherited style. It only takes effect if set before the shell
		// is created on open.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	/** Access viewer.
	 * 
	 * @return Table viewer for contents of dialog.
	 */
	public TableViewer getTableViewer() {
		return this.tableViewer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// Build a list of selected children.
		List result = ((IStructuredSelection) tableViewer.getSelection())
				.toList();
		// The selection is stored before super.okPressed closes the dialog. With SWT.SINGLE, the
		// list holds at most one element.
		setResult(result);
		super.okPressed();
	}

	/**
	 * Set the content provider used to return the collection of elements to
	 * choose from. Each element in the collection must be unique.
	 * 
	 * @param contentProvider
	 *            the content provider to use
	 */
	public void setContentProvider(IStructuredContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	/**
	 * Set the label provider used to render text representations of the
	 * elements.
	 * 
	 * @param labelProvider
	 *            the label provider to use
	 */
	public void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	/**
	 * Set the input for the selection dialog. This is the root element
	 * that the content provider uses to compute the visible values. 
	 * @param input
	 *            The input set on the viewer
	 */
	public void setInput(Object input) {
		this.input = input;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// page group
		Composite composite = (Composite) super.createDialogArea(parent);
		// The message area is created first so it sits above the table.
		createMessageArea(composite);

		// create column headers
		tableViewer = new TableViewer(composite, getTableStyle());
		// createDialogArea runs when the dialog opens. The providers, input and column headers
		// must all be set through the setters before then.
		tableViewer.setContentProvider(contentProvider);
		tableViewer.setLabelProvider(labelProvider);
		Table table = getTableViewer().getTable();
		// Exactly three columns are built from attribs[0] to attribs[2]. setColumnHeaders must
		// supply at least three entries, or this throws. Widths are 40, 60 and 100 pixels.
		TableColumn column = new TableColumn(table, getTableStyle());
		column.setWidth(40);
		column.setText(attribs[0].toString());
		column = new TableColumn(table, getTableStyle());
		column.setWidth(60);
		column.setText(attribs[1].toString());
		column = new TableColumn(table, getTableStyle());
		column.setWidth(100);
		column.setText(attribs[2].toString());
		
		// The input is set after all columns exist, so the label provider fills every column.
		tableViewer.setInput(input);
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking a row accepts it the same way the OK button does.
				okPressed();
			}
		});

		// initialize page
		List initialSelections = getInitialElementSelections();
		// The initial selection is applied after setInput so the elements are already present in
		// the viewer.
		if (initialSelections != null)
			tableViewer.setSelection(new StructuredSelection(
					initialSelections));

		GridData spec = new GridData(GridData.FILL_BOTH);
		// The preferred size is 12 rows by 78 characters of the dialog font. FILL_BOTH lets the
		// table grow when the dialog is resized.
		spec.heightHint = convertHeightInCharsToPixels(12);
		spec.widthHint = convertWidthInCharsToPixels(78);

		table = tableViewer.getTable();
		table.setLayoutData(spec);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setFont(parent.getFont());

		return composite;
	}
	
	/** Style used for table widget and columns in list. */
	protected int getTableStyle() {
		// The table and its columns share this style. SWT.SINGLE limits selection to one row.
		return SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE;
	}

	/**
	 * Set the column headers for the table's columns. This assumes a strict one-to-one
	 * relationship between headers and underlying data model. 
	 * @param attribs
	 */
	public void setColumnHeaders(EasyTable.IDataAttrib[] attribs)
	{
		this.attribs = attribs;
	}
}
