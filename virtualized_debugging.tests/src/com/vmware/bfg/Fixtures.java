package com.vmware.bfg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shared set-up: a built Java project in the workspace, a virtual machine file for the VIX
 * stand-in, launch configurations of the registered types and the plug-in's log.
 */
class Fixtures {
	static final String PROJECT = "vmproj";

	static final String MAIN = "public class Main {\n"
			+ "  public static void main(String[] args) throws Exception {\n"
			+ "    java.io.FileWriter w = new java.io.FileWriter(args[0]);\n" // line 3
			+ "    w.write(\"ran\");\n"
			+ "    w.close();\n"
			+ "  }\n"
			+ "}\n";

	static final String WAITER = "public class Waiter {\n"
			+ "  public static void main(String[] args) throws Exception {\n"
			+ "    Thread.sleep(120000);\n"
			+ "  }\n"
			+ "}\n";

	static ILaunchManager manager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	/** The project "vmproj" with Main and Waiter, built once. */
	static synchronized IJavaProject project() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			IFolder src = project.getFolder("src");
			src.create(true, true, null);
			JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
					JavaCore.newSourceEntry(src.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() },
					project.getFolder("bin").getFullPath(), null);
			src.getFile("Main.java").create(new ByteArrayInputStream(MAIN.getBytes(StandardCharsets.UTF_8)), true, null);
			src.getFile("Waiter.java").create(new ByteArrayInputStream(WAITER.getBytes(StandardCharsets.UTF_8)), true,
					null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
		}
		return JavaCore.create(project);
	}

	/** An existing, empty .vmx file in a new folder. */
	static File vmx() throws IOException {
		File vmx = new File(Files.createTempDirectory("vm").toFile(), "guest.vmx");
		vmx.createNewFile();
		return vmx;
	}

	static ILaunchConfigurationWorkingCopy config(String type, File vmx, String mainType) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = manager().getLaunchConfigurationType(type).newInstance(null,
				manager().generateLaunchConfigurationName(type));
		wc.setAttribute(VMwareConfigTab.ATTR_VM_LOCATION, vmx.getPath());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, PROJECT);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainType);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, true);
		return wc;
	}

	/** Launches the saved configuration in debug mode, as the Debug button does. */
	static ILaunch launch(ILaunchConfigurationWorkingCopy wc) throws CoreException {
		return wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
	}

	static boolean isRegistered(ILaunch launch) {
		return Arrays.asList(manager().getLaunches()).contains(launch);
	}

	/** Waits up to 60 seconds for the condition. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	interface UiTest {
		void run(Shell shell) throws Exception;
	}

	/**
	 * Runs the test on the UI thread with a new shell, and fails the calling test with whatever it
	 * throws (the workbench would only log it).
	 */
	static void onShell(UiTest test) throws Exception {
		Throwable[] thrown = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell(Display.getDefault());
			try {
				test.run(shell);
			} catch (Throwable t) {
				thrown[0] = t;
			} finally {
				shell.dispose();
			}
		});
		if (thrown[0] instanceof Exception) {
			throw (Exception) thrown[0];
		} else if (thrown[0] != null) {
			throw (Error) thrown[0];
		}
	}

	/** Collects the messages written to the platform log while it is open. */
	static class Log implements ILogListener, AutoCloseable {
		final List<String> messages = new ArrayList<String>();

		Log() {
			Platform.addLogListener(this);
		}

		@Override
		public synchronized void logging(org.eclipse.core.runtime.IStatus status, String plugin) {
			messages.add(status.getMessage());
		}

		synchronized String all() {
			return String.join("\n", messages);
		}

		@Override
		public void close() {
			Platform.removeLogListener(this);
		}
	}
}
