package com.vmware.bfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Job 1: the plug-in's bundle resolves and registers both launch configuration types.
 */
public class PluginTest {

	@Test
	public void launchTypesAreRegistered() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(VMwarePlugin.class);
		assertEquals("virtualized_debugging", bundle.getSymbolicName());
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		assertEquals("com.vmware.bfg.ExecConfigDelegate",
				manager.getLaunchConfigurationType("virtualized_debugging.exec").getDelegates(new java.util.HashSet<String>(java.util.Set.of("debug")))[0].getDelegate().getClass().getName());
		assertNotNull(manager.getLaunchConfigurationType("virtualized_debugging.attach"));
		assertNotNull(VMwarePlugin.getAppIconSmall().createImage());
	}
}
