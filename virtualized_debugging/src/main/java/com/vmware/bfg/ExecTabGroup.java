package com.vmware.bfg;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;

/**
 * Launch configuration group for the VMwarePlugin plugin.
 */
public class ExecTabGroup
      extends AbstractLaunchConfigurationTabGroup {

   /**
    * Configuration page for choosing the VM and username/password.
    */
   VMwareExecTab vmwareTab;
   
   /**
    * Create the tabs
    * @param dialog the launch dialog to display the tabs in
    * @param mode the mode in which to launch, RUN or DEBUG
    */
   public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
      // Kept in a field so that performApply can reach the VMware tab after the tabs are built.
      vmwareTab = new VMwareExecTab();
      setTabs(new ILaunchConfigurationTab[] {
         vmwareTab,
         new JavaMainTab(),
         new JavaArgumentsTab(),
         new JavaClasspathTab(),
         new SourceLookupTab(),
         new CommonTab()
      });
   }

   /**
    * Performs additional functionality required by the delegate's
    * configuration tab.
    * 
    * @param config launch configuration
    */
   @Override
   public void performApply(ILaunchConfigurationWorkingCopy config) {
      // Perform any normal tab functionality required by the delegate
      // configuration tab, then saves any cached data.
      super.performApply(config);
      // Runs after super.performApply, so the tabs' own attributes are written before the tab's
      // cached data is saved.
      vmwareTab.persistCachedPluginData(config);
   }
}
