package com.vmware.bfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.eclipse.core.runtime.CoreException;
import java.util.concurrent.CompletableFuture;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 5: the attach launch finds the guest's JDWP Java process of the main class and attaches.
 */
public class AttachLaunchTest {
	private static final String ATTACH = "virtualized_debugging.attach";

	private static Process waiter;
	private static int port;

	/** Starts Waiter under JDWP on the port and waits until it listens. */
	private static Process startWaiter(int port) throws Exception {
		File bin = Fixtures.project().getProject().getFolder("bin").getLocation().toFile();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + port, "-cp", bin.getPath(),
				"Waiter").redirectErrorStream(true).start();
		// JDWP prints "Listening for transport dt_socket at address: PORT" once it listens.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	public static void startWaiter() throws Exception {
		port = freePort();
		waiter = startWaiter(port);
	}

	@AfterAll
	public static void stopWaiter() {
		waiter.destroyForcibly();
	}

	@Test
	public void attachesToTheJdwpProcessOfTheMainClass() throws Exception {
		ILaunch launch = Fixtures.launch(Fixtures.config(ATTACH, Fixtures.vmx(), "Waiter"));

		assertEquals(1, launch.getDebugTargets().length);
		IDebugTarget target = launch.getDebugTargets()[0];
		assertTrue(target instanceof IJavaDebugTarget);
		assertFalse(target.isTerminated());
		assertTrue(VMwareConfigDelegate.attachedPorts
				.contains(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));

		target.disconnect();
		assertTrue(Fixtures.waitFor(() -> !VMwareConfigDelegate.attachedPorts
				.contains(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))), "port released");
	}

	@Test
	public void noUnattachedMatchingProcessIsLoggedAndRemovesTheLaunch() throws Exception {
		String error = "Cannot attach to this Java application.";
		InetSocketAddress attached = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		try (Fixtures.Log log = new Fixtures.Log()) {
			assertFalse(Fixtures.isRegistered(Fixtures.launch(Fixtures.config(ATTACH, Fixtures.vmx(), "NoSuchMain"))));
			assertTrue(log.all().contains(error), log.all());

			log.messages.clear();
			VMwareConfigDelegate.attachedPorts.add(attached);
			assertFalse(Fixtures.isRegistered(Fixtures.launch(Fixtures.config(ATTACH, Fixtures.vmx(), "Waiter"))));
			assertTrue(log.all().contains(error), log.all());
		} finally {
			VMwareConfigDelegate.attachedPorts.remove(attached);
		}
	}

	/** Waits for the "Select Process" dialog, selects the row of the port (or none) and presses the button. */
	private static void answerSelectProcess(int rowPort, String button) throws Exception {
		Display display = Display.getDefault();
		Shell[] dialog = new Shell[1];
		assertTrue(Fixtures.waitFor(() -> {
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					for (Shell child : shell.getShells()) {
						if ("Select Process".equals(child.getText())) {
							dialog[0] = child;
						}
					}
				}
			});
			return dialog[0] != null;
		}), "Select Process dialog opens");
		Fixtures.onShell(unused -> {
			Table table = find(dialog[0], Table.class, null);
			assertEquals(2, table.getItemCount());
			table.deselectAll();
			for (int i = 0; i < table.getItemCount(); i++) {
				if (table.getItem(i).getText(1).equals(String.valueOf(rowPort))) {
					table.select(i);
				}
			}
			find(dialog[0], Button.class, button).notifyListeners(SWT.Selection, new Event());
		});
	}

	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void severalProcessesAreChosenFromTheSelectProcessDialog() throws Exception {
		int secondPort = freePort();
		Process second = startWaiter(secondPort);
		try (Fixtures.Log log = new Fixtures.Log()) {
			ILaunchConfigurationWorkingCopy wc = Fixtures.config(ATTACH, Fixtures.vmx(), "Waiter");
			CompletableFuture<ILaunch> cancelled = CompletableFuture.supplyAsync(() -> launch(wc));
			answerSelectProcess(port, "Cancel");
			assertFalse(Fixtures.isRegistered(cancelled.get()));
			assertEquals("", log.all(), "a cancel stops quietly");

			CompletableFuture<ILaunch> empty = CompletableFuture.supplyAsync(() -> launch(wc));
			answerSelectProcess(-1, "OK");
			assertFalse(Fixtures.isRegistered(empty.get()));
			assertTrue(log.all().contains("Please select a process from the list"), log.all());

			CompletableFuture<ILaunch> chosen = CompletableFuture.supplyAsync(() -> launch(wc));
			answerSelectProcess(secondPort, "OK");
			IDebugTarget target = chosen.get().getDebugTargets()[0];
			assertTrue(VMwareConfigDelegate.attachedPorts
					.contains(new InetSocketAddress(InetAddress.getLoopbackAddress(), secondPort)));
			target.disconnect();
		} finally {
			second.destroyForcibly();
		}
	}

	private static ILaunch launch(ILaunchConfigurationWorkingCopy wc) {
		try {
			return Fixtures.launch(wc);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void portIsReadFromTheJdwpOption() throws Exception {
		assertEquals(8000, new JavaProcessData("Main", "java", 1, 0,
				"/usr/bin/java -Xdebug -Xrunjdwp:transport=dt_socket,server=y,address=8000 -cp bin Main a b")
				.getPortNumber());
		JavaProcessData agent = new JavaProcessData("Main", "java", 2, 0,
				"/usr/bin/java -agentlib:jdwp=transport=dt_socket,address=8001,server=y -cp bin Main a b");
		assertEquals(8001, agent.getPortNumber());
		assertEquals("a b", agent.getArgs());
		assertEquals("-agentlib:jdwp=transport=dt_socket,address=8001,server=y -cp bin ", agent.getJvmOptions());
		assertEquals("8001", agent.getAttribText(ProcessData.ProcAttrib.Port));

		JavaProcessData hostAndPort = new JavaProcessData("Main", "java", 3, 0,
				"/usr/bin/java -agentlib:jdwp=transport=dt_socket,address=localhost:8002 Main");
		assertThrows(CoreException.class, hostAndPort::getPortNumber);
		assertEquals("invalid port", hostAndPort.getAttribText(ProcessData.ProcAttrib.Port));
	}
}
