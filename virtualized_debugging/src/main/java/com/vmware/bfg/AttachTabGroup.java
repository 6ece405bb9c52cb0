/*
 * Builds the tab set for the attach launch configuration dialog, adding the VMware virtual machine
 * tab ahead of the standard Java main, source lookup and common tabs.
 */
package com.vmware.bfg;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;

public class AttachTabGroup extends AbstractLaunchConfigurationTabGroup {

  /* (non-Javadoc)
   * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup#createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog, java.lang.String)
   */
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    // The mode argument is ignored, so every launch mode gets these same four tabs in this order.
    setTabs(new ILaunchConfigurationTab[] {
            new VMwareConfigTab(),
            new JavaMainTab(),
            new SourceLookupTab(),
            new CommonTab()
    });
  }
}
