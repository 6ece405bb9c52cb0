/*
 * Checks the VMware launch tabs and widgets directly, without the launch configuration dialog:
 * open() creates a tab group's tabs on a shell, and onShell() runs each check on the UI thread and
 * hands failures back to the test thread. Working copies and machine files come from LaunchTest's
 * helpers. The tests cover how the attach tab checks and keeps its machine path and recent list,
 * the round trip of every exec tab attribute and its JVM history, and EasyTable's column sorting.
 */
package com.vmware.bfg;

import static com.vmware.bfg.VMwareExecTab.*;
import static org.junit.jupiter.api.Assertions.*;

import com.vmware.bfg.widgets.*;

import java.util.*;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.forms.widgets.*;
import org.junit.jupiter.api.Test;

/** The VMware tabs and their widgets, on the UI thread. */
public class UiTest {
	interface ShellTest {
		void run(Shell shell) throws Exception;
	}

	/** Runs on the UI thread with a new shell, and fails the caller with what it throws. */
	static void onShell(ShellTest test) {
		Throwable[] thrown = new Throwable[1];
		// syncExec blocks the caller until the body has run; every throwable is caught inside, so
		// the shell is disposed either way and the failure is rethrown on the test thread, where
		// JUnit sees it.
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
		// The tab's control is a ScrolledForm; the first expandable section in its body is taken
		// as the shares section, whose title carries the count, such as "1 Shared Folder".
		return Arrays.stream(((ScrolledForm) tab.getControl()).getBody().getChildren())
				.filter(ExpandableComposite.class::isInstance).map(c -> ((ExpandableComposite) c).getText())
				.findFirst().get();
	}

	/** Creates the group's tabs, as the launch configuration dialog does. */
	static ILaunchConfigurationTab[] open(AbstractLaunchConfigurationTabGroup group, Shell shell) {
		// No dialog is passed, and the mode is debug, the mode that LaunchTest launches in.
		group.createTabs(null, "debug");
		Arrays.stream(group.getTabs()).forEach(tab -> tab.createControl(shell));
		return group.getTabs();
	}

	@Test
	public void attachTabKeepsAndChecksTheMachine() throws Exception {
		String vmx = LaunchTest.vmx().getPath(), other = LaunchTest.vmx().getPath();
		ILaunchConfigurationWorkingCopy wc = LaunchTest.config(LaunchTest.ATTACH, LaunchTest.vmx(), "Main");
		onShell(shell -> {
			VMwareConfigTab tab = (VMwareConfigTab) open(new AttachTabGroup(), shell)[0];
			// An empty path gives the unset error; a path with no file behind it gives the
			// unreadable error.
			tab.vmSelector.setData("");
			assertFalse(tab.isValid(wc));
			assertEquals(VM_LOCATION_UNSET_ERR, tab.getErrorMessage());
			tab.vmSelector.setData(vmx + ".missing");
			assertFalse(tab.isValid(wc));
			assertEquals(VM_UNREADABLE_ERR, tab.getErrorMessage());
			// chosen from the menu, through the listener that each of its items gets
			java.lang.reflect.Field field = FileChooserButton.class.getDeclaredField("selectionListener");
			field.setAccessible(true);
			Event chosen = new Event();
			chosen.widget = new MenuItem(new Menu(shell, SWT.POP_UP), SWT.PUSH);
			for (String path : new String[] { vmx, other, vmx }) {
				((MenuItem) chosen.widget).setText(path);
				((Listener) field.get(tab.vmSelector)).handleEvent(chosen);
			}
			tab.performApply(wc);
			// Clearing the selector first shows that initializeFrom restores the applied path,
			// which is vmx as the last choice.
			tab.vmSelector.setData("");
			tab.initializeFrom(wc);
			assertEquals(vmx, tab.vmSelector.getFileName());
			assertTrue(tab.isValid(wc));
			// read back by a new chooser, the recently used list holds each path once, the newest last (menu: first)
			List<String> recent = new VirtualMachineChooserButton(shell, SWT.NONE).getItemGroup("recently used")
					.stream().map(Object::toString).collect(Collectors.toList());
			// Choosing vmx again moves it behind other, so other is second to last and vmx last.
			assertEquals(List.of(recent.size() - 2, recent.size() - 1),
					List.of(recent.indexOf(other), recent.indexOf(vmx)));
		});
	}

	@Test
	public void execTabKeepsEveryValueAndTheJvmHistoryAndChecksThePath() throws Exception {
		String vmx = LaunchTest.vmx().getPath();
		ILaunchConfigurationWorkingCopy wc = LaunchTest.config(LaunchTest.EXEC, new java.io.File(vmx), "Main");
		// Copied before the values below are set, so applied starts with the defaults and can get
		// the new values only through performApply.
		ILaunchConfigurationWorkingCopy applied = wc.copy("applied");
		Map.of(ATTR_USE_DEFAULT, false, ATTR_JRE_LOCATION, "/opt/jdk/bin/java", ATTR_SHARED_FOLDERS,
				Map.of("data", "/srv/data"), ATTR_REVERT, true, ATTR_ENABLE_PRELAUNCH_SCRIPT, true, ATTR_PRELAUNCH_SCRIPT,
				"echo before", ATTR_ENABLE_POST_TERM_SCRIPT, true, ATTR_POST_TERM_SCRIPT, "echo after", ATTR_HAS_TERM_OPT,
				true, ATTR_TERM_OPT, TERM_OPTION_POWER_OFF).forEach(wc::setAttribute);
		onShell(shell -> {
			ExecTabGroup group = new ExecTabGroup();
			ILaunchConfigurationTab[] tabs = open(group, shell);
			// the JVM history saved before any configuration is shown
			((VMwareExecTab) tabs[0]).persistCachedPluginData(wc);
			group.initializeFrom(wc);
			assertEquals("1 Shared Folder", sharesTitle(tabs[0]));
			group.performApply(applied);
			Map<String, Object> got = applied.getAttributes();
			// Every attribute set on wc must come back unchanged through the tabs.
			wc.getAttributes().forEach((key, value) -> assertEquals(value, got.get(key), key));

			VMwareExecTab tab = (VMwareExecTab) tabs[0];
			// With the default JVM switched off, an empty alternate JVM path fails validation.
			applied.setAttribute(ATTR_JRE_LOCATION, "");
			tab.initializeFrom(applied);
			assertFalse(tab.isValid(applied));
			assertEquals("Alternate &JVM Path: not specified", tab.getErrorMessage());
			// Removing every row must drop the attribute on apply, as checked after onShell
			// returns.
			tab.shareTable.getTable().selectAll();
			tab.shareRemoveButton.notifyListeners(SWT.Selection, new Event());
			assertEquals("0 Shared Folders", sharesTitle(tab));
			tab.performApply(applied);
		});
		assertFalse(applied.hasAttribute(ATTR_SHARED_FOLDERS));
		// The JVM history is stored in the preference as netstrings; the entry right after the
		// machine's path holds the JVM path with a trailing newline.
		List<String> stored = CachingCombo.decodeNetstrings(
				VMwarePlugin.getDefault().getPreferenceStore().getString("jvmLocations"));
		assertEquals("/opt/jdk/bin/java\n", stored.get(stored.indexOf(vmx) + 1));
	}

	@Test
	public void easyTableSortsByTheClickedColumn() {
		// A HashSet gives no fixed order, so any order seen comes from the table's sorting.
		Set<EasyTable.IData> rows = new HashSet<EasyTable.IData>();
		// process name, PID and port: each column gives another order
		for (String[] row : new String[][] { { "jb", "1", "9000" }, { "ja", "3", "8000" }, { "jc", "2", "7000" } }) {
			rows.add(new JavaProcessData("Main", row[0], Long.parseLong(row[1]), 0,
					row[0] + " -Xrunjdwp:address=" + row[2] + " Main"));
		}
		onShell(shell -> {
			Table table = (Table) new EasyTable(shell, SWT.NONE, new EasyTable.IDataAttrib[] {
					ProcessData.ProcAttrib.PID, ProcessData.ProcAttrib.Port }, new DataList(rows)).getChildren()[0];
			Supplier<String> pids = () -> Arrays.stream(table.getItems()).map(item -> item.getText(0))
					.collect(Collectors.joining(" "));
			// Before any click, rows are ordered by name: ja, jb, jc give PIDs 3 1 2.
			assertEquals("3 1 2", pids.get(), "by name before any click");
			// Column 1 sorts by port: 7000, 8000, 9000 give PIDs 2 3 1; column 0 then sorts by
			// PID.
			table.getColumn(1).notifyListeners(SWT.Selection, new Event());
			assertEquals("2 3 1", pids.get());
			table.getColumn(0).notifyListeners(SWT.Selection, new Event());
			assertEquals("1 2 3", pids.get());
		});
	}
}
