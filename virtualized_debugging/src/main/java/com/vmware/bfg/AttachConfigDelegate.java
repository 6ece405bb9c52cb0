package com.vmware.bfg;

import com.vmware.bfg.ProcessData.ProcAttrib;
import com.vmware.bfg.widgets.ContentProvider;
import com.vmware.bfg.widgets.DataLabelProvider;
import com.vmware.bfg.widgets.DataList;
import com.vmware.bfg.widgets.EasyTable;
import com.vmware.vix.Vix;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Attaches the debugger to a JDWP-enabled Java process already running inside a VMware guest,
 * chosen by main class and listening port.
 */
public class AttachConfigDelegate extends VMwareConfigDelegate {

	private JavaProcessData targetProc;

	/**
	 * Carries the error out of the UI-thread selection dialog so the launch thread can rethrow it.
	 */
	private CoreException ce;

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {

		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		// Six units of work are reserved, one for each step up to the port choice; only the port
		// step here calls worked().
		monitor.beginTask(MessageFormat.format("Attaching to {0}", configuration.getName()), 6); //$NON-NLS-1$

		if (monitor.isCanceled()) {
			return;
		}

		try {
			initializeVix(monitor);
			// Each step is followed by a cancellation check so a cancelled launch stops before the
			// next, possibly slow, VM operation.
			checkCancelled(monitor);

			loadVM(configuration, monitor, configuration.getAttribute(VMwareConfigTab.ATTR_VM_LOCATION, ""));
			checkCancelled(monitor);

			startupVM(configuration, monitor);
			checkCancelled(monitor);

			waitForGuestToolsStartup(configuration, monitor);
			checkCancelled(monitor);

			guestLogin(configuration, monitor);
			checkCancelled(monitor);

			int portNum = getPortNumFromUser(monitor, configuration);
			checkCancelled(monitor);

			connectToRunningJVM(configuration, launch, monitor, portNum);
			checkCancelled(monitor);

			monitor.done();
		} catch (CoreException e) {
			// Do not bother saving CoreExceptions upon user cancellation
			if (!e.getStatus().equals(Status.CANCEL_STATUS)) {
				// On any failure, including cancellation, the launch is removed from the manager
				// so no empty launch stays listed.
				VMwarePlugin.log(e);
			}
			// Remove the Launch from the Manager
			getLaunchManager().removeLaunch(launch);
			// Passed on so that the user is shown the error; a cancellation shows nothing.
			throw e;
		}
	}

	private int getPortNumFromUser(IProgressMonitor monitor, ILaunchConfiguration configuration) throws CoreException {

		// The guest address is read before listing processes so each candidate's port can be
		// matched against ports already attached.
		InetAddress guestAddress = getGuestAddress();

		// List the process running in the guest
		jobHandle = Vix.VixVM_ListProcessesInGuest(vmHandle, 0, null);
		// The job is polled every 200 milliseconds until it is done or the monitor is
		// cancelled.
		waitDoneOrCancelled(monitor, jobHandle, 200, "Unable to retrieve process listing");

		int numProps = Vix.VixJob_GetNumProperties(jobHandle, Vix.VIX_PROPERTY_JOB_RESULT_ITEM_NAME);
		final List<JavaProcessData> procs = new ArrayList<JavaProcessData>(numProps);
		String mainClassName = getMainTypeName(configuration);

		for (int i = 0; i < numProps; ++i) {
			String name = Vix.VixJob_GetNthPropertyString(jobHandle, i, Vix.VIX_PROPERTY_JOB_RESULT_ITEM_NAME);
			// Only pay attention to Java processes
			if (name.contains("java")) { //$NON-NLS-1$
				long pid =
						Vix.VixJob_GetNthPropertyInt64(jobHandle, i, Vix.VIX_PROPERTY_JOB_RESULT_PROCESS_ID);
				String arguments =
						Vix.VixJob_GetNthPropertyString(jobHandle, i, Vix.VIX_PROPERTY_JOB_RESULT_PROCESS_COMMAND);
				/*
				 * Filter out by main class and appropriate debugger arguments:
				 *  - option 1 JDWP CLI switches were passed
				 *  - option 2 JDWP Native Library was loaded
				 */
				if (arguments.contains(mainClassName)
						&& (arguments.contains("-Xrunjdwp") || arguments.contains("-agentlib:jdwp"))) { //$NON-NLS-1$ //$NON-NLS-2$
					// The listing gives no age, so 0 is passed; the port is taken from the arguments.
					JavaProcessData pd = new JavaProcessData(mainClassName, name, pid, 0, arguments);
					// Skip ports the debugger is already attached to
					if (!attachedPorts.contains(new InetSocketAddress(guestAddress, pd.getPortNumber()))) {
						procs.add(pd);
					}
				}
			}
		}

		// An empty list means either no matching debuggable process or every match is already
		// attached.
		if (procs.size() < 1) {
			throw new CoreException(new Status(IStatus.ERROR, VMwarePlugin.getUniqueIdentifier(), 0,
					"Cannot attach to this Java application. "
							+ "Either it is not running in the selected virtual machine or the debugger is "
							+ "already attached to it.", null));
		} else if (procs.size() == 1) {
			return procs.get(0).getPortNumber();
		}

		// More than one JVM is running! Ask the user to pick which port he wants
		final Shell parentShell = VMwarePlugin.getShell();
		if (parentShell == null) {
			abort("No Shell available in Launch", null, 0);
		}

		// Reset before the dialog so a selection left over from a previous launch cannot be
		// mistaken for this one.
		targetProc = null;
		final Display display = parentShell.getDisplay();
		monitor.subTask("Waiting for user to make a selection from the list of available Java processes.");
		// syncExec blocks this launch thread until the dialog on the UI thread closes, so the
		// fields read below are set by then.
		display.syncExec(new Runnable() {
			public void run() {
				// Copied into a set for the list model; duplicates that compare equal collapse
				// into one row.
				Set<EasyTable.IData> procSet = new HashSet<EasyTable.IData>(procs);
				DataList list = new DataList(procSet);
				ProcAttrib[] attributes = {ProcAttrib.PID, ProcAttrib.Port, ProcAttrib.Arguments };
				JavaProcessSelectionDialog dialog =
						new JavaProcessSelectionDialog(parentShell, "Select Process",
								"To which instance of " + mainClassName + " would you like to attach the debugger?");
				dialog.setContentProvider(new ContentProvider());
				dialog.setLabelProvider(new DataLabelProvider(attributes));
				dialog.setColumnHeaders(attributes);
				dialog.setInput(list);
				dialog.setInitialSelections(procs.toArray());

				if (dialog.open() == Window.OK) {
					Object[] result = dialog.getResult();
					if (result.length > 0) {
						targetProc = (JavaProcessData) result[0];
					} else {
						ce = new CoreException(new Status(IStatus.ERROR, VMwarePlugin.getUniqueIdentifier(), 0,
								"Please select a process from the list before hitting OK.", null));
					}
				} else {
					ce = new CoreException(Status.CANCEL_STATUS);
				}
			}
		});

		// The dialog sets either targetProc or ce on every path, so one of them is set here.
		if (targetProc == null) {
			// ce will always be non-null here
			throw ce;
		}

		monitor.worked(1);
		return targetProc.getPortNumber();

	}

}
