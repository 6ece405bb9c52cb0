package com.vmware.bfg;

import static com.vmware.bfg.VMwareExecTab.*;
import static org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.*;
import org.eclipse.debug.core.model.*;
import org.eclipse.jdt.core.*;
import org.eclipse.jdt.debug.core.*;
import org.eclipse.jdt.launching.*;
import org.junit.jupiter.api.Test;

/** Jobs 1, 4, 5 and 6: the registered launch types, run through the VIX stand-in. */
public class LaunchTest {
	static final ILaunchManager MANAGER = DebugPlugin.getDefault().getLaunchManager();
	static final String EXEC = "virtualized_debugging.exec", ATTACH = "virtualized_debugging.attach";

	/** The built project "vmproj": Main writes "ran" to args[0] (line 3). */
	static synchronized IProject project() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("vmproj");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
					JavaCore.newSourceEntry(project.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() },
					project.getFullPath(), null);
			Files.writeString(project.getLocation().append("Main.java").toFile().toPath(), "public class Main {\n"
					+ " public static void main(String[] a) throws Exception {\n"
					+ "  new java.io.FileOutputStream(a[0]).write(\"ran\".getBytes());\n }\n}\n"
					+ "class Waiter { public static void main(String[] a) throws Exception { Thread.sleep(99999); } }");
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		}
		return project;
	}

	static File vmx() throws IOException {
		return Files.createFile(Files.createTempDirectory("vm").resolve("guest.vmx")).toFile();
	}

	static ILaunchConfigurationWorkingCopy config(String type, File vmx, String main) throws Exception {
		project();
		ILaunchConfigurationWorkingCopy wc = MANAGER.getLaunchConfigurationType(type).newInstance(null, type);
		Map.of(ATTR_VM_LOCATION, vmx.getPath(), ATTR_PROJECT_NAME, "vmproj", ATTR_MAIN_TYPE_NAME, main,
				ATTR_ALLOW_TERMINATE, true).forEach(wc::setAttribute);
		return wc;
	}

	static ILaunch launch(ILaunchConfigurationWorkingCopy wc) throws CoreException {
		return wc.launch(ILaunchManager.DEBUG_MODE, null);
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		return condition.call();
	}

	/** Launches each configuration, checks it was removed, and returns what was logged. */
	static String failedLaunchLog(ILaunchConfigurationWorkingCopy... configs) throws Exception {
		StringBuilder log = new StringBuilder();
		ILogListener listener = (status, plugin) -> log.append(status.getMessage()).append('\n');
		Platform.addLogListener(listener);
		for (ILaunchConfigurationWorkingCopy wc : configs) {
			assertFalse(Arrays.asList(MANAGER.getLaunches()).contains(launch(wc)));
		}
		Platform.removeLogListener(listener);
		return log.toString();
	}

	@Test
	public void bundleRegistersBothLaunchTypes() {
		assertNotNull(VMwarePlugin.getAppIconSmall());
		assertTrue(MANAGER.getLaunchConfigurationType(EXEC).supportsMode(ILaunchManager.RUN_MODE));
	}

	@Test
	public void execRunsMainInGuestUnderDebuggerThenCleansUp() throws Exception {
		File vmx = vmx(), out = new File(vmx.getParent(), "out"), cleaned = new File(vmx.getParent(), "cleaned");
		Path share = Paths.get("/mnt/hgfs/.project-vmproj");
		ILaunchConfigurationWorkingCopy wc = config(EXEC, vmx, "Main");
		Map.of(ATTR_PROGRAM_ARGUMENTS, out.getPath(), ATTR_ENABLE_POST_TERM_SCRIPT, true, ATTR_POST_TERM_SCRIPT,
				"echo >" + cleaned).forEach(wc::setAttribute);
		IBreakpoint breakpoint = JDIDebugModel.createLineBreakpoint(project().getFile("Main.java"), "Main", 3,
				-1, -1, 0, true, null);
		IDebugTarget target = launch(wc).getDebugTargets()[0];
		IThread[] stopped = new IThread[1];
		assertTrue(waitFor(() -> {
			for (IThread thread : target.getThreads()) {
				stopped[0] = thread.getBreakpoints().length > 0 ? thread : stopped[0];
			}
			return stopped[0] != null;
		}), "stops at the breakpoint");
		breakpoint.delete();
		assertTrue(Files.isDirectory(share), "project folder shared into the guest");
		assertFalse(out.exists());

		stopped[0].resume();
		assertTrue(waitFor(() -> out.length() == 3), "program ran");
		assertTrue(waitFor(cleaned::exists), "cleanup script ran");
		assertTrue(waitFor(() -> !Files.exists(share, LinkOption.NOFOLLOW_LINKS)), "project share removed");
	}

	@Test
	public void failedExecStepsAreLoggedAndRemoveTheLaunch() throws Exception {
		File vmx = vmx();
		ILaunchConfigurationWorkingCopy noJvm = config(EXEC, vmx, "Main"), noSnapshot = config(EXEC, vmx, "Main");
		noJvm.setAttribute(ATTR_USE_DEFAULT, false);
		noJvm.setAttribute(ATTR_JRE_LOCATION, "/no/such/java");
		noSnapshot.setAttribute(ATTR_REVERT, true);
		String log = failedLaunchLog(config(EXEC, new File(vmx + ".missing"), "Main"), noJvm, noSnapshot);
		assertTrue(log.contains("No virtual machine was found at "), log);
		assertTrue(log.contains("editor: /no/such/java"), log);
		assertTrue(log.contains("Unable to revert to snapshot: no current snapshot exists"), log);
	}

	@Test
	public void attachFindsTheJdwpProcessOfTheMainClassByItsPort() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		Process waiter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + port, "-cp",
				project().getLocation().toOSString(), "Waiter").start();
		// JDWP prints "Listening for transport dt_socket at address: PORT" once it listens
		new BufferedReader(new InputStreamReader(waiter.getInputStream())).readLine();
		IDebugTarget target = launch(config(ATTACH, vmx(), "Waiter")).getDebugTargets()[0];
		assertTrue(target instanceof IJavaDebugTarget && !target.isTerminated());
		assertTrue(VMwareConfigDelegate.attachedPorts.contains(address));
		// an attached port is skipped, like a main class that does not run
		String log = failedLaunchLog(config(ATTACH, vmx(), "Waiter"), config(ATTACH, vmx(), "NoSuchMain"));
		assertEquals(2, log.split("Cannot attach to this Java application.").length - 1, log);
		target.disconnect();
		assertTrue(waitFor(() -> !VMwareConfigDelegate.attachedPorts.contains(address)), "port released");
		waiter.destroyForcibly();

		assertEquals(8000, new JavaProcessData("Main", "java", 1, 0,
				"/usr/bin/java -Xrunjdwp:transport=dt_socket,address=8000,server=y -cp bin Main a").getPortNumber());
		assertThrows(CoreException.class, new JavaProcessData("Main", "java", 2, 0,
				"java -agentlib:jdwp=address=localhost:8002 Main")::getPortNumber);
	}
}
