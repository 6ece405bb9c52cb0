package com.vmware.bfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Set;

import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Job 1: the plug-in's bundle resolves and registers both launch configuration types.
 */
public class PluginTest {

	@Test
	public void bundleRegistersBothLaunchTypes() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(VMwarePlugin.class);
		assertEquals("virtualized_debugging", bundle.getSymbolicName());
		assertNotNull(VMwarePlugin.getAppIconSmall());

		ILaunchConfigurationType exec = Fixtures.manager().getLaunchConfigurationType("virtualized_debugging.exec");
		assertEquals(ExecConfigDelegate.class,
				exec.getDelegates(Set.of(ILaunchManager.RUN_MODE))[0].getDelegate().getClass());
		ILaunchConfigurationType attach = Fixtures.manager()
				.getLaunchConfigurationType("virtualized_debugging.attach");
		assertEquals(AttachConfigDelegate.class,
				attach.getDelegates(Set.of(ILaunchManager.DEBUG_MODE))[0].getDelegate().getClass());
	}
}
