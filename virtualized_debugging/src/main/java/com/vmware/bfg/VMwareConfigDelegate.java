package com.vmware.bfg;

import com.vmware.vix.EventListener;
import com.vmware.vix.Vix;
import com.vmware.vix.VixConstants;
import com.vmware.vix.VixHandle;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.JavaRuntime;

/** Provides skeleton functionality for specifying and launching runs or debug
 * using the VMware platform. 
 */
abstract class VMwareConfigDelegate extends AbstractJavaLaunchConfigurationDelegate implements
		ILaunchConfigurationDelegate {
	
	/** Ports which we know already have the debugger attached to them locally. 
	 * NB: this assumes only one instance of BFG is running on the desktop... we should really get some persistent storage
	 * for this kind of data.
	 */
	static protected Collection<InetSocketAddress> attachedPorts = new HashSet<InetSocketAddress>();
	
	/** Connection handle to the virtual machine host. */
	protected VixHandle hostHandle = null; 
	/** Handle to the virtual machine's VM. */
	protected VixHandle vmHandle = null;
	/** Handle for an ongoing job (if any) */
	protected VixHandle jobHandle = null;	
	
	/** Helper class used to wait for job completion */
	protected class VixListener extends EventListener
	{ 
		/**
		 * Set only by a job-completed event. Other event types leave it unchanged.
		 */
		protected boolean isDone = false;
		
		public boolean isDone() { return isDone; }

		public void eventReceived(VixHandle handle, int procState, VixHandle arg2) {
			if(procState == Vix.VIX_EVENTTYPE_JOB_COMPLETED) {
				isDone = true;
			}
		}
	}

	/** Wait for job completion or monitor cancellation, and check for errors and job completion.
	 * @see #waitDoneOrCancelled(IProgressMonitor, VixHandle, int)
	 * @param monitor Progress monitor.
	 * @param currJob Vix job to wait on.
	 * @param pollMillis Resolution for polling the job, in milliseconds.
	 * @param errorMessage Message used if the job failed.
	 * @throws CoreException if an error occurs.
	 */
	void waitDoneOrCancelled(IProgressMonitor monitor, VixHandle currJob, int pollMillis, String errorMessage) throws CoreException {
		// Cancellation returns VIX_E_CANCELLED, so it throws here just like a failed job. Progress
		// advances only on success.
		long error = waitDoneOrCancelled(monitor, currJob, pollMillis);
		if(error != VixConstants.VIX_OK)
			throw new CoreException(makeVixErrorStatus(error, errorMessage));
		monitor.worked(1);
	}
	
	/** Wait for job completion or monitor cancellation.
	 * @return Vix error code of the job, or VIX_E_CANCELLED if cancelled.
	 */
	protected long waitDoneOrCancelled(IProgressMonitor monitor, VixHandle currJob, int pollMillis) {
		long error;
		while(!monitor.isCanceled()) {
			boolean [] done = {false};
			// The completion flag comes back through the one-element array.
			Vix.VixJob_CheckCompletion(currJob, done);
			if(done[0]) break;
			try {
				Thread.sleep(pollMillis);
			} catch (InterruptedException e) {
				// assume signals are handled by dialog and/or job controller..
				error = VixConstants.VIX_E_CANCELLED;
			}
		}
		// A cancel wins even if the job finished during the same pass. No error is read from the
		// job in that case.
		if(monitor.isCanceled()) return VixConstants.VIX_E_CANCELLED;
		currJob.waitDone();
		// The job's error is read only after the wait confirms completion.
		error = Vix.VixJob_GetError(currJob);
		return error;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration,
	 *      java.lang.String, org.eclipse.debug.core.ILaunch,
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public abstract void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#getLaunch(org.eclipse.debug.core.ILaunchConfiguration,
	 *      java.lang.String)
	 */
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode)
			throws CoreException {
		// The source locator starts as null. connectToRunningJVM sets it later through
		// setDefaultSourceLocator.
		return new Launch(configuration, mode, null);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#buildForLaunch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean buildForLaunch(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {
		return super.buildForLaunch(configuration, mode, monitor);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#finalLaunchCheck(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean finalLaunchCheck(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {
		return super.finalLaunchCheck(configuration, mode, monitor);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#preLaunchCheck(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean preLaunchCheck(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {
		return super.preLaunchCheck(configuration, mode, monitor);
	}

	/**
	 * Status takes an int, so codes outside the int range are truncated.
	 */
	static Status makeErrorStatus(long code, String message) {
		return new Status(IStatus.ERROR,
				VMwarePlugin.getUniqueIdentifier(), (int)code, message, null);
	}

	/** Create an error Status from a Vix error code and descriptive message.
	 * @param code API return code.
	 * @param message descriptive message.
	 * @return Status for passing up the stack in a CoreException.
	 */ 
	static Status makeVixErrorStatus(long code, String message) {
		if(code != VixConstants.VIX_OK) {
			// For any code other than VIX_OK, non-empty Vix text is appended after a colon and a
			// final period is ensured. For example, "Power on failed" with text "T" becomes "Power
			// on failed: T.".
			String errorMessage = Vix.Vix_GetErrorText(code, null);
			if(!errorMessage.equals("")) message = message + ": " + errorMessage;
			if(!message.endsWith(".")) message += '.';
		}
		return makeErrorStatus(code, message);
	}

	/** Initialize JobHandle for communication to a Virtual Machine Host (in this case VMware Workstation).
	 * @param monitor
	 * @throws CoreException
	 */
	protected void initializeVix(IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Preparing to communicate with virtual machine...");
		jobHandle = Vix
				.VixHost_Connect(Vix.VIX_API_VERSION,
						Vix.VIX_SERVICEPROVIDER_VMWARE_WORKSTATION, null, 0,
						null, null, 0, null, null);
		// A null handle means no job was ever created, so there is nothing to wait on.
		if(jobHandle == null) {
			throw new CoreException(new Status(IStatus.ERROR, VMwarePlugin.getUniqueIdentifier(), 0,
					"Unable to initialize Foundry.",
					null));	
		}
		waitDoneOrCancelled(monitor, jobHandle, 200,
				"Unable to initialize VMware runtime for this machine");
		// The result handle is read only after the wait above has thrown on failure or cancel.
		hostHandle = jobHandle
				.getPropertyHandle(Vix.VIX_PROPERTY_JOB_RESULT_HANDLE);	
	}

	/** Open the target virtual machine.
	 * @param configuration Launch configuration
	 * @param monitor Progress monitor for status
	 * @param vmPath Name of Vix virtual machine file. 
	 * Implementation typically extracts .vmx filename from launch configuration.
	 * @throws CoreException instance describing the error if the operation did not succeed.
	 */
	protected void loadVM(ILaunchConfiguration configuration,
			IProgressMonitor monitor, String vmPath)
			throws CoreException {
		// An empty path is rejected with code 0 before any file or Vix call.
		if(vmPath.equals("")) {
			throw new CoreException(makeErrorStatus(0, "No virtual machine specified"));
		}
		// initializeVix must have run first to set hostHandle.
		assert hostHandle != null;
		monitor.subTask("Opening virtual machine...");
		
		// The host file system is checked first, so a missing file is reported with its path and
		// no Vix job starts.
		if(!new File(vmPath).exists()) {
			throw new CoreException(new Status(IStatus.ERROR, VMwarePlugin.getUniqueIdentifier(), 0,
					"No virtual machine was found at " + vmPath,
					null));
		}
		jobHandle = Vix.VixVM_Open(hostHandle, vmPath, null);
		String messageFormat = "Unable to open virtual machine \"{0}\"";
		String message = MessageFormat.format(messageFormat, vmPath);
		waitDoneOrCancelled(monitor, jobHandle, 200, message);
		vmHandle = jobHandle
				.getPropertyHandle(Vix.VIX_PROPERTY_JOB_RESULT_HANDLE);
		// A successful job can still yield a null handle, which is reported as an unknown error.
		if (vmHandle == null) {
			messageFormat = "Unable to open virtual machine \"{0}\": Unknown error";
			message = MessageFormat.format(messageFormat, vmPath);
			throw new CoreException(makeErrorStatus(0, message));
		}		
	}

	/** Wait for guest's Vmware Tools to start. If VMware Tools doesn't start within 300 seconds
	 * then this function returns an error.
	 * @param configuration
	 * @param monitor
	 * @throws CoreException
	 */
	protected void waitForGuestToolsStartup(
			ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		monitor.subTask("Waiting for the virtual machine to finish booting...");
		// Per the method contract, 300 is the tools timeout in seconds.
		jobHandle = Vix.VixVM_WaitForToolsInGuest(vmHandle, 300, null);
		waitDoneOrCancelled(monitor, jobHandle, 200, "VMware Tools did not start");
	}

	/** Wait for a user to login to the virtual machine.
	 * @param configuration
	 * @param monitor
	 * @throws CoreException
	 */
	protected void guestLogin(ILaunchConfiguration configuration,
			IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Waiting for user to login on guest console in Workstation...");
		// The subTask text says this waits for a user to log in on the guest console, so the job
		// may run until that happens.
		jobHandle = Vix.VixVM_LoginInGuest(vmHandle,
				Vix.VIX_CONSOLE_USER_NAME, null, 0, null);
		assert jobHandle.isValid();
		waitDoneOrCancelled(monitor, jobHandle, 200, "Authentication failed");
	}

	/** Connect client to running Java VM.
	 * @param configuration
	 * @param launch
	 * @param monitor
	 * @param debugPort
	 * @throws CoreException
	 */
	protected void connectToRunningJVM(ILaunchConfiguration configuration,
	ILaunch launch, IProgressMonitor monitor, int debugPort)
			throws CoreException {
		monitor.subTask("Identifying target process on guest...");
		
		String vmConnectorId = this.getVMConnectorId(configuration);
		IVMConnector connector = null;
		// A null connector id falls back to the default connector.
		if (vmConnectorId == null) {
			connector = JavaRuntime.getDefaultVMConnector();
		} else {
			connector = JavaRuntime
					.getVMConnector(vmConnectorId);
		}

		// bail if no connector specified
		if (connector == null) {
			// abort throws a CoreException, so connector is non-null after this point.
			abort("Connector not specified", null, IJavaLaunchConfigurationConstants.ERR_CONNECTOR_NOT_AVAILABLE);
		}

		// Build up a connection table for the attach connector
		Map connectMap = configuration.getAttribute(
				IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
				new HashMap());

		// Set the connection timeout; the attach connector will continually
		// poll the socket until the target application has initialized
		// and presents the expected socket in listening mode.
		int timeout = JavaRuntime.getPreferences().getInt(
				JavaRuntime.PREF_CONNECT_TIMEOUT);
		// Values in the connect map are strings.
		connectMap.put("timeout", "" + timeout); 

		InetAddress guestAddress = getGuestAddress();
		try {
			// Only an IOException stops the launch here. The boolean result is not checked.
			guestAddress.isReachable(2000); // check for reachability with 2 second timeout
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					VMwarePlugin.getUniqueIdentifier(), 0,
					"Unable to reach virtual machine: " + guestAddress.getHostName(),
					e));
		}
		connectMap.put("hostname", guestAddress.getHostName());
		connectMap.put("port", Integer.toString(debugPort));

		// A cancel here returns quietly instead of throwing, unlike checkCancelled.
		if(monitor.isCanceled()) return;
		
		monitor.worked(1);
		monitor.subTask("Creating source locator...");

		// The locator is attached before connecting, so the launch has it once a debug target
		// appears.
		setDefaultSourceLocator(launch, configuration);

		monitor.worked(1);

		try {
			// Connection is retried every second until it succeeds or the monitor is cancelled.
			// Each failed attempt's exception is discarded, and an interrupt ends the retries.
			while(!monitor.isCanceled()) {
				try {
					connector.connect(connectMap, monitor, launch);
					break;
				} catch(CoreException e) {
					Thread.sleep(1000); // retry debugger connection every second
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);
		}

		if(monitor.isCanceled())
		{
			// After a cancel, any targets added during the retries are disconnected.
			for(IDebugTarget t : launch.getDebugTargets())
				if(t.canDisconnect())
					t.disconnect();
		} else {
			// The listener is registered only for a connected launch, using the guest address, the
			// debug port and the launch.
			DisconnectListener listener = new DisconnectListener(guestAddress, debugPort, launch);
			DebugPlugin.getDefault().addDebugEventListener(listener); 
		}
	}

	/** 
	 * Attempt to resolve guest VM's IP address.
	 * @throws CoreException if the guest has no usable IP address.
	 */
	protected InetAddress getGuestAddress()
			throws CoreException {
		assert(vmHandle != null && vmHandle.isValid());
		VixHandle guestVar = Vix.VixVM_ReadVariable(vmHandle, Vix.VIX_VM_GUEST_VARIABLE, "ip", 0, null);
		// This waits without the monitor, so a cancel is not seen during this read.
		guestVar.waitDone();
		String guestAddress = Vix.VixJob_GetNthPropertyString(guestVar, 0, Vix.VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING);
		if(guestAddress.length() == 0) {
			throw new CoreException(new Status(IStatus.ERROR, VMwarePlugin.getUniqueIdentifier(), 0,
							"Unable to get IP address from guest. " +
							"Ensure that it has a properly configured TCP/IP connection to the host.",
							null));
		} else if(guestAddress.equals("0.0.0.0")) {
			throw new CoreException(new Status(IStatus.ERROR, VMwarePlugin.getUniqueIdentifier(), 0,
							"Guest has only loopback IP address. " +
							"Ensure that it has a properly configured TCP/IP connection to the host.",
							null));
		}
		
		InetAddress retAddress;
		try {
			retAddress = InetAddress.getByName(guestAddress);
		} catch (UnknownHostException e) {
			// A value that cannot be resolved is reported together with the value itself.
			throw new CoreException(new Status(IStatus.ERROR,
					VMwarePlugin.getUniqueIdentifier(), 0, "Invalid guest IP address: " + guestAddress, e));
		}

		return retAddress;
	}

	protected void checkCancelled(IProgressMonitor monitor)
			throws CoreException {
		// This throws the cancel status, while waitDoneOrCancelled returns a code instead.
		if(monitor.isCanceled())
			throw new CoreException(Status.CANCEL_STATUS);
	}

	/** Power on the target virtual machine. A machine that is already running is accepted.
	 * @param configuration
	 * @param monitor
	 * @throws CoreException
	 */
	protected void startupVM(ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Powering on virtual machine...");
		jobHandle = Vix.VixVM_PowerOn(vmHandle,
				VixConstants.VIX_VMPOWEROP_LAUNCH_GUI, null, null);
		long error = waitDoneOrCancelled(monitor, jobHandle, 200);
		// Any code other than VIX_OK and VIX_E_VM_IS_RUNNING fails the launch, including
		// VIX_E_CANCELLED from a cancel.
		if(error != VixConstants.VIX_OK && error != VixConstants.VIX_E_VM_IS_RUNNING)
			throw new CoreException(makeVixErrorStatus(error,
					"Power on failed"));
		monitor.worked(1);
	}

}
