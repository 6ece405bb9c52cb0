/*
 * Builds and drives the launch-configuration tab that sets up how an application runs inside a
 * virtual machine: which JVM the guest uses, which host folders are shared with it, and optional
 * actions before launch and after termination. createControl lays the widgets out top to bottom in
 * a form, initializeFrom copies each stored attribute into its widget, and performApply writes the
 * widgets back under the ATTR_ keys declared here. Shared folders are stored as a map from name to
 * host path. The table viewer rebuilds its rows from that map whenever its input is set to a
 * configuration, and the add, edit and remove handlers change the rows directly until the next
 * apply. Remembered JVM paths are kept in the plugin preference store and reloaded into the path
 * combo each time the control is built.
 */
package com.vmware.bfg;

import com.vmware.bfg.widgets.CachingCombo;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.MultipleInputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * This allows reconfiguring a VMware appliance, declaring any
 * shared directories and init/teardown scripts
 */
public class VMwareExecTab extends VMwareConfigTab {
    /**
     * Used as the default for text attributes and as the empty test in isValid.
     */
    public static final String EMPTY_STRING = "";

    /**
     * Pixel gap used as the offset in the FormAttachments that stack one control below or beside
     * another.
     */
    public static final int VM_SPACING = 10;    

    /**
     * Values of ATTR_TERM_OPT. The first three equal the index of the matching vmTerminateOptions
     * entry, because performApply stores the combo's selection index; for example choosing "to
     * suspended" stores 2, which is TERM_OPTION_SUSPEND.
     */
    static final int TERM_OPTION_REVERT_TO_SNAPSHOT    = 0;
    static final int TERM_OPTION_POWER_OFF              = 1;
    static final int TERM_OPTION_SUSPEND                = 2;
    /**
     * Has no combo entry; it serves only as the read default in initializeFrom.
     */
    static final int TERM_OPTION_DO_NOTHING             = 3;
  
    // Atributes needed to run with JVM on the VMware guest OS
    static final String ATTR_USE_DEFAULT        = DebugPlugin.getUniqueIdentifier() + ".useDefaultJRE";
    /**
     * Holds the alternate path combo text; ATTR_USE_DEFAULT, stored beside it, records which of
     * the two radio buttons was on.
     */
    static final String ATTR_JRE_LOCATION       = DebugPlugin.getUniqueIdentifier() + ".runtimeLocation";
    /**
     * Stored as a map from share name to host path in OS form; performApply removes the attribute
     * when no shares remain.
     */
    static final String ATTR_SHARED_FOLDERS     = DebugPlugin.getUniqueIdentifier() + ".sharedFolders";

    // Attributes used for pre-launch automation
    static final String ATTR_REVERT                 = DebugPlugin.getUniqueIdentifier() + ".revert";
    /**
     * The checkbox state and the script text are separate attributes, so a script is kept even
     * while its checkbox is off.
     */
    static final String ATTR_ENABLE_PRELAUNCH_SCRIPT     = DebugPlugin.getUniqueIdentifier() + ".enableInitScript";
    static final String ATTR_PRELAUNCH_SCRIPT            = DebugPlugin.getUniqueIdentifier() + ".initScript";
  
    // Attributes used for post-termination automation
    static final String ATTR_ENABLE_POST_TERM_SCRIPT     = DebugPlugin.getUniqueIdentifier() + ".enableCleanupScript";
    static final String ATTR_POST_TERM_SCRIPT            = DebugPlugin.getUniqueIdentifier() + ".cleanupScript";
    /**
     * ATTR_HAS_TERM_OPT holds the state-change checkbox and ATTR_TERM_OPT the chosen TERM_OPTION_
     * value; the value is stored even while the checkbox is unchecked.
     */
    static final String ATTR_HAS_TERM_OPT           = DebugPlugin.getUniqueIdentifier() + ".hasTermOpt";
    static final String ATTR_TERM_OPT               = DebugPlugin.getUniqueIdentifier() + ".termOpt";

    // Cached Plugin State
    private static final String JVM_LOCATIONS = "jvmLocations";

    private static final String TABNAME = "VMware";

    // Labels for the JVM selection on the VMware guest OS
    private static final String TITLE           = "JVM on Guest Operating System";
    private static final String DEFAULT_JRE_LABEL   = "Aut&o-select";
    private static final String SPECIFIC_JRE_LABEL   = "Alternate &JVM Path:";
    private static final String SPECIFIC_JRE_UNSET_MSG   =
      "Alternate &JVM Path: not specified";
    private static final String P_LOCATION = "location";
    private static final String P_NAME     = "name";

    /**
     * Column property keys for the share table, in column order: name first, host path second.
     */
    private static String[] shareTableColumnProperties = {
        P_NAME,
        P_LOCATION
    };

    // Labels associated with task automation features
    private static final String PRELAUNCH_SNAPSHOT_REVERSION_TOOLTIP =
      "Restore this virtual machine to a known state before each launch of the application";

    private static final String PRELAUNCH_SCRIPT_TOOLTIP =
      "Shell commands to execute inside the virtual machine before the application launches";

    private static final String PRELAUNCH_LABEL       =
        "Before Launch";
    private static final String PRELAUNCH_SNAPSHOT_REVERT_PREDICATE_LABEL   =
        "Set virtual machine state to &most recent snapshot";
    private static final String PRELAUNCH_SCRIPT_PREDICATE_LABEL       =
        "R&un script:";

    private static final String POST_TERM_LABEL       =
        "After Termination";
    private static final String POST_TERM_SCRIPT_PREDICATE_LABEL        =
        "Run scrip&t:";
    private static final String POST_TERM_SCRIPT_TOOLTIP =
      "Shell commands to execute inside the virtual machine after the application has terminated";
    private static final String POST_TERM_STATE_CHANGE_PREDICATE_LABEL   =
        "&Set virtual machine state ";
    private static final String POST_TERM_STATE_CHANGE_TOOLTIP =
      "Change the state of this virtual machine after the application has terminated";

    /**
     * Item text for vmEndStateSelector; positions 0 to 2 line up with
     * TERM_OPTION_REVERT_TO_SNAPSHOT, TERM_OPTION_POWER_OFF and TERM_OPTION_SUSPEND.
     */
    private static final String[] vmTerminateOptions = 
    new String[]{
        "to most recent snapshot",
        "to powered-off",
        "to suspended"
    };

    // Strings and tooltips for pending/unimplemented UI buttons
    private static final String COPY_SETTINGS_BTN =
      "Copy settings from another launch configuration";


    // Labels for the shared folder buttons
    private static final String ADD             = "&Add...";
    private static final String REMOVE          = "&Remove";
    private static final String EDIT            = "&Edit...";

    // Dialog labels
    private static final String EDIT_SHARE_TITLE     = "Edit share";
    /**
     * These two labels serve both as column headers and as the field keys of the share dialogs, so
     * the getStringValue lookups depend on them matching the addTextField and addBrowseField keys.
     */
    private static final String LOCATION_LABEL        = "Host Path";
    private static final String NAME_LABEL            = "Name";
    private static final String[] shareTableColumnHeaders = {
        NAME_LABEL,
        LOCATION_LABEL
    };

    private static final String NEW_SHARE_TITLE       = "New shared folder";
    private static final String REPLACE_SHARE_TITLE   = "Overwrite existing share?";
    private static final String SHARE_REPLACE_PREDICATE =
      "A share already exists with this name.  Replace the existing share?";

    /**
     * MessageFormat patterns for the expandable section title; {0} is the share count, and the
     * singular form is chosen only for exactly one.
     */
    private static final String SHARED_FOLDERS_LABEL =
      "{0} Shared Folders";
    private static final String SHARED_FOLDER_LABEL =
      "{0} Shared Folder";

    // Misc labels
    private static final String SHARE_TABLE_TOOLTIP = 
        "List of folders that will be shared between this host and the virtual machine's guest operating system";
    private static final String ADD_BTN_TOOLTIP     = "Add a new shared folder";
    private static final String EDIT_BTN_TOOLTIP    = "Edit the name or host path of the selected shared folder";
    private static final String REMOVE_BTN_TOOLTIP  = "Stop sharing the selected folder";

    // Shared folder table and its buttons
    protected Button       shareAddButton;
    protected Button       shareEditButton;
    protected Button       shareRemoveButton;
    /**
     * Rows hold SharedFolder objects; between applies these rows, not the configuration, are the
     * current share list that performApply reads.
     */
    protected TableViewer  shareTable;

    // Column layouts for the share table
    protected ColumnLayoutData[] shareTableColumnLayouts = new ColumnLayoutData[] {
            new ColumnWeightData(3),
            new ColumnWeightData(7)
    };
  
    private FormData jvmSelectionLabelFD;
    /** label for the JVM selection header */
    private Label jvmSelectionLabel;
    private FormData jvmSelectorFD;
    /** expandable composite widget for the shared folders */
    private ExpandableComposite sharedFoldersEC;

    private FormData prelaunchLabelFD;
    private Label prelaunchLabel;


    private Button copySettings;
    private FormData copySettingsFD;

    private FormData termSelectorFD;
    private FormData termStateToggleFD;
    private FormData teardownScriptToggleFD;
    private FormData teardownHeaderFD;
    private FormData teardownScriptFD;

    private Button prelaunchSnapshotReversionToggle;
    private Button postTermVMstateChangeToggle;
    private Button prelaunchAutomationToggle;
    private Button postTermAutomationToggle;

    private Text prelaunchScript;
    private Text postTermScript;

    /**
     * Read-only combo that is enabled only while postTermVMstateChangeToggle is checked.
     */
    private Combo vmEndStateSelector;

    /** Bold font of the section headers. */
    private Font boldFont;

    /**
     * Client of sharedFoldersEC holding the share table and its column of buttons.
     */
    private Composite sharedFolders;
    private FormData sharedFoldersFD;

    private Button           defaultButton;
    /** user-configurable radio button for the runtimeLocationEntry combo */
    private Button           specificButton;

    /** A list of remembered JVM paths that can be used within the VM as cannidates
     * for the JVM selection.
     */
    private Combo runtimeLocationEntryBase;
    /**
     * Wraps runtimeLocationEntryBase with the remembered JVM paths; its string form is what
     * persistCachedPluginData stores and createControl passes back in.
     */
    private CachingCombo runtimeLocationEntry;

    /**
     * Plugin preference store, assigned in createControl; persistCachedPluginData needs it.
     */
    private IPreferenceStore prefs;

    /**
     * Turns a launch configuration set as the table input into one SharedFolder per entry of its
     * ATTR_SHARED_FOLDERS map, and installs a name sorter each time a new input arrives.
     */
    protected class SharedFoldersContentProvider implements IStructuredContentProvider {

        public void dispose() {
        }

        /**
         * Gets the desired content
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object element) {
            // This empty array is returned on a read error, a missing map or an empty map, so the
            // table shows no rows instead of failing.
            SharedFolder[] results = new SharedFolder[0];
    
            // The input must be an ILaunchConfiguration; updateShares is where it is set.
            ILaunchConfiguration conf = (ILaunchConfiguration)element;
            @SuppressWarnings("unchecked") Map<String,String> shares;     
            try {
                // A configuration without the attribute yields the empty default map.
                shares = conf.getAttribute(ATTR_SHARED_FOLDERS, new HashMap<String,String>());     
            } catch (CoreException ce) {
              VMwarePlugin.getDefault().getLog().log(
                new Status(Status.ERROR,
                  VMwarePlugin.getUniqueIdentifier(),
                  Status.OK,
                  "Error reading configuration",
                  ce));

                return results;
            }
        
            assert shares != null;

            if (shares == null || shares.isEmpty()) {
                return results;
            }
        
            // One slot per map entry; i advances with the iterator in the loop header, so slot i
            // holds the i-th entry. HashMap order is arbitrary, and the sorter set in inputChanged
            // decides the displayed order.
            results = new SharedFolder[ shares.size() ];
            int i = 0;
                        
            for(Iterator<Map.Entry<String,String>> it = shares.entrySet().iterator(); it.hasNext(); i++ ) {
                Map.Entry<String,String> entry = it.next();

                results[i] = new SharedFolder( entry.getKey(), entry.getValue() );
            }

            return results;
        }

        /**
         * Runs when updateShares sets a new input; a null input or a disposed table leaves the
         * viewer unchanged.
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            if (newInput == null) {
                return;
            }

            if (viewer instanceof TableViewer) {
                TableViewer tViewer = (TableViewer) viewer;

                if (tViewer.getTable().isDisposed()) {
                    return;
                }

                // Sorts rows by share name ignoring case, so "data", "Logs" and "src" show in that
                // order; null elements go first.
                tViewer.setSorter(new ViewerSorter() {
                    @Override
                    public int compare(Viewer viewer, Object e1, Object e2) {
                        if (e1 == null) {
                            return -1;
                        }

                        if (e2 == null) {
                            return 1;
                        }

                        SharedFolder f1 = (SharedFolder) e1;
                        SharedFolder f2 = (SharedFolder) e2;
                        return f1.getShareName().compareToIgnoreCase(f2.getShareName());
                    }
                });
            }
        }
    }
  
    public class SharedFoldersLabelProvider
      extends LabelProvider
      implements ITableLabelProvider
    {

        public Image getColumnImage(Object element, int columnIndex) {
            // no image for the shares
            return null;
        }

        /**
         * Column 0 shows the share name and column 1 the host path with the platform's separators;
         * any other index or a null element gives null.
         */
        public String getColumnText(Object element, int columnIndex) {
            String result = null;

            if (element == null) {
                return result;
            }

            SharedFolder entry = (SharedFolder)element;

            switch (columnIndex) {
                case 0:
                    result = entry.getShareName();
                    break;
                case 1:
                    result = entry.getLocation().toOSString();
                    break;
                default:
                    break;
            }

            return result;
        }
    }
  
  
    /**
     * Refreshes the section title from the current row count each time the tab is shown.
     */
    public void activated(ILaunchConfigurationWorkingCopy workingCopy) {
        updateSharedFoldersLabel();
    } 

    /**
     * Adds entry to the table and returns true, unless a row already has the same name and the
     * user declines to replace it, in which case nothing changes and it returns false. Names are
     * compared case-sensitively here while the sorter ignores case, so "src" and "Src" can both
     * exist. At most one row is replaced, since the loop stops at the first match. The
     * configuration is not touched; callers refresh the launch dialog themselves.
     */
    protected boolean addShare(SharedFolder entry) {
        String shareName = entry.getShareName();

        // replace any entry with the same name, if the user agrees
        TableItem[] items = shareTable.getTable().getItems();
        for (int i = 0, length = items.length; i < length; i++) {
            Object element = items[i].getData();
            SharedFolder pair = (SharedFolder)element;
            if (pair.getShareName().equals(shareName)) {
                if (!MessageDialog.openQuestion(
                        /* parent      */   getShell(),
                        /* title       */   REPLACE_SHARE_TITLE, 
                        /* message     */   MessageFormat.format(SHARE_REPLACE_PREDICATE, shareName)
                    )) {
                    return false;
                }
                // Removing the old row before adding keeps names unique among rows, which
                // performApply relies on when it keys the map by name.
                shareTable.remove(element);
                break;
            }
        }

        // Add the new share to the table
        shareTable.add(entry);
        return true;
    }

    /**
     * Builds the tab under the superclass controls: JVM choice, the collapsible shared folder
     * table with its buttons, then pre-launch and post-termination options. Each section's top is
     * attached to the control above it with VM_SPACING, so inserting or moving a control means
     * re-pointing the next control's top attachment. super.createControl runs first because this
     * layout builds into form's body and attaches to vmSelector.
     */
    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);

        // These FontData are copies made bold; the three section headers share the one Font
        // built from them, which dispose() releases.
        FontData[] fontData = parent.getFont().getFontData();
        // Make fonts bold for section headers
        for (FontData font: fontData)
          font.setStyle( SWT.BOLD );
        boldFont = new Font(parent.getDisplay(), fontData);

        /* ---------------------  VM Selector Stuff ----------------------- */
        jvmSelectionLabel = toolkit.createLabel(form.getBody(), TITLE);
        jvmSelectionLabel.setFont(
            boldFont
        );
        jvmSelectionLabelFD = new FormData();
        // Attaching below vmSelector ties this section to the superclass layout.
        jvmSelectionLabelFD.top = new FormAttachment(vmSelector,VM_SPACING);
        jvmSelectionLabel.setLayoutData(jvmSelectionLabelFD);

        // Radio button: auto-select the JVM
        defaultButton = toolkit.createButton(form.getBody(), DEFAULT_JRE_LABEL, SWT.RADIO);
        FormData defaultButtonFD = new FormData();
        defaultButtonFD.top = new FormAttachment(jvmSelectionLabel,VM_SPACING);
        defaultButton.setLayoutData(defaultButtonFD);
        // Disables the path combo when auto-select is chosen; the two radios share a parent, so a
        // user click on one clears the other.
        defaultButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (defaultButton.getSelection()) {
                    runtimeLocationEntryBase.setEnabled(false); 
                }
            }
        });
        // The event also goes to wListener, as for the other editable controls below.
        defaultButton.addSelectionListener(wListener);
        // Radio button: use an alternate JVM path
        specificButton = toolkit.createButton(form.getBody(), SPECIFIC_JRE_LABEL, SWT.RADIO);
        FormData specificButtonFD = new FormData();
        specificButtonFD.top = new FormAttachment(defaultButton,VM_SPACING);
        specificButton.setLayoutData(specificButtonFD);
        specificButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (specificButton.getSelection()) {
                    runtimeLocationEntryBase.setEnabled(true);
                }
            }
        });
        specificButton.addSelectionListener(wListener);

        prefs = VMwarePlugin.getDefault().getPreferenceStore();
        // Remembered JVM paths from earlier sessions, in the form persistCachedPluginData writes;
        // an unset key gives the store's default string.
        String lastLocations = prefs.getString(JVM_LOCATIONS);
        runtimeLocationEntryBase = new Combo(form.getBody(), SWT.DROP_DOWN);
        toolkit.adapt(runtimeLocationEntryBase);
        runtimeLocationEntry = new CachingCombo(runtimeLocationEntryBase, lastLocations);

        jvmSelectorFD = new FormData();
        jvmSelectorFD.left = new FormAttachment(specificButton,VM_SPACING);
        // Placed right of the specific radio button, centered on it vertically, and stretched to
        // the form's right edge.
        jvmSelectorFD.top  = new FormAttachment(specificButton,0, SWT.CENTER);
        jvmSelectorFD.right = new FormAttachment(100);
        runtimeLocationEntryBase.setLayoutData(jvmSelectorFD);
        runtimeLocationEntryBase.addModifyListener(wListener);

        /* ----------------- Shared Folders Selector Stuff -----------------*/
        sharedFoldersEC = toolkit.createExpandableComposite(
            /*parent */  form.getBody(), 
            /*flags  */  ExpandableComposite.TWISTIE
        );
        sharedFoldersFD = new FormData();
        // Attached under specificButton rather than the combo, since the combo sits beside it on
        // the same row.
        sharedFoldersFD.top   = new FormAttachment(specificButton,VM_SPACING);
        sharedFoldersFD.left  = new FormAttachment(0);
        sharedFoldersFD.right = new FormAttachment(100);
        sharedFoldersEC.setLayoutData(sharedFoldersFD);

        sharedFolders = toolkit.createComposite(sharedFoldersEC);
        // Layout for sharedFolders subcomponents
        FormLayout layout = new FormLayout();
        sharedFolders.setLayout(layout);


        // Start shareTable construction -------------------------------------
        shareTable = new TableViewer(sharedFolders, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION );
        Table table = shareTable.getTable();

        toolkit.adapt(table);

        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);

        table.setHeaderVisible(true);
        table.setFont(parent.getFont());
        table.setToolTipText(SHARE_TABLE_TOOLTIP);

        FormData tableFD = new FormData();
        tableFD.left = new FormAttachment(0);
        shareTable.getControl().setLayoutData(tableFD);


        // The content provider turns the input configuration into rows and the label provider
        // splits each row into the two columns.
        shareTable.setContentProvider( new SharedFoldersContentProvider() );
        shareTable.setLabelProvider( new SharedFoldersLabelProvider() );
        shareTable.setColumnProperties( shareTableColumnProperties );

        ISelectionChangedListener selectionChangedListener= new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                handleTableSelectionChanged( event );
            }
        };
        shareTable.addSelectionChangedListener(selectionChangedListener);

        // Double-clicking a row opens the same edit dialog as the Edit button.
        IDoubleClickListener doubleClickListener = new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (!shareTable.getSelection().isEmpty()) {
                    handleShareEditButtonSelected();
                }
            }
        };
        shareTable.addDoubleClickListener(doubleClickListener);

        // Weights 3 and 7 have the TableLayout give the name column about 30% and the host path
        // about 70% of the width; the 320 width is only an initial size.
        for (int i = 0; i < shareTableColumnHeaders.length; i++) {
            tableLayout.addColumnData( shareTableColumnLayouts[i] );

            TableColumn tc;
            tc = new TableColumn(table, SWT.NONE, i);
            tc.setWidth(320);

            tc.setResizable( shareTableColumnLayouts[i].resizable );
            tc.setText(shareTableColumnHeaders[i]);
        }
        table.pack();
        // End shareTable construction ---------------------------------------

        /* --- Buttons for Share Table -----> Comprise Composite Component */
        Composite shareButtons = new Composite(sharedFolders, SWT.NULL);
        FormData shareButtonsFD = new FormData();
        shareButtonsFD.right = new FormAttachment(100);
        shareButtons.setLayoutData( shareButtonsFD );

        FormLayout buttonsLayout = new FormLayout();
        buttonsLayout.marginHeight=0;
        buttonsLayout.marginWidth=0;
        shareButtons.setLayout( buttonsLayout );
        shareButtons.setFont(parent.getFont());
        // The table's right edge stops at the button column, so both share the row without
        // overlapping; this is set here because the column did not exist when tableFD was made.
        tableFD.right = new FormAttachment(shareButtons);


        // Button: add a shared folder
        shareAddButton = toolkit.createButton(shareButtons, ADD, SWT.PUSH);
        SelectionAdapter shareButtonsAddListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                handleShareAddButtonSelected();
            }
        };
        shareAddButton.addSelectionListener(shareButtonsAddListener);
        shareAddButton.setToolTipText(ADD_BTN_TOOLTIP);
        FormData shareAddButtonFD = new FormData();
        shareAddButtonFD.left = new FormAttachment(0);
        shareAddButtonFD.right = new FormAttachment(100);
        shareAddButton.setLayoutData(shareAddButtonFD);

        // Button: edit a shared folder
        shareEditButton = toolkit.createButton(shareButtons, EDIT, SWT.PUSH);
        SelectionAdapter shareButtonsEditListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                handleShareEditButtonSelected();
            }
        };
        shareEditButton.addSelectionListener(shareButtonsEditListener);
        // Edit and Remove start disabled and are enabled by handleTableSelectionChanged once rows
        // are selected.
        shareEditButton.setEnabled(false);
        shareEditButton.setToolTipText(EDIT_BTN_TOOLTIP);
        FormData shareEditButtonFD = new FormData();
        // The three buttons stack vertically, each attached under the previous one, and fill the
        // column's width.
        shareEditButtonFD.top= new FormAttachment(shareAddButton);
        shareEditButtonFD.left = new FormAttachment(0);
        shareEditButtonFD.right = new FormAttachment(100);
        shareEditButton.setLayoutData(shareEditButtonFD);

        // Button: remove shared folder entry
        shareRemoveButton = toolkit.createButton(shareButtons, REMOVE, SWT.PUSH);
        SelectionAdapter shareButtonsRemoveListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                handleShareRemoveButtonSelected();
            }
        };
        shareRemoveButton.addSelectionListener(shareButtonsRemoveListener);
        shareRemoveButton.setEnabled(false);
        shareRemoveButton.setToolTipText(REMOVE_BTN_TOOLTIP);
        FormData shareRemoveButtonFD = new FormData();
        shareRemoveButtonFD.top= new FormAttachment(shareEditButton);
        shareRemoveButtonFD.left = new FormAttachment(0);
        shareRemoveButtonFD.right = new FormAttachment(100);
        shareRemoveButton.setLayoutData(shareRemoveButtonFD);
        // Buttons: finished

        sharedFoldersEC.setClient(sharedFolders);

        // Reflowing after expand or collapse moves the sections below to fit the table's new
        // height.
        sharedFoldersEC.addExpansionListener(new ExpansionAdapter() {
            public void expansionStateChanged(ExpansionEvent e) {
                form.reflow(true);
            }
        });

        /* --------------------- Pre-Launch Automation Stuff -------------------*/
        prelaunchLabel = toolkit.createLabel(form.getBody(), PRELAUNCH_LABEL);
        prelaunchLabel.setFont(
            boldFont
        );
        prelaunchLabelFD = new FormData();
        // Attached below the expandable composite, so this section moves when the shared folder
        // section opens or closes.
        prelaunchLabelFD.top = new FormAttachment(sharedFoldersEC,VM_SPACING);
        prelaunchLabel.setLayoutData(prelaunchLabelFD);


        // Option: Reshapshot the VM
        prelaunchSnapshotReversionToggle = toolkit.createButton(
          form.getBody(),
          PRELAUNCH_SNAPSHOT_REVERT_PREDICATE_LABEL,
          SWT.CHECK
        );
        FormData prelaunchSnapshotReversionToggleFD = new FormData();
        prelaunchSnapshotReversionToggleFD.top = new FormAttachment(prelaunchLabel,VM_SPACING);
        prelaunchSnapshotReversionToggle.setLayoutData(prelaunchSnapshotReversionToggleFD);
        prelaunchSnapshotReversionToggle.addSelectionListener(wListener);
        prelaunchSnapshotReversionToggle.setToolTipText(PRELAUNCH_SNAPSHOT_REVERSION_TOOLTIP);

        // Option: Run defined script(s) inside the VM
        // 1st half: script option selection
        prelaunchAutomationToggle = toolkit.createButton(
          form.getBody(),
          PRELAUNCH_SCRIPT_PREDICATE_LABEL,
          SWT.CHECK
        );
        FormData prelaunchAutomationToggleFD = new FormData();
        prelaunchAutomationToggleFD.top = new FormAttachment(prelaunchSnapshotReversionToggle,VM_SPACING);
        prelaunchAutomationToggle.setLayoutData(prelaunchAutomationToggleFD);
        prelaunchAutomationToggle.addSelectionListener(wListener);
        // 2nd half: script text entry field
        prelaunchScript = toolkit.createText(form.getBody(), EMPTY_STRING, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER );
        FormData prelaunchScriptFD = new FormData();
        // Same top as the script checkbox and placed right of it, so checkbox and text box share a
        // row and the box takes the rest of the width.
        prelaunchScriptFD.top = new FormAttachment(prelaunchSnapshotReversionToggle,VM_SPACING);
        prelaunchScriptFD.left = new FormAttachment(prelaunchAutomationToggle,VM_SPACING);
        prelaunchScriptFD.right = new FormAttachment(100);
        prelaunchScript.setLayoutData(prelaunchScriptFD);
        prelaunchScript.setFont(parent.getFont());
        prelaunchScript.addModifyListener(wListener);
        prelaunchScript.setToolTipText(PRELAUNCH_SCRIPT_TOOLTIP);

        /* --------------------- Post-Termination Automation Stuff ----------- */
        Label postTermLabel = toolkit.createLabel(form.getBody(), POST_TERM_LABEL);
        postTermLabel.setFont(
          boldFont
        );
        teardownHeaderFD = new FormData();
        // The after-termination header hangs below the pre-launch script box.
        teardownHeaderFD.top = new FormAttachment(prelaunchScript,VM_SPACING);
        postTermLabel.setLayoutData(teardownHeaderFD);

        // Option: Run defined script(s) inside the VM after termination
        postTermAutomationToggle = toolkit.createButton(
          form.getBody(),
          POST_TERM_SCRIPT_PREDICATE_LABEL,
          SWT.CHECK );
        teardownScriptToggleFD = new FormData();
        teardownScriptToggleFD.top = new FormAttachment(postTermLabel,VM_SPACING);
        postTermAutomationToggle.setLayoutData(teardownScriptToggleFD);
        postTermAutomationToggle.addSelectionListener(wListener);
        // 2nd half: script text entry field
        postTermScript = toolkit.createText(form.getBody(), EMPTY_STRING, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER );
        teardownScriptFD = new FormData();
        teardownScriptFD.top = new FormAttachment(postTermLabel,VM_SPACING);
        teardownScriptFD.left = new FormAttachment(postTermAutomationToggle,VM_SPACING);
        teardownScriptFD.right = new FormAttachment(100);
        postTermScript.setLayoutData(teardownScriptFD);
        postTermScript.setFont(parent.getFont());
        postTermScript.addModifyListener(wListener);
        postTermScript.setToolTipText(POST_TERM_SCRIPT_TOOLTIP);

        // Option: Set VM state after termination
        // 1st half:
        postTermVMstateChangeToggle = toolkit.createButton(
          form.getBody(),
          POST_TERM_STATE_CHANGE_PREDICATE_LABEL,
          SWT.CHECK );
        termStateToggleFD = new FormData();
        termStateToggleFD.top = new FormAttachment(postTermScript,VM_SPACING);
        postTermVMstateChangeToggle.setLayoutData(termStateToggleFD);
        // Unlike the other checkboxes this one uses its own listener: it refreshes the dialog and
        // enables the end-state combo only while the box is checked.
        SelectionAdapter postTermToggleSelection = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
              boolean selection = postTermVMstateChangeToggle.getSelection(); 

              VMwareExecTab.this.updateLaunchConfigurationDialog();
              vmEndStateSelector.setEnabled(selection);
            }
        };
        postTermVMstateChangeToggle.addSelectionListener(postTermToggleSelection);
        postTermVMstateChangeToggle.setToolTipText(POST_TERM_STATE_CHANGE_TOOLTIP);

        // 2nd half: options
        vmEndStateSelector = new Combo(form.getBody(), SWT.BORDER | SWT.READ_ONLY );
        toolkit.adapt(vmEndStateSelector);
        vmEndStateSelector.setItems(vmTerminateOptions);
        // Starts on the first option; initializeFrom later selects the stored one.
        vmEndStateSelector.setText(vmTerminateOptions[0]);
        termSelectorFD = new FormData();
        termSelectorFD.left = new FormAttachment(postTermVMstateChangeToggle);
        termSelectorFD.top = new FormAttachment(postTermVMstateChangeToggle,0, SWT.CENTER);
        vmEndStateSelector.setLayoutData(termSelectorFD);
        // Clearing the text selection on focus loss and at start leaves no highlighted text in the
        // read-only combo.
        FocusAdapter vmEndStateSelectorFocusListener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                vmEndStateSelector.setSelection(new Point(0,0));
            }
        };
        vmEndStateSelector.addFocusListener(vmEndStateSelectorFocusListener);
        vmEndStateSelector.setSelection( new Point(0,0) );
        vmEndStateSelector.addModifyListener(wListener);


        /* Hook in some 'copy settings' button for assisted configuration */
        copySettings = toolkit.createButton(form.getBody(), COPY_SETTINGS_BTN, SWT.PUSH);
        copySettingsFD = new FormData();
        copySettingsFD.left = new FormAttachment(0);
        copySettingsFD.right = new FormAttachment(100);
        copySettingsFD.bottom= new FormAttachment(100);
        copySettings.setLayoutData(copySettingsFD);
        SelectionAdapter copySettingsListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                System.out.println("Copy Setting btn pushed");
            }
        };
        copySettings.addSelectionListener(copySettingsListener);
        copySettings.setVisible(false);

        // set the shared folders label
        int itemCount = shareTable.getTable().getItemCount(); 
        // The table has no input yet here, so the count is 0 and the title reads "0 Shared
        // Folders" until updateShares or activated refreshes it.
        sharedFoldersEC.setText( 
            MessageFormat.format( SHARED_FOLDERS_LABEL, itemCount )  
        );
    } 

    public void deactivated(ILaunchConfigurationWorkingCopy workingCopy) {
    }

    public void dispose() {
        super.dispose();
        // Null when the tab was disposed without its control being created.
        if (boldFont != null) {
            boldFont.dispose();
        }
    }
 

    @Override
    public String getName() {
        return TABNAME;
    }

    /**
     * Asks for a name and host path; both must be non-empty before trimming, otherwise nothing is
     * added. The trimmed values build the new share, and the launch dialog is refreshed only when
     * addShare accepted it. After a confirmed dialog the title count is refreshed in every case;
     * on cancel nothing happens.
     */
    protected void handleShareAddButtonSelected() {
        MultipleInputDialog dialog = new MultipleInputDialog(
          getShell(), 
          NEW_SHARE_TITLE
        );
        dialog.addTextField( NAME_LABEL, null, false);
        dialog.addBrowseField( LOCATION_LABEL, null, false);
    
        int result = dialog.open();
        if (result != Window.OK) {
            return;
        }

        String path = dialog.getStringValue(LOCATION_LABEL);
        String name = dialog.getStringValue(NAME_LABEL);

        if( !(path == null || name == null || path.length() == 0 || name.length() == 0) )
        {
            if(addShare( new SharedFolder(name.trim(),path.trim()) )) {
                updateLaunchConfigurationDialog();
            }
        }

        updateSharedFoldersLabel();
    }

    /**
     * Edits the first selected row. With the name unchanged, only the host path is replaced in
     * place and the row redrawn. With a new name, a share is added through addShare and the old
     * row is removed only when that add succeeds; so renaming "a" to "b" while "b" exists, with
     * the user agreeing, removes both old rows and leaves one "b" with the edited path. Declining
     * leaves the table unchanged.
     */
    private void handleShareEditButtonSelected() {
        IStructuredSelection selection = (IStructuredSelection) shareTable.getSelection();
        SharedFolder entry = (SharedFolder)selection.getFirstElement();
        if (entry == null) {
            return;
        }

        IPath   p = entry.getLocation();
        String currentName = entry.getShareName();

        MultipleInputDialog dialog = new MultipleInputDialog(
          getShell(),
          EDIT_SHARE_TITLE);
        dialog.addTextField( NAME_LABEL    , currentName, false);
        dialog.addBrowseField( LOCATION_LABEL, p.toOSString() , false);

        int result = dialog.open();
        if (result != Window.OK) {
            return;
        }

        // The location text is turned back into a path; the edited name is used as entered.
        p = new Path( dialog.getStringValue(LOCATION_LABEL) );
        String name = dialog.getStringValue( NAME_LABEL);

        if( !currentName.equals(name) )
        {
            if(addShare( new SharedFolder(name,p) ) )
            {
                shareTable.remove(entry);
                updateLaunchConfigurationDialog();
            }
        }
        else
        {
            entry.setLocation(p);
            shareTable.update(entry, null);
            updateLaunchConfigurationDialog();
        }
    }

    private void handleShareRemoveButtonSelected() {
        IStructuredSelection selection= (IStructuredSelection) shareTable.getSelection();

        // Drawing is suspended while rows are removed one by one, then the count label and dialog
        // are refreshed once.
        shareTable.getControl().setRedraw(false);
        for (Iterator<SharedFolder> it = selection.iterator(); it.hasNext();) {
            SharedFolder entry = it.next();
            shareTable.remove(entry);
        }
        shareTable.getControl().setRedraw(true);
        updateSharedFoldersLabel();
        updateLaunchConfigurationDialog();
    }

    /**
     * Edit needs exactly one selected row and Remove at least one; three selected rows, for
     * example, enable only Remove.
     */
    protected void handleTableSelectionChanged(SelectionChangedEvent event) {
        IStructuredSelection selection= (IStructuredSelection) event.getSelection();
        int selectionCount = selection.size();

        shareEditButton.setEnabled(selectionCount == 1);
        shareRemoveButton.setEnabled(selectionCount > 0);
    }



    /**
     * Copies each stored attribute into its widget. Every read has its own try, so a failed read
     * is logged and leaves that widget at the assigned default, or at its previous value where
     * none is assigned, while the rest still load. The share table is rebuilt last from the
     * configuration's map.
     */
    @Override
    public void initializeFrom(ILaunchConfiguration conf) {
        super.initializeFrom(conf);

        boolean useDefault = true;
        try {
            useDefault = conf.getAttribute(ATTR_USE_DEFAULT, true);
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }

        // Both radios are set explicitly, since a programmatic setSelection on one SWT radio does
        // not clear the other; the path combo is enabled only for the alternate path.
        defaultButton.setSelection(useDefault);
        runtimeLocationEntryBase.setEnabled(!useDefault);
    
        specificButton.setSelection(!useDefault);

        String jrePath = EMPTY_STRING;
        try {
            jrePath = conf.getAttribute(ATTR_JRE_LOCATION, EMPTY_STRING);
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }

        try {
            String lastVMPath = conf.getAttribute(ATTR_VM_LOCATION, EMPTY_STRING);

            // The combo gets the stored JVM path together with the configuration's
            // ATTR_VM_LOCATION value; if that read fails the stored path is simply put in as text.
            runtimeLocationEntry.update(jrePath, lastVMPath);
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
            runtimeLocationEntryBase.setText(jrePath);
        }

        boolean toggle;

        // Handle prelaunch settings
        try {
            prelaunchSnapshotReversionToggle.setSelection(conf.getAttribute(ATTR_REVERT, false));
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }


        toggle = false;
        try {
            toggle = conf.getAttribute(ATTR_ENABLE_PRELAUNCH_SCRIPT, toggle);
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }
        prelaunchAutomationToggle.setSelection(toggle);

        try {
            prelaunchScript.setText(conf.getAttribute(ATTR_PRELAUNCH_SCRIPT, EMPTY_STRING));
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }

        // Handle post-termination settings
        try {
            postTermAutomationToggle.setSelection(conf.getAttribute(ATTR_ENABLE_POST_TERM_SCRIPT, false));
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }

        try {
            postTermScript.setText(conf.getAttribute(ATTR_POST_TERM_SCRIPT, EMPTY_STRING));
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }


        toggle = false;
        try {
            toggle = conf.getAttribute(ATTR_HAS_TERM_OPT, toggle);
            // Enabling the combo from the checkbox keeps the two in step, as the checkbox's own
            // listener does for user clicks.
            postTermVMstateChangeToggle.setSelection(toggle);
            vmEndStateSelector.setEnabled(postTermVMstateChangeToggle.getSelection());
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }


        int vmEndState = TERM_OPTION_DO_NOTHING;
        try {
            vmEndState = conf.getAttribute(ATTR_TERM_OPT, vmEndState);
        } catch (CoreException ce) {
            VMwarePlugin.log(ce);
        }
        // A stored value of TERM_OPTION_DO_NOTHING (3) has no matching item in vmTerminateOptions,
        // which holds only three entries, so the combo shows its first option, as when created,
        // and not the one of the configuration shown before.
        vmEndStateSelector.select(vmEndState < vmTerminateOptions.length ? vmEndState : 0);

        // Setting the configuration as table input rebuilds the rows through
        // SharedFoldersContentProvider and refreshes the title.
        updateShares(conf);
    }

    /**
     * Writes each widget back under its attribute. The end-state value is the combo's selection
     * index, which lines up with the TERM_OPTION_ constants, and the JVM path text is saved
     * whichever radio is on.
     */
    @Override
    public void performApply(ILaunchConfigurationWorkingCopy conf) {
        super.performApply(conf);
        conf.setAttribute(ATTR_USE_DEFAULT, defaultButton.getSelection());
        conf.setAttribute(ATTR_JRE_LOCATION, runtimeLocationEntryBase.getText());

        // Set pre-launch attributes
        conf.setAttribute(ATTR_REVERT, prelaunchSnapshotReversionToggle.getSelection());
        conf.setAttribute(ATTR_ENABLE_PRELAUNCH_SCRIPT, prelaunchAutomationToggle.getSelection());
        conf.setAttribute(ATTR_PRELAUNCH_SCRIPT, prelaunchScript.getText());

        // Set post-termination attributes
        conf.setAttribute(ATTR_ENABLE_POST_TERM_SCRIPT, postTermAutomationToggle.getSelection());
        conf.setAttribute(ATTR_POST_TERM_SCRIPT, postTermScript.getText());
        conf.setAttribute(ATTR_HAS_TERM_OPT, postTermVMstateChangeToggle.getSelection());
        conf.setAttribute(ATTR_TERM_OPT, vmEndStateSelector.getSelectionIndex());

 
        // Shares come from the table rows, not the previous configuration, so unapplied adds,
        // edits and removals all reach it here.
        TableItem[] items = shareTable.getTable().getItems();

        Map<String,String> shares = new HashMap<String,String>(items.length);
        for (TableItem item : items) {
            SharedFolder entry = (SharedFolder)item.getData();

            // Names are unique among rows because addShare keeps them so, so no entry overwrites
            // another.
            shares.put(entry.getShareName(), entry.getLocation().toOSString());
        }
    
        // With no shares the attribute is removed by setting null instead of storing an empty map.
        // Otherwise the table input is reset to this working copy, rebuilding and resorting the
        // rows from what was just stored.
        if (shares.size() == 0) {
            conf.setAttribute(ATTR_SHARED_FOLDERS, (Map<String,String>)null);
        } else {
            conf.setAttribute(ATTR_SHARED_FOLDERS, shares);
            updateShares(conf);
        }
    }

    /**
     * Leaves both scripts and the end-state change off, with three blank lines as script text,
     * suspend preselected as the end state and auto-select for the JVM; the shared folder
     * attribute is left unset, which reads back as no shares.
     */
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy conf) {
        super.setDefaults(conf);

        conf.setAttribute(ATTR_REVERT, false);

        conf.setAttribute(ATTR_ENABLE_PRELAUNCH_SCRIPT, false);
        conf.setAttribute(ATTR_PRELAUNCH_SCRIPT, "\n\n\n");

        conf.setAttribute(ATTR_ENABLE_POST_TERM_SCRIPT, false);
        conf.setAttribute(ATTR_POST_TERM_SCRIPT, "\n\n\n");
        conf.setAttribute(ATTR_HAS_TERM_OPT, false);
        conf.setAttribute(ATTR_TERM_OPT, TERM_OPTION_SUSPEND);

        conf.setAttribute(ATTR_USE_DEFAULT, true);
    }

    /**
     * Runs the superclass check first, then clears old messages. The only added rule is that the
     * alternate JVM path must not be exactly empty while its radio is on; it reads the widgets,
     * not config, and a path of only spaces passes.
     */
    @Override
    public boolean isValid(ILaunchConfiguration config) {
        if (!super.isValid(config)) {
            return false;
        }

        setErrorMessage(null);
        setMessage(null);

        if (specificButton.getSelection() ) {
            if (runtimeLocationEntryBase.getText().equals(EMPTY_STRING)) {
                setErrorMessage(SPECIFIC_JRE_UNSET_MSG);
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the table and section widgets, so it must come after createControl.
     */
    protected void updateShares(ILaunchConfiguration conf) {
        shareTable.setInput(conf);
        updateSharedFoldersLabel();
    }

    /** 
     * Updates the expandable composite label to show the number of shared folders defined
     */
    private void updateSharedFoldersLabel() {
        // For 1 the title reads "1 Shared Folder", for 0 or 2 the plural; MessageFormat formats
        // the number with the locale's grouping, so 1234 shows as "1,234" in English locales.
        int itemCount = shareTable.getTable().getItemCount();

        String title = MessageFormat.format(
            itemCount == 1 ? SHARED_FOLDER_LABEL : SHARED_FOLDERS_LABEL,
            itemCount
          );

        sharedFoldersEC.setText(title);
    }


    /**
     * Stores the path combo's remembered entries in the plugin preferences under JVM_LOCATIONS, in
     * the string form createControl hands back to CachingCombo on the next build. prefs is
     * assigned in createControl, so this must not run before it.
     */
    void persistCachedPluginData(ILaunchConfigurationWorkingCopy conf) {
        assert prefs != null;
      
        String lastLocations = runtimeLocationEntry.toString();

        prefs.setValue(JVM_LOCATIONS, lastLocations);
    }
}
