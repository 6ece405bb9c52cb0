package com.vmware.bfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/**
 * Job 4: the exec launch runs the main class in the guest under the debugger and cleans up after
 * it ends.
 */
public class ExecLaunchTest {
	private static final String EXEC = "virtualized_debugging.exec";

	private static final File PROJECT_SHARE = new File("/mnt/hgfs/.project-" + Fixtures.PROJECT);

	private ILaunchConfigurationWorkingCopy config(File vmx, File out) throws Exception {
		Fixtures.project();
		ILaunchConfigurationWorkingCopy wc = Fixtures.config(EXEC, vmx, "Main");
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, out.getPath());
		return wc;
	}

	/** The machines that the VMware tab's chooser lists as currently running. */
	private static List<String> runningVMs() {
		List<String> found = new ArrayList<String>();
		try {
			Fixtures.onShell(shell -> new VirtualMachineChooserButton(shell, SWT.NONE)
					.getItemGroup(VirtualMachineChooserButton.CURRENTLY_RUNNING).forEach(i -> found.add(i.toString())));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return found;
	}

	private static IThread threadAtBreakpoint(IDebugTarget target) {
		try {
			for (IThread thread : target.getThreads()) {
				if (thread.isSuspended() && thread.getBreakpoints().length > 0) {
					return thread;
				}
			}
		} catch (DebugException e) {
			// not connected yet
		}
		return null;
	}

	@Test
	public void runsMainClassInGuestStopsAtBreakpointAndRemovesProjectShare() throws Exception {
		File vmx = Fixtures.vmx();
		File out = new File(vmx.getParentFile(), "out.txt");
		IBreakpoint breakpoint = JDIDebugModel.createLineBreakpoint(
				Fixtures.project().getProject().getFile("src/Main.java"), "Main", 3, -1, -1, 0, true, null);
		try {
			ILaunch launch = Fixtures.launch(config(vmx, out));

			assertEquals(1, launch.getDebugTargets().length);
			IDebugTarget target = launch.getDebugTargets()[0];
			assertTrue(target instanceof IJavaDebugTarget);
			assertTrue(Fixtures.waitFor(() -> threadAtBreakpoint(target) != null), "stops at the breakpoint");
			assertTrue(PROJECT_SHARE.isDirectory(), "project folder shared into the guest");
			assertFalse(out.exists());

			threadAtBreakpoint(target).resume();
			assertTrue(Fixtures.waitFor(() -> out.length() == 3));
			assertEquals("ran", Files.readString(out.toPath()));
			assertTrue(Fixtures.waitFor(() -> !Files.exists(PROJECT_SHARE.toPath(), LinkOption.NOFOLLOW_LINKS)),
					"project share removed after the program ended");
			assertTrue(runningVMs().contains(vmx.getAbsolutePath()), "keeps running by default");
		} finally {
			breakpoint.delete();
		}
	}

	@Test
	public void runsCleanupScriptThenPowersOff() throws Exception {
		File vmx = Fixtures.vmx();
		File out = new File(vmx.getParentFile(), "out.txt");
		File cleaned = new File(vmx.getParentFile(), "cleaned.txt");
		ILaunchConfigurationWorkingCopy wc = config(vmx, out);
		wc.setAttribute(VMwareExecTab.ATTR_ENABLE_POST_TERM_SCRIPT, true);
		wc.setAttribute(VMwareExecTab.ATTR_POST_TERM_SCRIPT, "echo done > " + cleaned.getPath());
		wc.setAttribute(VMwareExecTab.ATTR_HAS_TERM_OPT, true);
		wc.setAttribute(VMwareExecTab.ATTR_TERM_OPT, VMwareExecTab.TERM_OPTION_POWER_OFF);

		Fixtures.launch(wc);

		assertTrue(Fixtures.waitFor(cleaned::exists), "cleanup script ran");
		assertTrue(out.exists(), "program ran before the cleanup");
		assertTrue(Fixtures.waitFor(() -> !runningVMs().contains(vmx.getAbsolutePath())), "powered off");
	}

	@Test
	public void failedStepsAreLoggedAndRemoveTheLaunch() throws Exception {
		File vmx = Fixtures.vmx();
		File out = new File(vmx.getParentFile(), "out.txt");
		try (Fixtures.Log log = new Fixtures.Log()) {
			ILaunchConfigurationWorkingCopy missing = config(new File(vmx.getParentFile(), "missing.vmx"), out);
			assertFalse(Fixtures.isRegistered(Fixtures.launch(missing)));
			assertTrue(log.all().contains("No virtual machine was found at "), log.all());

			ILaunchConfigurationWorkingCopy noJvm = config(vmx, out);
			noJvm.setAttribute(VMwareExecTab.ATTR_USE_DEFAULT, false);
			noJvm.setAttribute(VMwareExecTab.ATTR_JRE_LOCATION, "/no/such/java");
			assertFalse(Fixtures.isRegistered(Fixtures.launch(noJvm)));
			assertTrue(log.all().contains("editor: /no/such/java"), log.all());

			ILaunchConfigurationWorkingCopy noSnapshot = config(vmx, out);
			noSnapshot.setAttribute(VMwareExecTab.ATTR_REVERT, true);
			assertFalse(Fixtures.isRegistered(Fixtures.launch(noSnapshot)));
			assertTrue(log.all().contains("Unable to revert to snapshot: no current snapshot exists"), log.all());
		}
		assertFalse(out.exists());
	}
}
