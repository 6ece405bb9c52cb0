package com.vmware.bfg.widgets;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * A file browser widget.  Manages its own state; the parent should 
 * register for selection events with addSelectionListener().
 * 
 * <p><code>getFileName()</code> returns the current choice; <code>persist()</code>
 * stores the recently used list in the plugin's preference store.
 */
public abstract class FileChooserButton 
extends Composite {
	
	public static final String PATH_DELIMITER = "\n";
	static final String MRU_VM_LOCATIONS = "vmLocations";
	static final int MRU_QUANTITY = 6;

	/**
	 * Empty tokens are dropped, so consecutive or trailing newlines give no empty entries. An
	 * empty string gives an empty list.
	 */
	public static List<String> splitPathList(String s) {
		StringTokenizer st = new StringTokenizer(s, PATH_DELIMITER);
		int tokenCount = st.countTokens();
		List<String> strings = new ArrayList<String>(tokenCount);
		while (st.hasMoreTokens()) {
			strings.add(st.nextToken());
		}		
		return strings;
	}

	/**
	 * Generic opaque reference to a file or resource item.
	 */
	public static interface FileItem {};
	static final String MRU = "recently used";

	protected abstract FileItem makeFileItem(String path) throws FileNotFoundException;

	/**
	 * Group name to the file items of that group.
	 */
	private SortedMap<String, List<FileItem> > items = new TreeMap<String, List<FileItem> >();
	private Button btn = null;

	private Listener selectionListener;
	
	/**
	 * The file extensions to use when opening a file via the FileDialog.
	 */
	private String[] validExts = null;
	static final String[] defaultValidExts = {"*", "*.*"};

	/**
	 * Persisted application state.
	 */
	protected IPreferenceStore prefs;
	protected String filename = null;

	
	public void addSelectionListener(SelectionListener l)
	{
		// Wrap the typed listener so it receives SWT.Selection events from notifyListeners().
		this.addListener(SWT.Selection, new TypedListener(l));		
	}
	
	public void removeSelectionListener(SelectionListener l) {
		// addSelectionListener registered a TypedListener wrapper, not l itself, so removing l
		// here matches nothing registered.
		this.removeListener(SWT.Selection, l);
	}
    
    private static final String DEFAULT_TEXT = "Please select a file...";	
	public FileChooserButton(Composite parent, int style) {
		this(parent, DEFAULT_TEXT, null, defaultValidExts, style);
	}

	/**
	 * A widget that allows the user to browse for an arbitrary resource.
	 * 
	 * @param parent the parent composite
	 * @param title Title of the browse button (if nothing is selected)
	 * @param plugin The containing plugin. Set to <code>null</code> to avoid using persistence.
	 * @param validExts the extensions that should be shown in the file dialog.
	 */
	public FileChooserButton(Composite parent, String title, AbstractUIPlugin plugin, String[] validExts, int style) {
		super(parent, style);
		this.validExts = validExts;

		selectionListener = new Listener() {
			public void handleEvent(Event newSelection) {
				MenuItem mi = (MenuItem) newSelection.widget;
				// The menu item text is the FileItem's toString(), and it is used as the path.
				filename = mi.getText();
				try {
					// This should update the MRU
					FileItem fi = makeFileItem(filename);
					List<FileItem> items = getItemGroup(MRU);
					// This relies on FileItem equals() to find the earlier entry. The end of the
					// list is the newest item, and the menu reads it first.
					items.remove(fi);  // check for duplicates & remove if present.
					items.add(fi);     // then add the current selection at the end.
					// bound the size of the MRU
					while (items.size() > MRU_QUANTITY) {
						items.remove(0);
					}
				} catch (FileNotFoundException e) {
					// If we select a nonexistent file here, it probably
					// means the MRU is caching something that doesn't
					// exist.  No biggy.
				}
				btn.setText(mi.getText());					
				// Listeners are notified even when makeFileItem failed, so filename may name a
				// missing file.
				notifyListeners(SWT.Selection, new Event());				
			}
		};

		FillLayout fl = new FillLayout();
		fl.type = SWT.HORIZONTAL;
		fl.marginHeight = 0;
		fl.marginWidth = 0;
		this.setLayout(fl);

		List<FileItem> uiItems = new ArrayList<FileItem>();
		if (plugin != null) {
			prefs = plugin.getPreferenceStore();
			// Entries that makeFileItem rejects are silently left out of the list.
			List<String> mru = splitPathList(prefs.getString(MRU_VM_LOCATIONS));
			for (String s : mru) {
				try {
					FileItem item = makeFileItem(s);
					uiItems.add(item);					
				} catch (Exception e){
					// Ignored
				}
			}
			
		}
		// The MRU group always exists, even with no plugin, so getItemGroup(MRU) never returns
		// null here.
		addItemGroup(MRU, uiItems);
		/* If the user's already used this plugin, this has a list of the last several values that were
		 * entered.
		 */

		btn = new Button(this, SWT.PUSH);
		btn.setAlignment(SWT.LEFT);
		btn.setText(title);
		btn.setVisible(true);
		btn.addSelectionListener(new SelectionListener (){

			public void widgetDefaultSelected(SelectionEvent e) {
				assert false;
			}

			public void widgetSelected(SelectionEvent e) {
				Menu menu = new Menu(getShell(), SWT.POP_UP);
				menu.setLocation(toDisplay(new Point(0, 0)));
				Set<String> seen = new HashSet<String>();
				for (String group : items.keySet()) {
					// Groups come in key order from the TreeMap, and items are listed newest
					// first. A path already shown in an earlier group is skipped.
					FileItem[] menuStrings = getItemGroup(group).toArray(new FileItem[]{});
					for (int i = menuStrings.length - 1; i >= 0; i--) {
						if (!seen.contains(menuStrings[i].toString())) {
							MenuItem mi = new MenuItem(menu, SWT.PUSH);
							seen.add(menuStrings[i].toString());
							mi.setText(menuStrings[i].toString());
							mi.addListener(SWT.Selection, selectionListener);
						}
					}
					// Add a separator after each group.
					new MenuItem(menu, SWT.SEPARATOR);
				}

				MenuItem mi = new MenuItem(menu, SWT.PUSH);
				mi.setText("Browse...");
				mi.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						FileDialog fd = new FileDialog(getShell());
						fd.setFilterExtensions(FileChooserButton.this.validExts);
						fd.setText("Open file");
						String s = fd.open();
						if (s != null) {
							filename = s;
							// This should update the MRU
							try {
								FileItem fi = makeFileItem(filename);
								List<FileItem> items = getItemGroup(MRU);
								// The contains check keeps the list free of duplicates before the
								// new item is added at the end.
								if (items.contains(fi)) {
									items.remove(fi);
								}
								items.add(fi);
								// bound the size of the MRU
								while (items.size() > MRU_QUANTITY) {
									items.remove(0);
								}
								btn.setText(fi.toString());				
							} catch (FileNotFoundException fne) {
								// catch and ignore
							}
						}
						// This also fires when the dialog is cancelled or the file is rejected, so
						// listeners should re-read getFileName().
						notifyListeners(SWT.Selection, new Event());
					}

				});

				menu.setVisible(true);
				// A local event loop blocks this handler until the popup closes, so the menu can
				// be disposed afterward.
				while(!menu.isDisposed() && menu.isVisible()) {
					if (getDisplay().readAndDispatch() == false) {
						getDisplay().sleep();
					}
				}
				// Dispose of all the old menu entries; the menu is rebuilt on each click.
				menu.dispose();
			}
		});

	}

	/**
	 * Add a new list of filenames (in a group).
	 * @param key The group name
	 * @param value A group of file items to add to the list of menu elements we'll get.
	 */
	public void addItemGroup(String key, List<FileItem> value) {
		checkWidget();
		items.put(key, value);
	}

	/**
	 * @return A group of file items
	 */
	public List<FileItem> getItemGroup(String key) {
		return items.get(key);
	}

	/**
	 * @param fn the new value that should be shown in the button item
	 */
	public void setData(String fn) {
		this.filename = fn;
		btn.setText(filename);
	}

	/**
	 * @return Filename (as a string)
	 */
	public String getFileName() {
		return filename;
	}
	
	/**
	 * Stores the recently used list in the preference store.
	 */
	public void persist() {
		// A null prefs, when no plugin was given, makes setValue throw NullPointerException unless
		// assertions are enabled.
		assert prefs != null;
		List<FileItem> item = getItemGroup(MRU);
		StringBuffer mru = new StringBuffer();
		for (FileItem i : item) {
			// Each entry is written with toString(), which must give back a path that makeFileItem
			// accepts on reload.
			mru.append(i);
			mru.append(PATH_DELIMITER);
		}
		prefs.setValue(MRU_VM_LOCATIONS, mru.toString());
	}

}
