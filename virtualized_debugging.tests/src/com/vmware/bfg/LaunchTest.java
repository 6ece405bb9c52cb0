/*
 * Drives the plug-in's exec and attach launch types end to end against the VIX stub, whose guest
 * is this machine, so guest programs, shares and power state show up on the local file system and
 * in the VM chooser. Every test first gets the project "vmproj", built once by project(). It then
 * takes a fresh empty .vmx from vmx(), fills a working copy with config() and launches it in debug
 * mode, and waitFor polls for the outcomes that arrive later. failedLaunchLog pairs the message
 * that each failed launch throws with the platform log. The attach test starts JVMs that listen
 * for JDWP and answers the process dialog from the test thread while the launch blocks on another.
 */
package com.vmware.bfg;

import static com.vmware.bfg.VMwareExecTab.*;
import static org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.Stream;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.*;
import org.eclipse.debug.core.model.*;
import org.eclipse.jdt.core.*;
import org.eclipse.jdt.debug.core.*;
import org.eclipse.jdt.launching.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.Test;

/** The registered launch types, run through the VIX stand-in. */
public class LaunchTest {
	static final ILaunchManager MANAGER = DebugPlugin.getDefault().getLaunchManager();
	/**
	 * Launch configuration type ids; config() also uses them as the names of new working copies.
	 */
	static final String EXEC = "virtualized_debugging.exec", ATTACH = "virtualized_debugging.attach";
	/**
	 * The stub's AddSharedFolder links shares under /mnt/hgfs; the exec test expects the project
	 * to be shared there under this name while the launch runs.
	 */
	static final Path SHARE = Paths.get("/mnt/hgfs/.project-vmproj");

	/** The built project "vmproj": Main writes "ran" to args[0] (line 3). */
	static synchronized IProject project() throws Exception {
		// Synchronized so that concurrent callers, such as the attach launch on its own thread,
		// create and build the project only once; later calls find it and return it as it is.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("vmproj");
		if (!project.exists()) {
			// a failed launch of an earlier run leaves the share, pointing into that run's workspace
			Files.deleteIfExists(SHARE);
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			// The source folder and the output folder are both the project root, so the compiled
			// classes land beside Main.java; waiter() relies on this for its classpath.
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
		// Each call gives a new empty guest.vmx in its own temp directory: the stub's VixVM_Open
		// only checks that the file exists, its running set is keyed by this path so machines stay
		// apart, and with no .vmsd beside it there is no current snapshot.
		return Files.createFile(Files.createTempDirectory("vm").resolve("guest.vmx")).toFile();
	}

	static ILaunchConfigurationWorkingCopy config(String type, File vmx, String main) throws Exception {
		// Called for its side effect: the project must exist before a configuration names it.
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
		// Polls up to 600 times at 100 ms, about a minute, then returns one last evaluation, so a
		// condition that turns true during the final sleep still passes.
		for (int i = 0; i < 600 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		return condition.call();
	}

	/** Launches each configuration, checks that it fails with the logged error and is removed, and returns the log. */
	static String failedLaunchLog(ILaunchConfigurationWorkingCopy... configs) throws Exception {
		StringBuilder log = new StringBuilder();
		ILogListener listener = (status, plugin) -> log.append(status.getMessage()).append('\n');
		Platform.addLogListener(listener);
		for (ILaunchConfigurationWorkingCopy wc : configs) {
			// The launches before this attempt; afterwards the manager may hold none outside this
			// list, which shows that the failed launch was removed.
			List<ILaunch> before = Arrays.asList(MANAGER.getLaunches());
			String shown = assertThrows(CoreException.class, () -> launch(wc)).getMessage();
			assertTrue(before.containsAll(Arrays.asList(MANAGER.getLaunches())));
			// The message shown to the user must also be a whole logged line, hence the appended
			// newline.
			assertTrue(log.toString().contains(shown + '\n'), log.toString());
		}
		Platform.removeLogListener(listener);
		return log.toString();
	}

	/** The machines that the VM chooser lists as currently running. */
	static List<String> runningVMs() {
		List<String> running = new ArrayList<String>();
		// A new chooser on a throwaway shell on the UI thread reads the running machines afresh;
		// each item's toString is what gets compared with .vmx paths.
		UiTest.onShell(shell -> new VirtualMachineChooserButton(shell, SWT.NONE)
				.getItemGroup(VirtualMachineChooserButton.CURRENTLY_RUNNING).forEach(i -> running.add(i.toString())));
		return running;
	}

	/** Starts Waiter under JDWP on the port, once it listens. */
	static Process waiter(int port) throws Exception {
		// suspend=n lets Waiter run at once instead of waiting for a debugger; the classpath is
		// the project root because the build writes classes there.
		Process waiter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + port, "-cp",
				project().getLocation().toOSString(), "Waiter").start();
		// JDWP prints "Listening for transport dt_socket at address: PORT" once it listens
		new BufferedReader(new InputStreamReader(waiter.getInputStream())).readLine();
		return waiter;
	}

	static Stream<Control> tree(Control control) {
		// Depth-first stream of the control and every descendant, used to find the process table
		// inside the dialog.
		return Stream.concat(Stream.of(control), control instanceof Composite
				? Arrays.stream(((Composite) control).getChildren()).flatMap(LaunchTest::tree) : Stream.empty());
	}

	/** Waits for the "Select Process" dialog, selects the row of the port and presses OK. */
	static int selectProcess(int port) throws Exception {
		Display display = Display.getDefault();
		// One-element arrays carry results out of the lambdas, which may only capture effectively
		// final locals.
		Shell[] dialog = new Shell[1];
		int[] rows = new int[1];
		assertTrue(waitFor(() -> {
			// Shells may only be read on the UI thread, so each poll goes through syncExec while
			// the launch waits on the dialog from another thread.
			display.syncExec(() -> Arrays.stream(display.getShells())
					.filter(shell -> "Select Process".equals(shell.getText())).forEach(shell -> dialog[0] = shell));
			return dialog[0] != null;
		}), "Select Process dialog opens");
		display.syncExec(() -> {
			Table table = (Table) tree(dialog[0]).filter(Table.class::isInstance).findFirst().get();
			// The row count is taken before choosing, so the caller can check how many candidate
			// processes were offered.
			rows[0] = table.getItemCount();
			table.deselectAll();
			// Column 1 holds the port; selecting the matching row and firing the default button's
			// selection acts as pressing OK.
			Arrays.stream(table.getItems()).filter(item -> item.getText(1).equals(String.valueOf(port)))
					.forEach(table::setSelection);
			dialog[0].getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		return rows[0];
	}

	@Test
	public void bundleRegistersBothLaunchTypes() {
		// Resolving the icon and the exec type shows that the bundle and its extensions loaded;
		// the exec type must accept run mode as well as debug.
		assertNotNull(VMwarePlugin.getAppIconSmall());
		assertTrue(MANAGER.getLaunchConfigurationType(EXEC).supportsMode(ILaunchManager.RUN_MODE));
	}

	@Test
	public void execRunsMainInGuestUnderDebuggerThenCleansUp() throws Exception {
		File vmx = vmx(), out = new File(vmx.getParent(), "out"), cleaned = new File(vmx.getParent(), "cleaned");
		ILaunchConfigurationWorkingCopy wc = config(EXEC, vmx, "Main");
		// The post-termination script writes the cleaned marker beside the .vmx, and power-off on
		// termination lets the test see the machine leave the running list.
		Map.of(ATTR_PROGRAM_ARGUMENTS, out.getPath(), ATTR_ENABLE_POST_TERM_SCRIPT, true, ATTR_POST_TERM_SCRIPT,
				"echo >" + cleaned, ATTR_HAS_TERM_OPT, true, ATTR_TERM_OPT, TERM_OPTION_POWER_OFF)
				.forEach(wc::setAttribute);
		// The breakpoint sits on Main's write, so while the thread is suspended there, out must
		// not exist yet.
		IBreakpoint breakpoint = JDIDebugModel.createLineBreakpoint(project().getFile("Main.java"), "Main", 3,
				-1, -1, 0, true, null);
		IDebugTarget target = launch(wc).getDebugTargets()[0];
		IThread[] stopped = new IThread[1];
		assertTrue(waitFor(() -> {
			for (IThread thread : target.getThreads()) {
				// A thread that reports breakpoints is the one suspended at one; the loop keeps
				// the last such thread it finds.
				stopped[0] = thread.getBreakpoints().length > 0 ? thread : stopped[0];
			}
			return stopped[0] != null;
		}), "stops at the breakpoint");
		// Deleted before the second launch so that its Main runs straight through.
		breakpoint.delete();
		assertTrue(Files.isDirectory(SHARE), "project folder shared into the guest");
		assertFalse(out.exists());
		assertTrue(runningVMs().contains(vmx.getPath()));
		// a second launch, through the same delegate, while the first program waits; its machine keeps running
		File otherVmx = vmx(), otherOut = new File(otherVmx.getParent(), "out");
		ILaunchConfigurationWorkingCopy other = config(EXEC, otherVmx, "Main");
		other.setAttribute(ATTR_PROGRAM_ARGUMENTS, otherOut.getPath());
		launch(other);
		// Three bytes is the length of "ran", which Main writes.
		assertTrue(waitFor(() -> otherOut.length() == 3), "second program ran");

		stopped[0].resume();
		assertTrue(waitFor(() -> out.length() == 3), "program ran");
		assertTrue(waitFor(cleaned::exists), "cleanup script ran");
		// NOFOLLOW_LINKS tests the share link itself, so a dangling link would still count as
		// present.
		assertTrue(waitFor(() -> !Files.exists(SHARE, LinkOption.NOFOLLOW_LINKS)), "project share removed");
		assertTrue(waitFor(() -> !runningVMs().contains(vmx.getPath())), "powered off");
		// The second configuration set no power-off option, so its machine stays on.
		assertTrue(runningVMs().contains(otherVmx.getPath()));
		// Reads the plug-in's private activeCallbacks set by reflection; it must drain to empty
		// once both launches' teardown work has finished.
		java.lang.reflect.Field callbacks = VMwarePlugin.class.getDeclaredField("activeCallbacks");
		callbacks.setAccessible(true);
		assertTrue(waitFor(() -> ((Set<?>) callbacks.get(VMwarePlugin.getDefault())).isEmpty()), "both teardowns ended");
	}

	@Test
	public void failedExecStepsAreLoggedAndRemoveTheLaunch() throws Exception {
		File vmx = vmx();
		// Two configurations on the same existing machine, each broken one way; the third, built
		// inline, names a .vmx that does not exist, which the stub's VixVM_Open rejects with file
		// not found.
		ILaunchConfigurationWorkingCopy noJvm = config(EXEC, vmx, "Main"), noSnapshot = config(EXEC, vmx, "Main");
		noJvm.setAttribute(ATTR_USE_DEFAULT, false);
		noJvm.setAttribute(ATTR_JRE_LOCATION, "/no/such/java");
		// Revert needs a current snapshot, which the stub looks up in a .vmsd file that vmx()
		// never creates.
		noSnapshot.setAttribute(ATTR_REVERT, true);
		String log = failedLaunchLog(config(EXEC, new File(vmx + ".missing"), "Main"), noJvm, noSnapshot);
		assertTrue(log.contains("No virtual machine was found at "), log);
		assertTrue(log.contains("editor: /no/such/java"), log);
		assertTrue(log.contains("Unable to revert to snapshot: no current snapshot exists"), log);
	}

	@Test
	public void attachFindsTheJdwpProcessOfTheMainClassByItsPort() throws Exception {
		InetSocketAddress[] addresses = new InetSocketAddress[2];
		// Binding port 0 picks two free ports, which are released when the sockets close so the
		// Waiter JVMs can listen on them.
		try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
			// Loopback matches the address that the stub returns for the guest variable ip, so
			// these addresses can be compared with attachedPorts.
			addresses[0] = new InetSocketAddress(InetAddress.getLoopbackAddress(), first.getLocalPort());
			addresses[1] = new InetSocketAddress(InetAddress.getLoopbackAddress(), second.getLocalPort());
		}
		Process first = waiter(addresses[0].getPort()), second = waiter(addresses[1].getPort());
		// powered on by the first launch, already running for the others
		File vmx = vmx();
		try {
			// two of them: the user chooses the second one's row
			FutureTask<ILaunch> chosen = new FutureTask<ILaunch>(() -> launch(config(ATTACH, vmx, "Waiter")));
			new Thread(chosen).start();
			// Both Waiters run the main class, so two rows are offered and the second port's row
			// is chosen.
			assertEquals(2, selectProcess(addresses[1].getPort()));
			IDebugTarget chosenTarget = chosen.get().getDebugTargets()[0];
			assertTrue(VMwareConfigDelegate.attachedPorts.contains(addresses[1]));
			assertFalse(VMwareConfigDelegate.attachedPorts.contains(addresses[0]));
			// the one left is attached to at once
			IDebugTarget target = launch(config(ATTACH, vmx, "Waiter")).getDebugTargets()[0];
			assertTrue(target instanceof IJavaDebugTarget && !target.isTerminated());
			assertTrue(VMwareConfigDelegate.attachedPorts.contains(addresses[0]));
			// attached ports are skipped, like a main class that does not run
			String log = failedLaunchLog(config(ATTACH, vmx, "Waiter"), config(ATTACH, vmx, "NoSuchMain"));
			// The number of pieces minus one counts the message's occurrences, since each is
			// followed at least by its newline.
			assertEquals(2, log.split("Cannot attach to this Java application.").length - 1, log);
			target.disconnect();
			chosenTarget.disconnect();
			// Disconnecting must take the port out of attachedPorts again.
			assertTrue(waitFor(() -> !VMwareConfigDelegate.attachedPorts.contains(addresses[0])), "port released");
		} finally {
			first.destroyForcibly();
			second.destroyForcibly();
		}

		// The port is read from the address in a -Xrunjdwp option, here 8000.
		assertEquals(8000, new JavaProcessData("Main", "java", 1, 0,
				"/usr/bin/java -Xrunjdwp:transport=dt_socket,address=8000,server=y -cp bin Main a").getPortNumber());
		// An address with a host part, localhost:8002, yields no port here and getPortNumber
		// throws.
		assertThrows(CoreException.class, new JavaProcessData("Main", "java", 2, 0,
				"java -agentlib:jdwp=address=localhost:8002 Main")::getPortNumber);
	}
}
