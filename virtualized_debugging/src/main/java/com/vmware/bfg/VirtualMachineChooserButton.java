package com.vmware.bfg;

import com.vmware.bfg.widgets.FileChooserButton;
import com.vmware.vix.EventListener;
import com.vmware.vix.Vix;
import com.vmware.vix.VixConstants;
import com.vmware.vix.VixHandle;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;

/**
 * A virtual-machine-choosing widget, which is wrapped within the plug-in's
 * configuration tab. This button contains the logic for filling the file chooser's list
 * with viable virtual machines as well as the logic for displaying a file
 * dialog if the user requests it.
 * 
 * 
 */
public class VirtualMachineChooserButton extends FileChooserButton {
    public static final String ERR_FOUNDRY_INIT_FAILED = "Unable to initialize VMware runtime for this machine";

    static final String VM_CHOOSER_BTN_TEXT = "Click to select.";

    static final String CURRENTLY_RUNNING = "currently running";

    /**
     * Both spellings are listed so the filter matches where file matching is case-sensitive.
     */
    static final String[] vmExts = { "*.vmx", "*.VMX" };

    /**
     * Small event listener which collects found virtual machine locations
     * and records when VMware reports that the job is complete.
     */
    @SuppressWarnings("synthetic-access")
    private class SynchronousEventListener extends EventListener {
        List<String> vmLocations;

        boolean isDone = false;

        public boolean isDone() {
            return isDone;
        }

        public SynchronousEventListener(List<String> vmLocations) {
            this.vmLocations = vmLocations;
        }

        @Override
        public void eventReceived(VixHandle job, int eventType,
                VixHandle moreEventInfo) {
            // Checked only when assertions are enabled: no event should follow completion.
            assert !isDone;

            if (eventType == Vix.VIX_EVENTTYPE_FIND_ITEM) {

                String location = Vix.Vix_GetPropertyString(moreEventInfo,
                        Vix.VIX_PROPERTY_FOUND_ITEM_LOCATION);
                // Events that carry no location are skipped.
                if (location != null) {
                    vmLocations.add(location);
                }
            }

            if (eventType == Vix.VIX_EVENTTYPE_JOB_COMPLETED) {
                isDone = true;
            }
        }
    }

    public VirtualMachineChooserButton(Composite parent, int style) {
        super(parent, VM_CHOOSER_BTN_TEXT, VMwarePlugin.getDefault(), vmExts,
              style);

        // Running machines whose file no longer exists are logged and left out. The group is added
        // even if it ends up empty.
        List<FileItem> vmxItems = new ArrayList<FileItem>();
        for (String vm : getRunningVMs()) {
            try {
                vmxItems.add(makeFileItem(vm));
            } catch (FileNotFoundException e) {
                // running virtual machines should theoretically exist
                VMwarePlugin.getDefault().log(e.getLocalizedMessage(), e);
                continue;
            }
        }
        addItemGroup(CURRENTLY_RUNNING, vmxItems);
    }

    /**
     * Generates a synchronous call out to the System's VMware platform. This
     * blocks, but returns without error assuming that VMware responds quickly.
     * 
     * In any case, the return value of this method is an enumeration of all
     * currently running VMware instances which can be found by this user on this
     * machine.
     * 
     * @return Iterable<String> a set of strings, each a VMX locator to the
     *               currently-running virtual machines.
     */
    private Iterable<String> getRunningVMs() {
        ArrayList<String> vmLocations = new ArrayList<String>();
        VixHandle vHost = null;
        VixHandle job = null;
        SynchronousEventListener sel = new SynchronousEventListener(vmLocations);
        try {
            // If the connection fails, a CoreException is thrown, caught below, and the list
            // returns empty.
            vHost = Vix.VixHost_Connect(Vix.VIX_API_VERSION,
                    Vix.VIX_SERVICEPROVIDER_DEFAULT, null, 0, null, null,
                    0, null, null);
            // Blocks until the host connection finishes.
            long err = vHost.waitDone();
            if (err != VixConstants.VIX_OK) {
                throw new CoreException(VMwareConfigDelegate.makeVixErrorStatus(err, ERR_FOUNDRY_INIT_FAILED));
            }
            job = Vix.VixHost_FindItems(vHost
                    .getPropertyHandle(Vix.VIX_PROPERTY_JOB_RESULT_HANDLE),
                    Vix.VIX_FIND_RUNNING_VMS, null, -1, sel);
            err = job.waitDone();

            // poll until the find job reports completion
            boolean[] isDone = { false };
            if (!sel.isDone()) {
                Thread.sleep(1000);
                while (!isDone[0]) {
                    Thread.sleep(200);
                    Vix.VixJob_CheckCompletion(job, isDone);
                }
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is printed to stderr. Whatever
            // locations were collected up to that point are still returned.
            e.printStackTrace(System.err);
        }
        return vmLocations;
    }

    @Override
    protected FileItem makeFileItem(String location)
            throws FileNotFoundException {
        // Throws FileNotFoundException when the path does not exist on disk.
        return new VmxItem(location);
    }

}
