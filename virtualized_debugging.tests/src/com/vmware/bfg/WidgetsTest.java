package com.vmware.bfg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.bfg.widgets.CachingCombo;
import com.vmware.bfg.widgets.DataList;
import com.vmware.bfg.widgets.EasyTable;
import com.vmware.bfg.widgets.FileChooserButton;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/**
 * Job 7: the widgets the tabs and the process dialog are built from.
 */
public class WidgetsTest {

	@Test
	public void cachingComboKeepsHistoryPerKeyThroughItsSerializedForm() throws Exception {
		assertEquals(List.of("a:b,c", ""), CachingCombo.decodeNetstrings(
				CachingCombo.encodeNetstrings(List.of("a:b,c", ""))));
		Fixtures.onShell(shell -> {
			// saved after each machine's entry, as each Apply does
			CachingCombo first = new CachingCombo(new Combo(shell, SWT.DROP_DOWN), "");
			first.update("/opt/a/java", "one.vmx");
			first.toString();
			first.update("/opt/b/java", "two.vmx");

			Combo combo = new Combo(shell, SWT.DROP_DOWN);
			CachingCombo reloaded = new CachingCombo(combo, first.toString());
			reloaded.update("", "one.vmx");
			assertArrayEquals(new String[] { "/opt/a/java" }, combo.getItems());
			reloaded.update("/opt/c/java", "two.vmx");
			assertArrayEquals(new String[] { "/opt/c/java", "/opt/b/java" }, combo.getItems());
			reloaded.update("", "three.vmx");
			assertEquals(0, combo.getItemCount());
		});
	}

	@Test
	public void recentlyUsedListKeepsAChosenMachineOnce() throws Exception {
		String vmx = Fixtures.vmx().getPath();
		Fixtures.onShell(shell -> {
			VirtualMachineChooserButton chooser = new VirtualMachineChooserButton(shell, SWT.NONE);
			// the listener that each machine's menu item gets
			Field field = FileChooserButton.class.getDeclaredField("selectionListener");
			field.setAccessible(true);
			Listener menuSelection = (Listener) field.get(chooser);
			MenuItem item = new MenuItem(new Menu(shell, SWT.POP_UP), SWT.PUSH);
			item.setText(vmx);
			Event event = new Event();
			event.widget = item;
			menuSelection.handleEvent(event);
			menuSelection.handleEvent(event);
			assertEquals(vmx, chooser.getFileName());
			chooser.persist();

			List<FileChooserButton.FileItem> reloaded = new VirtualMachineChooserButton(shell, SWT.NONE)
					.getItemGroup("recently used");
			assertEquals(1, reloaded.stream().filter(i -> i.toString().equals(vmx)).count());
		});
	}

	@Test
	public void easyTableSortsByTheClickedColumn() throws Exception {
		Set<EasyTable.IData> rows = new HashSet<EasyTable.IData>();
		rows.add(new JavaProcessData("Main", "java", 2, 0, "java -Xrunjdwp:address=9000 Main"));
		rows.add(new JavaProcessData("Main", "java", 5, 0, "java -Xrunjdwp:address=8000 Main"));
		Fixtures.onShell(shell -> {
			EasyTable easyTable = new EasyTable(shell, SWT.NONE,
					new EasyTable.IDataAttrib[] { ProcessData.ProcAttrib.PID, ProcessData.ProcAttrib.Port },
					new DataList(rows));
			Table table = (Table) easyTable.getChildren()[0];
			assertEquals("PID", table.getColumn(0).getText());

			table.getColumn(1).notifyListeners(SWT.Selection, new Event());
			assertEquals("8000", table.getItem(0).getText(1));
			table.getColumn(0).notifyListeners(SWT.Selection, new Event());
			assertEquals("2", table.getItem(0).getText(0));
		});
	}
}
