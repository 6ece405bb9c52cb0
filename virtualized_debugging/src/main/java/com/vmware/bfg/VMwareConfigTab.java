/*
 * Provides the launch-dialog tab in which the user picks a virtual machine file and keeps that
 * path in the launch configuration. createControl builds a form holding a label and a
 * VirtualMachineChooserButton. It must run before initializeFrom, performApply or isValid, because
 * all three use the selector it creates. initializeFrom copies the stored path into the selector,
 * and selector changes call updateLaunchConfigurationDialog so the dialog re-queries the tab.
 * performApply writes the selector's file name back under ATTR_VM_LOCATION, and isValid accepts
 * only a non-empty, readable path.
 */
package com.vmware.bfg;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The VMware configuration tab appears within the Eclipse launch configuration
 * dialog.
 * 
 */
@SuppressWarnings("restriction")
public class VMwareConfigTab extends AbstractLaunchConfigurationTab {
    /**
     * Used both as the form's margin on every side and as the gap between the label and the
     * selector.
     */
    public static final int VM_SPACING = 10;

    protected static final String VM_CFG_NULL_ERR = "Launch config is null";

    protected static final String VM_LOCATION_UNSET_ERR = "Virtual machine location not specified";

    protected static final String VM_UNREADABLE_ERR = "Cannot open virtual machine at specified location";

    /**
     * The key is built from the debug core plugin's identifier followed by ".vmLocation", not from
     * this plugin's own identifier.
     */
    static final String ATTR_VM_LOCATION = DebugPlugin.getUniqueIdentifier()
            + ".vmLocation";

    static final String VM_LABEL = "Virtual Machine:";

    private static final String VMWARE = "VMware";

    protected VirtualMachineChooserButton vmSelector;

    /**
     * Adapts widget changes in the form to updateDialog events.
     */
    protected class FieldListener implements ModifyListener, SelectionListener {

        /**
         * Default selection, such as a double-click or Enter, does nothing; only ordinary
         * selection and text edits refresh the dialog.
         */
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        public void modifyText(ModifyEvent e) {
            // Asking the launch dialog to update makes it re-read this tab, so the validity and
            // error message follow the new value.
            updateLaunchConfigurationDialog();
        }

        public void widgetSelected(SelectionEvent e) {
            updateLaunchConfigurationDialog();
        }

    }

    /**
     * A single listener instance is shared by every widget it is attached to.
     */
    protected FieldListener wListener = new FieldListener();

    protected FormToolkit toolkit;

    protected ScrolledForm form;

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        // The toolkit owns the colours and widgets it creates, so dispose must release it.
        toolkit = new FormToolkit(parent.getDisplay());
        toolkit.setBackground(parent.getBackground());

        // setup a form with layout
        form = toolkit.createScrolledForm(parent);
        FormLayout formLayout = new FormLayout();
        formLayout.marginHeight = formLayout.marginWidth = VM_SPACING;
        Composite body = form.getBody();
        body.setLayout(formLayout);
        // Registers the scrolled form as this tab's top-level control, which the dialog embeds.
        setControl(form);

        // setup label for VM Label
        Label vmLabel = toolkit.createLabel(form.getBody(), VM_LABEL);
        FormData data = new FormData();
        vmLabel.setLayoutData(data);

        // setup button for VM selection
        vmSelector = new VirtualMachineChooserButton(form.getBody(), 4);
        // Adapting gives the selector the toolkit's background and look, so it matches the form.
        toolkit.adapt(vmSelector);

        FormData sData = new FormData();
        // The selector sits VM_SPACING pixels right of the label.
        sData.left = new FormAttachment(vmLabel, VM_SPACING);
        vmSelector.setLayoutData(sData);

        // vertically centre the label on the selector
        data.top = new FormAttachment(vmSelector, 0, SWT.CENTER);

        // Attaching the right edge at 100% stretches the selector to the form's right edge, less
        // the margin.
        sData.right = new FormAttachment(100);

        vmSelector.addSelectionListener(wListener);

        // Stores the dialog's shell as the fallback that VMwarePlugin.getShell uses when no
        // workbench window is active.
        VMwarePlugin.setShell(parent.getShell());
    }

    /**
     * Disposes the toolkit with its colours. The dialog also disposes tabs whose control it never
     * created, with no toolkit.
     */
    public void dispose() {
        if (toolkit != null) {
            toolkit.dispose();
        }
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration configuration) {
        // An absent attribute yields "", and then the selector is left as it is instead of being
        // set to an empty path.
        String location = "";
        try {
            location = configuration.getAttribute(ATTR_VM_LOCATION, "");
            if (!location.equals(""))
                vmSelector.setData(location);
        } catch (CoreException e) {
            // A failed read is only logged, and the selector keeps whatever it showed before.
            VMwarePlugin.log(e);
        }
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        configuration
                .setAttribute(ATTR_VM_LOCATION, vmSelector.getFileName());

        vmSelector.persist();
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setAttribute(ATTR_VM_LOCATION, "");
        // Allows launches from this configuration to be terminated.
        configuration.setAttribute(
                IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, true);
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#isValid(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public boolean isValid(ILaunchConfiguration config) {
        if (config == null) {
            setErrorMessage(VM_CFG_NULL_ERR);
            return false;
        }
        // Clears earlier messages first, so an old error does not stay after the value becomes
        // valid.
        setErrorMessage(null);
        setMessage(null);

        // test to make sure there IS a file name specified
        String name = vmSelector.getFileName();
        // Checks the selector's current value, not the config argument, so validation follows what
        // is on screen even before Apply.
        if ((name == null) || (name.equals(""))) {
            setErrorMessage(VM_LOCATION_UNSET_ERR);
            return false;
        }

        // test to make sure the specified file is readable
        if (!new File(vmSelector.getFileName()).canRead()) {
            setErrorMessage(VM_UNREADABLE_ERR);
            return false;
        }

        // -- must be okay --
        return true;
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    public String getName() {
        return VMWARE;
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getImage()
     */
    public Image getImage() {
        // Reuses the library icon from the JDT shared image registry, looked up by its key.
        return JavaUI.getSharedImages().getImage(
                "org.eclipse.jdt.ui.library_obj.gif");
    }

}
