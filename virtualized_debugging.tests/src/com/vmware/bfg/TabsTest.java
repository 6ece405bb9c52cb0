package com.vmware.bfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.bfg.widgets.CachingCombo;

import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 and 3: the VMware tabs of both launch types take, keep and check their values.
 */
public class TabsTest {

	/** Creates the tab group's tabs on the shell, as the launch configuration dialog does. */
	private static <T extends AbstractLaunchConfigurationTabGroup> T open(T group, Shell shell) {
		group.createTabs(null, "debug");
		for (ILaunchConfigurationTab tab : group.getTabs()) {
			tab.createControl(shell);
		}
		return group;
	}

	private static ExpandableComposite findExpandable(Control control) {
		if (control instanceof ExpandableComposite) {
			return (ExpandableComposite) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				ExpandableComposite found = findExpandable(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void attachTabKeepsTheVirtualMachineAndChecksIt() throws Exception {
		String vmx = Fixtures.vmx().getPath();
		ILaunchConfigurationWorkingCopy wc = Fixtures.manager()
				.getLaunchConfigurationType("virtualized_debugging.attach").newInstance(null, "attach-tab");
		Fixtures.onShell(shell -> {
			AttachTabGroup group = open(new AttachTabGroup(), shell);
			VMwareConfigTab tab = (VMwareConfigTab) group.getTabs()[0];
			group.setDefaults(wc);
			group.initializeFrom(wc);
			assertFalse(tab.isValid(wc));
			assertEquals(VMwareConfigTab.VM_LOCATION_UNSET_ERR, tab.getErrorMessage());
			tab.vmSelector.setData(vmx + ".missing");
			assertFalse(tab.isValid(wc));
			assertEquals(VMwareConfigTab.VM_UNREADABLE_ERR, tab.getErrorMessage());
			tab.vmSelector.setData(vmx);
			assertTrue(tab.isValid(wc));
			group.performApply(wc);

			VMwareConfigTab reopened = (VMwareConfigTab) open(new AttachTabGroup(), shell).getTabs()[0];
			reopened.initializeFrom(wc);
			assertEquals(vmx, reopened.vmSelector.getFileName());
			assertTrue(reopened.isValid(wc));
		});
		assertEquals(vmx, wc.getAttribute(VMwareConfigTab.ATTR_VM_LOCATION, ""));
	}

	@Test
	public void execTabKeepsEveryValueAndTheJvmHistoryPerMachine() throws Exception {
		String vmx = Fixtures.vmx().getPath();
		ILaunchConfigurationWorkingCopy wc = Fixtures.manager()
				.getLaunchConfigurationType("virtualized_debugging.exec").newInstance(null, "exec-tab");
		ILaunchConfigurationWorkingCopy applied = wc.getType().newInstance(null, "exec-tab-applied");
		String[] keys = { VMwareConfigTab.ATTR_VM_LOCATION, VMwareExecTab.ATTR_USE_DEFAULT,
				VMwareExecTab.ATTR_JRE_LOCATION, VMwareExecTab.ATTR_SHARED_FOLDERS, VMwareExecTab.ATTR_REVERT,
				VMwareExecTab.ATTR_ENABLE_PRELAUNCH_SCRIPT, VMwareExecTab.ATTR_PRELAUNCH_SCRIPT,
				VMwareExecTab.ATTR_ENABLE_POST_TERM_SCRIPT, VMwareExecTab.ATTR_POST_TERM_SCRIPT,
				VMwareExecTab.ATTR_HAS_TERM_OPT, VMwareExecTab.ATTR_TERM_OPT };
		Fixtures.onShell(shell -> {
			ExecTabGroup group = open(new ExecTabGroup(), shell);
			group.setDefaults(wc);
			wc.setAttribute(VMwareConfigTab.ATTR_VM_LOCATION, vmx);
			wc.setAttribute(VMwareExecTab.ATTR_USE_DEFAULT, false);
			wc.setAttribute(VMwareExecTab.ATTR_JRE_LOCATION, "/opt/jdk/bin/java");
			wc.setAttribute(VMwareExecTab.ATTR_SHARED_FOLDERS, Map.of("data", "/srv/data"));
			wc.setAttribute(VMwareExecTab.ATTR_REVERT, true);
			wc.setAttribute(VMwareExecTab.ATTR_ENABLE_PRELAUNCH_SCRIPT, true);
			wc.setAttribute(VMwareExecTab.ATTR_PRELAUNCH_SCRIPT, "echo before");
			wc.setAttribute(VMwareExecTab.ATTR_ENABLE_POST_TERM_SCRIPT, true);
			wc.setAttribute(VMwareExecTab.ATTR_POST_TERM_SCRIPT, "echo after");
			wc.setAttribute(VMwareExecTab.ATTR_HAS_TERM_OPT, true);
			wc.setAttribute(VMwareExecTab.ATTR_TERM_OPT, VMwareExecTab.TERM_OPTION_POWER_OFF);
			group.initializeFrom(wc);
			assertEquals("1 Shared Folder", findExpandable(shell).getText());
			group.performApply(applied);

			ExecTabGroup reopened = open(new ExecTabGroup(), shell);
			reopened.initializeFrom(applied);
			ILaunchConfigurationWorkingCopy again = wc.getType().newInstance(null, "exec-tab-again");
			reopened.performApply(again);
			for (String key : keys) {
				assertEquals(wc.getAttributes().get(key), again.getAttributes().get(key), key);
			}
		});
		// saved as netstrings: a machine's .vmx path, then its JVM paths
		List<String> stored = CachingCombo.decodeNetstrings(
				VMwarePlugin.getDefault().getPreferenceStore().getString("jvmLocations"));
		assertEquals("/opt/jdk/bin/java\n", stored.get(stored.indexOf(vmx) + 1));
	}

	@Test
	public void execTabRejectsAnEmptyJvmPathAndRemovesShares() throws Exception {
		ILaunchConfigurationWorkingCopy wc = Fixtures.config("virtualized_debugging.exec", Fixtures.vmx(), "Main");
		wc.setAttribute(VMwareExecTab.ATTR_USE_DEFAULT, false);
		wc.setAttribute(VMwareExecTab.ATTR_JRE_LOCATION, "");
		wc.setAttribute(VMwareExecTab.ATTR_SHARED_FOLDERS, Map.of("data", "/srv/data", "logs", "/srv/logs"));
		Fixtures.onShell(shell -> {
			VMwareExecTab tab = (VMwareExecTab) open(new ExecTabGroup(), shell).getTabs()[0];
			tab.initializeFrom(wc);
			assertFalse(tab.isValid(wc));
			assertEquals("Alternate &JVM Path: not specified", tab.getErrorMessage());
			assertEquals("2 Shared Folders", findExpandable(shell).getText());

			tab.shareTable.getTable().selectAll();
			tab.shareTable.setSelection(tab.shareTable.getSelection());
			tab.shareRemoveButton.notifyListeners(SWT.Selection, new Event());
			assertEquals("0 Shared Folders", findExpandable(shell).getText());
			tab.performApply(wc);
		});
		assertFalse(wc.hasAttribute(VMwareExecTab.ATTR_SHARED_FOLDERS));
	}
}
