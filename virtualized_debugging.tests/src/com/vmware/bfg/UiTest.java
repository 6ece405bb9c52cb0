package com.vmware.bfg;

import static com.vmware.bfg.VMwareExecTab.*;
import static org.junit.jupiter.api.Assertions.*;

import com.vmware.bfg.widgets.*;

import java.util.*;
import java.util.List;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.forms.widgets.*;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3 and 7: the VMware tabs and their widgets, on the UI thread. */
public class UiTest {
	interface ShellTest {
		void run(Shell shell) throws Exception;
	}

	/** Runs on the UI thread with a new shell, and fails the caller with what it throws. */
	static void onShell(ShellTest test) {
		Throwable[] thrown = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			try {
				test.run(shell);
			} catch (Throwable t) {
				thrown[0] = t;
			}
			shell.dispose();
		});
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	static String sharesTitle(ILaunchConfigurationTab tab) {
		return Arrays.stream(((ScrolledForm) tab.getControl()).getBody().getChildren())
				.filter(ExpandableComposite.class::isInstance).map(c -> ((ExpandableComposite) c).getText())
				.findFirst().get();
	}

	/** Creates the group's tabs, as the launch configuration dialog does. */
	static ILaunchConfigurationTab[] open(AbstractLaunchConfigurationTabGroup group, Shell shell) {
		group.createTabs(null, "debug");
		Arrays.stream(group.getTabs()).forEach(tab -> tab.createControl(shell));
		return group.getTabs();
	}

	@Test
	public void attachTabKeepsAndChecksTheMachine() throws Exception {
		String vmx = LaunchTest.vmx().getPath();
		ILaunchConfigurationWorkingCopy wc = LaunchTest.config(LaunchTest.ATTACH, LaunchTest.vmx(), "Main");
		onShell(shell -> {
			VMwareConfigTab tab = (VMwareConfigTab) open(new AttachTabGroup(), shell)[0];
			tab.vmSelector.setData("");
			assertFalse(tab.isValid(wc));
			assertEquals(VM_LOCATION_UNSET_ERR, tab.getErrorMessage());
			tab.vmSelector.setData(vmx + ".missing");
			assertFalse(tab.isValid(wc));
			assertEquals(VM_UNREADABLE_ERR, tab.getErrorMessage());
			tab.vmSelector.setData(vmx);
			tab.performApply(wc);
			tab.vmSelector.setData("");
			tab.initializeFrom(wc);
			assertEquals(vmx, tab.vmSelector.getFileName());
			assertTrue(tab.isValid(wc));
		});
	}

	@Test
	public void execTabKeepsEveryValueAndTheJvmHistoryAndChecksThePath() throws Exception {
		String vmx = LaunchTest.vmx().getPath();
		ILaunchConfigurationWorkingCopy wc = LaunchTest.config(LaunchTest.EXEC, new java.io.File(vmx), "Main");
		ILaunchConfigurationWorkingCopy applied = wc.copy("applied");
		Map.of(ATTR_USE_DEFAULT, false, ATTR_JRE_LOCATION, "/opt/jdk/bin/java", ATTR_SHARED_FOLDERS,
				Map.of("data", "/srv/data"), ATTR_REVERT, true, ATTR_ENABLE_PRELAUNCH_SCRIPT, true, ATTR_PRELAUNCH_SCRIPT,
				"echo before", ATTR_ENABLE_POST_TERM_SCRIPT, true, ATTR_POST_TERM_SCRIPT, "echo after", ATTR_HAS_TERM_OPT,
				true, ATTR_TERM_OPT, TERM_OPTION_POWER_OFF).forEach(wc::setAttribute);
		onShell(shell -> {
			ExecTabGroup group = new ExecTabGroup();
			ILaunchConfigurationTab[] tabs = open(group, shell);
			group.initializeFrom(wc);
			assertEquals("1 Shared Folder", sharesTitle(tabs[0]));
			group.performApply(applied);
			Map<String, Object> got = applied.getAttributes();
			wc.getAttributes().forEach((key, value) -> assertEquals(value, got.get(key), key));

			VMwareExecTab tab = (VMwareExecTab) tabs[0];
			applied.setAttribute(ATTR_JRE_LOCATION, "");
			tab.initializeFrom(applied);
			assertFalse(tab.isValid(applied));
			assertEquals("Alternate &JVM Path: not specified", tab.getErrorMessage());
			tab.shareTable.getTable().selectAll();
			tab.shareRemoveButton.notifyListeners(SWT.Selection, new Event());
			assertEquals("0 Shared Folders", sharesTitle(tab));
			tab.performApply(applied);
		});
		assertFalse(applied.hasAttribute(ATTR_SHARED_FOLDERS));
		List<String> stored = CachingCombo.decodeNetstrings(
				VMwarePlugin.getDefault().getPreferenceStore().getString("jvmLocations"));
		assertEquals("/opt/jdk/bin/java\n", stored.get(stored.indexOf(vmx) + 1));
	}
}
