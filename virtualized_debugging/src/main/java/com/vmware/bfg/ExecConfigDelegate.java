package com.vmware.bfg;

import com.vmware.vix.EventListener;
import com.vmware.vix.Vix;
import com.vmware.vix.VixConstants;
import com.vmware.vix.VixHandle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Launches the project's main class inside a VMware guest under JDWP and attaches the debugger to
 * it. setupVMEnvironment fills osFamily, cmdShell, sharedFolderMap and sharedProjectFolderName,
 * and runJVMOnGuest reads them, so the two must run in that order.
 */
public class ExecConfigDelegate extends VMwareConfigDelegate
      implements ILaunchConfigurationDelegate {
   /**
    * Logged when the current VM does not have any snapshots.
    */
   private static final String ERR_CANT_ACCESS_SNAPSHOT =
      "Unable to revert to snapshot: no current snapshot exists";

   /**
    * Format string logged when attempting to add a shared folder fails
    */
   private static final String ERR_ADDING_SHARED_FOLDER =
      "Error while trying to share folder {0}";
   
   /**
    * OS family string signifying a Windows family guest OS.
    */
   private final static String WINDOWS = "Windows";

   /**
    * OS family string signifying a GNU(Linux) family guest OS.
    */
   private final static String GNU = "Linux";

   /**
    * After the VM is finished exec'ing its code, it will transition through
    * these stages. These stages are tightly linked to the
    * TermListener.eventReceived method.
    */
   static enum TermStage {START, RUN_SCRIPT, REMOVE_SHARES, CHANGE_POWER_STATE,
         END};

   /**
    * JVMs to look for on Linux systems.
    */
   private final static String[] LinuxJVMs = new String[] {
      "/usr/bin/java",
      "/usr/lib/java/jre/bin/java",
      "/opt/ibm/java2-i386-50/jre/bin/java",
      "/usr/lib/j2sdk1.5-sun/bin/java",
      "/usr/lib/j2se/1.5/jre/bin/java",
      "/usr/lib/j2se/1.4/jre/bin/java",
      "/usr/lib/j2sdk1.5-ibm/jre/bin/java",
      "/usr/lib/j2sdk1.4-ibm/jre/bin/java",
      "/usr/lib/j2sdk1.5-sun/jre/bin/java",
      "/usr/lib/j2sdk1.4-sun/jre/bin/java"
   };

   /**
    * JVMs to look for on Windows systems.
    */
   private final static String[] WindowsJVMs = new String[] {
      "C:\\Windows\\System32\\java.exe",
      "C:\\WinNT\\System32\\java.exe"
   };

   /**
    * Common locations for the xterm executable.
    */
   private final static String[] XTermLocations = new String[] {
      "/usr/bin/xterm",
      "/usr/X11R6/bin/xterm"
   };
   
   /**
    * Maps VMX file paths to a map of SharedFolders to semaphores.
    * A shared folder mapping with 0 permits means that it cannot be
    * shared at the moment. A shared folder mapping with 1 permit means
    * that it can be shared. And a shared folder mapping with >= 2 permits
    * means that multiple debug sessions will be accessing the shared folder
    * and that it must not be removed until 2 debug sessions have run tryAcquire.
    */
   private final static ConcurrentMap<String,
         ConcurrentMap<SharedFolder, Counter>> activeShares =
      new ConcurrentHashMap<String, ConcurrentMap<SharedFolder, Counter>>();
   
   /**
    * First portnum in the allowed range for TCP connections.
    */
   private final static int MIN_PORTNUM = 49152;

   /**
    * Last portnum in the allowed range for TCP connections.
    */
   private final static int MAX_PORTNUM = 65535;
   
   /**
    * The type of guest operating system. 
    */
   private String osFamily;
   
   /**
    * Mapping from project share names to their respective paths.
    */
   private Map<String, String> sharedFolderMap;
   
   /**
    * Banks a port number for each guest that has been accessed.
    */
   private Map<InetAddress, Integer> portBank = new HashMap<InetAddress, Integer>();
   
   /**
    * Path on guest operating system to the shell binary.
    */
   private String cmdShell;

   /**
    * Name of shared project folder on guest.
    */
   private String sharedProjectFolderName;
   
   /**
    * TermListener extends EventListener. It listens for events received
    * after the app running in the VM has been finished. Different actions
    * may be taken, depending on this TermListener's stage, and whether
    * there is a cleanup script specified by the user, and also whether
    * there are shared folders the user has turned on.
    */
   private class TermListener extends EventListener {
      private String vmxPath;
      private TermStage stage;
      private String script;
      /**
       * One of the VMwareExecTab.TERM_OPTION_* values; any other value is only logged.
       */
      private int termState;
      /**
       * Counts the RemoveSharedFolder jobs issued in RUN_SCRIPT whose completion events still
       * drive the REMOVE_SHARES stage.
       */
      private int shareNum;
      /**
       * This launch's own values, which the next launch with this delegate overwrites in the
       * delegate's fields while this listener still waits for the guest program.
       */
      private VixHandle vmHandle = ExecConfigDelegate.this.vmHandle;
      private String cmdShell = ExecConfigDelegate.this.cmdShell;
      private Map<String, String> sharedFolderMap = ExecConfigDelegate.this.sharedFolderMap;

      public TermListener(String vmxPath, String script, int termState) {
         super();
         this.vmxPath = vmxPath;
         this.script = script;
         this.termState = termState;
         stage = TermStage.START;
         // Stays registered with the plugin until the CHANGE_POWER_STATE stage calls
         // forgetCallback.
         VMwarePlugin.getDefault().rememberCallback(this);
      }
      
      @Override
      public void eventReceived(VixHandle jobHandle, int eventType,
               VixHandle moreEventInfo) {
         if (eventType == Vix.VIX_EVENTTYPE_JOB_COMPLETED) {
            // Each completion event moves the stage forward. Every job issued here passes this
            // listener, so its completion comes back into this switch.
            switch (stage) {
            case START:
               // With no cleanup script, no job is issued and control falls through to RUN_SCRIPT
               // within the same event.
               if (script != null && script.length() > 0) {
                  Vix.VixVM_RunScriptInGuest(vmHandle, cmdShell, script, 0,
                        null, this);
                  stage = TermStage.RUN_SCRIPT;
                  break;
               }
            case RUN_SCRIPT:
               shareNum = 0;
               for (Map.Entry<String,String> entry :
                  sharedFolderMap.entrySet()) {
                  SharedFolder mapEntry = new SharedFolder(entry.getKey(),
                     entry.getValue());
                  // Never null here, because setupVMEnvironment created a counter for every key of
                  // sharedFolderMap under this vmxPath.
                  Counter sem = activeShares.get(vmxPath).get(mapEntry); 
                  //Don't wait. If it turns out sem was acquired, not
                  //released, then don't revert the share. So don't use
                  //any other method for modifying the number of permits.
                  if (!sem.tryAcquire()) {
                     // A failed tryAcquire means no permit is left, so no other session holds this
                     // share. The permit count is then pushed below zero, and setupVMEnvironment
                     // reads that as "re-add". Example: 0 becomes -1, the next release gives 0,
                     // which is below 1, so the folder is added again.
                     Vix.VixVM_RemoveSharedFolder(vmHandle, entry.getKey(), 0,
                        this);
                     sem.reducePermits(1);
                     shareNum++;
                  }
               }
               // Falls through so that shareNum is checked in this same event.
               stage = TermStage.REMOVE_SHARES;
               
            case REMOVE_SHARES:
               // With N removals issued, this event takes shareNum to N-1. The next N-1 removal
               // completions take it to 0, and the Nth continues on to the power change. With N =
               // 0 it continues at once.
               if (shareNum > 0) {
                  shareNum--;
                  break;
               }
               // Set when no power job runs, so that no completion comes back into this switch.
               boolean noJob = false;
               switch (termState) {
               case VMwareExecTab.TERM_OPTION_REVERT_TO_SNAPSHOT:
                  VixHandle snapshotHandle = new VixHandle();
                  // If there is no current snapshot, only a log entry is written and no revert job
                  // is started.
                  long err = Vix.VixVM_GetCurrentSnapshot
                     (vmHandle, snapshotHandle);
                  if (err != VixConstants.VIX_OK) {
                     VMwarePlugin.getDefault().log(ERR_CANT_ACCESS_SNAPSHOT);
                     noJob = true;
                        break;
                  }
                  Vix.VixVM_RevertToSnapshot(vmHandle, snapshotHandle, 0,
                     null, this);
                  break;
                  
               case VMwareExecTab.TERM_OPTION_POWER_OFF:
                  Vix.VixVM_PowerOff(vmHandle, 0, this);
                  break;
                  
               case VMwareExecTab.TERM_OPTION_SUSPEND:
                  Vix.VixVM_Suspend(vmHandle, 0, this);
                  break;
                  
               case VMwareExecTab.TERM_OPTION_DO_NOTHING:
                  noJob = true;
                  break;
                  
               default:
                  VMwarePlugin.getDefault().log("Invalid state change requested.");
                  noJob = true;
               }
               stage = TermStage.CHANGE_POWER_STATE;
               if (!noJob) {
                  break;
               }
               
            // Reached on the completion of the power operation, or at once when none runs, which
            // ends the listener's life.
            case CHANGE_POWER_STATE:
               stage = TermStage.END;
               VMwarePlugin.getDefault().forgetCallback(this);
               break;
               
            default:
               String msg = "Unacceptable stage in post-termination process.";
               System.err.println(msg);
               VMwarePlugin.getDefault().log(msg);
            }
         }
         else if (eventType != Vix.VIX_EVENTTYPE_JOB_PROGRESS) {
            // Progress events are ignored. Only other event types are logged.
            VMwarePlugin.getDefault().log("Unexpected callback event " +
                          eventType);
         }
      } 
   }

   /**
    * CompletionListener extends EventListener. It is useful if the only
    * event you are worried about is the job completed event.
    */
   private class CompletionListener extends EventListener {
      protected boolean isDone = false;

      public boolean isDone() {
         return isDone;
      }

      @Override
      public void eventReceived(VixHandle jobHandle, int eventType,
         VixHandle moreEventInfo) {
         // A listener expects a single completion. Events that arrive after it trip the assert.
         assert(!isDone);
         if (eventType == Vix.VIX_EVENTTYPE_JOB_COMPLETED) {
            isDone = true;
         }
      }
   }
   
   @Override
   protected void startupVM(ILaunchConfiguration configuration,
      IProgressMonitor monitor) throws CoreException {
      boolean revert = configuration.getAttribute(VMwareExecTab.ATTR_REVERT, false);
      if (revert) {
         monitor.subTask("Reverting to last snapshot...");
         // Get the current snapshot.
         VixHandle snapshotHandle = new VixHandle();
         long err = Vix.VixVM_GetCurrentSnapshot(vmHandle, snapshotHandle);
         if (err != VixConstants.VIX_OK) {
            throw new CoreException(makeVixErrorStatus(err,
                  ERR_CANT_ACCESS_SNAPSHOT));
         }
         
         // Reverting happens before super.startupVM, so that the reverted VM is the one being
         // started.
         jobHandle = Vix.VixVM_RevertToSnapshot(vmHandle, snapshotHandle,
            Vix.VIX_VMPOWEROP_LAUNCH_GUI, null, null);
         waitDoneOrCancelled(monitor, jobHandle, 200,
            "Revert to snapshot failed");
         jobHandle = null;
      }
      else {
         // Keeps the total progress the same whether or not a revert runs.
         monitor.worked(1);
      }

      if (!monitor.isCanceled()) {
         super.startupVM(configuration, monitor);
      }
   }
   
   private void setupVMEnvironment(ILaunchConfiguration configuration,
         IProgressMonitor monitor, String vmxPath) throws CoreException {
      monitor.subTask("Sharing folders required to debug project...");
      IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
      // Null when the user configured no folders; it is replaced by an empty map just below.
      sharedFolderMap = configuration.getAttribute(VMwareExecTab.ATTR_SHARED_FOLDERS,
            (Map) null);

      String projName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
      sharedProjectFolderName = ".project-" + projName;
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projName);
      
      if (sharedFolderMap == null) {
         sharedFolderMap = new HashMap<String, String>(1);
      }
      else {
         // A copy, because the configuration hands the same map to each of its launches.
         sharedFolderMap = new HashMap<String, String>(sharedFolderMap);
      }

      // The project folder is always shared, even with no user folders, because runJVMOnGuest puts
      // it on the guest classpath.
      sharedFolderMap.put(sharedProjectFolderName,
         project.getLocation().toOSString());

      subMonitor.beginTask("Mapping shared folders inside virtual machine...",
            sharedFolderMap.size());

      
      //Add to the number of permits the VM has that are associated with
      //the VMX path and the MapEntry available to it.
      activeShares.putIfAbsent(vmxPath,
         new ConcurrentHashMap<SharedFolder, Counter>());
      // Reading back after putIfAbsent returns whichever map won a concurrent insert for the same
      // VMX path.
      ConcurrentMap<SharedFolder, Counter> vmAvailableShares
         = activeShares.get(vmxPath);

      
      for (Map.Entry<String,String> entry : sharedFolderMap.entrySet()) {
         SharedFolder mapEntry = new SharedFolder(entry.getKey(),
            entry.getValue());
         vmAvailableShares.putIfAbsent(mapEntry, new Counter());
         // Every launch adds one permit per folder. The TermListener takes one back, or drives the
         // count negative when it removes the share.
         Semaphore sem = vmAvailableShares.get(mapEntry);
         sem.release();
         // Fewer than one permit after the release means the count was negative, because a
         // teardown removed the share, so it has to be added again.
         if (sem.availablePermits() < 1) {
            //The share is not shared. Share it now.
            jobHandle = Vix.VixVM_AddSharedFolder(vmHandle, entry.getKey(),
                  entry.getValue(), 0, null);
   
            String msg = MessageFormat.format(ERR_ADDING_SHARED_FOLDER,
                  entry.getKey());
            long err = waitDoneOrCancelled(monitor, jobHandle, 200);
            // A share that is already present counts as success, as it can when two launches race
            // to add it.
            if (err != VixConstants.VIX_OK &&
                  err != VixConstants.VIX_E_ALREADY_EXISTS) {
               throw new CoreException(makeVixErrorStatus(err, msg));
            }
         }
         //A thread verifies that the share is available and allocates
         //it, but there can be other threads that remove shares that
         //are not allocated, and the other thread may have to add the share
         //again before another thread releases its allocation of the share.
         //So if the share is not available, it needs to be added back again.
         //The problem now is that it can be removed twice before that share
         //can be added again, but in practice, that should not happen.
         //The worst case scenario is that the plugin will err and ask
         //the user to share the folder manually.
         subMonitor.worked(1);
      }
      
      subMonitor.done();

      osFamily = Vix.Vix_GetPropertyString(vmHandle,
                                           Vix.VIX_PROPERTY_GUEST_OS_VERSION);

      if (osFamily == null) {
         throw new CoreException(new Status(IStatus.ERROR,
               VMwarePlugin.getUniqueIdentifier(), 0,
               "Unable to determine guest operating system type. " +
               "Please ensure that VMware Tools is installed and up-to-date " +
               "on this virtual machine. ",
               null));
      }

      // Keeps only the first word, e.g. "Linux 2.6" becomes "Linux", which is then compared with
      // WINDOWS and GNU.
      int idx = osFamily.indexOf(' ');
      if (idx != -1) {
         osFamily = osFamily.substring(0, idx);
      }
      
      // Must come after osFamily is set, because getCmdShell branches on it.
      cmdShell = getCmdShell(monitor);

      //Run prelaunch script if there is any.
      if (configuration.getAttribute(VMwareExecTab.ATTR_ENABLE_PRELAUNCH_SCRIPT, false)) {
         String prelaunchScript = configuration.getAttribute(VMwareExecTab.ATTR_PRELAUNCH_SCRIPT, "");
         if (!prelaunchScript.equals("")) {
            monitor.subTask("Running prelaunch script...");
            CompletionListener prescriptListener =
               new CompletionListener();
            // Blocks until the prelaunch script finishes, so it completes before the JVM is
            // started.
            jobHandle = Vix.VixVM_RunScriptInGuest(vmHandle, cmdShell,
               prelaunchScript, 0, null, prescriptListener);
            waitDoneOrCancelled(monitor, jobHandle, 200,
               "Error while running prelaunch script.");
         }
      }
      else {
         monitor.worked(1);
      }
   }

   /**
    * Determines the path to the shell binary on the guest operating system.
    * @return Path on guest operating system to the shell binary.
    * @throws CoreException If it cannot find a shell on the guest OS.
    */
   private String getCmdShell(IProgressMonitor monitor) throws CoreException {
      String shell = null; 
      // Windows guests get an empty shell path with no existence check.
      if (osFamily.equals(WINDOWS)) {
         return "";
      }

      if (osFamily.equals(GNU)) {
         shell = "/bin/sh";
         if (!doesFileExistOnGuest(monitor, shell)) {
            throw new CoreException(new Status(IStatus.ERROR,
                  VMwarePlugin.getUniqueIdentifier(), 0,
                  "The shell \"/bin/sh\" does not exist on the guest" +
                  " operating system.", null));
         }
         return shell;
      }
      
      throw new CoreException(new Status(IStatus.ERROR,
            VMwarePlugin.getUniqueIdentifier(), 0,
            "Unsupported guest operating system for running scripts: " +
            osFamily, null));
   }

   /**
    * Runs the main method specified by this launch configuration
    * inside of the guest VM.
    * @param configuration
    * @param monitor
    * @param vmxPath Path to the VMX file for the VM being run.
    * @param debugPort Port to connect external JDWP transport channel
    * to the JVM running on the guest OS.
    * @throws CoreException If it fails to run the main method.
    */
   private void runJVMOnGuest(ILaunchConfiguration configuration,
         IProgressMonitor monitor, String vmxPath, int debugPort)
         throws CoreException {
      String jvmPath = null;

      // Check that there is a specified guest side JVM.
      // Otherwise make a guess.
      boolean useDefaultJre
         = configuration.getAttribute(VMwareExecTab.ATTR_USE_DEFAULT, true);
      // Stays empty when the user gives a JRE path, so the search loop below keeps that path.
      String[] defaultJVMs = new String[0];

      if (!useDefaultJre) {
         jvmPath = configuration.getAttribute(VMwareExecTab.ATTR_JRE_LOCATION, "");

         if (!doesFileExistOnGuest(monitor, jvmPath)) {
            throw new CoreException(new Status(IStatus.ERROR,
                  VMwarePlugin.getUniqueIdentifier(), 0,
                  "No Java virtual machine found on guest operating system " +
                  "at location specified in JVM tab of launch configuration " +
                  "editor: " + jvmPath, null));
         }
      }
      else if (osFamily.equals(WINDOWS)) {
         defaultJVMs = WindowsJVMs;
      }
      else if (osFamily.equals(GNU)) {
         defaultJVMs = LinuxJVMs;
      }
      else {
         throw new CoreException(new Status(IStatus.ERROR,
               VMwarePlugin.getUniqueIdentifier(), 0,
               "Unsupported guest operating system. " +
               "Only Linux  and Windows guests are currently supported.",
               null));
      }

      // The first candidate that exists, in array order, wins. Each probe is a blocking guest
      // round trip.
      for (String candidate : defaultJVMs) {
         if (doesFileExistOnGuest(monitor, candidate)) {
            jvmPath = candidate;
            break;
         }
      }

      // Exhausted search without constructing sensible guess...
      if (jvmPath == null) {
         throw new CoreException(new Status(IStatus.ERROR,
               VMwarePlugin.getUniqueIdentifier(), 0,
               "No JVM found on guest operating system. " +
               "Please specify the Java runtime install location " + 
               "in the JVM tab.", null));
      }

      String hgfsPrefix;
      if (osFamily.equals(WINDOWS)) {
         hgfsPrefix = "\\\\.host\\Shared Folders\\";
      }
      else if (osFamily.equals(GNU)) {
         hgfsPrefix = "/mnt/hgfs/";
      }
      else {
         throw new CoreException(new Status(IStatus.ERROR,
            VMwarePlugin.getUniqueIdentifier(), 0,
            "Unsupported guest operating system. " +
            "Shared Folder support is required on the guest.", null));
      }

      String sharedProjectFolder = hgfsPrefix + sharedProjectFolderName;

      getClasspath(configuration);

      IJavaProject project = getJavaProject(configuration);
      IPath outputPath = project.getOutputLocation();

      // Example: output "/proj/bin" becomes "proj/bin". Dropping the project segment below gives
      // "/bin", which is appended to the share path. An output folder of just "proj" has no slash,
      // so the share root itself is used.
      String binDir = outputPath.makeRelative().toString();

      monitor.subTask("Verifying access to shared project folder on guest " +
                      "operating system...");
      jobHandle = Vix.VixVM_ListDirectoryInGuest(vmHandle, sharedProjectFolder, 
                                                 0, null);
      String message = MessageFormat.format("Unable to access the contents of" +
                                            " shared project directory \"{0}\""+
                                            " on guest operating system.",
                                            sharedProjectFolder);
      waitDoneOrCancelled(monitor, jobHandle, 200, message);

      String binDirNoSrc = "";
      int loc = binDir.indexOf('/');
      if (loc > 0) {
            binDirNoSrc = binDir.substring(loc);
      }

      sharedProjectFolder += binDirNoSrc;
      
      final String classpath = " -cp \"" + sharedProjectFolder + "\" ";
      // suspend=y makes the guest JVM wait for the debugger, and server=y makes it listen on
      // debugPort, where connectToRunningJVM attaches later.
      final String jdwp = "-Xdebug -Xnoagent -Xrunjdwp:transport=dt_socket," +
            "server=y,suspend=y,address="+Integer.toString(debugPort)+classpath;

      String mainClass = getMainTypeName(configuration);
      String args = getProgramArguments(configuration);
      // Result: "-Xdebug ... address=PORT -cp "<share><bin>" Main args".
      String execCmd = jdwp + mainClass + " " + args;
      
      String postExecScript = null;
      if (configuration.getAttribute(VMwareExecTab.ATTR_ENABLE_POST_TERM_SCRIPT,
            false)) {
         postExecScript = configuration.getAttribute(
            VMwareExecTab.ATTR_POST_TERM_SCRIPT, "");
      }
      
      // Keep running by default
      int termState = VMwareExecTab.TERM_OPTION_DO_NOTHING;
      // If the option cannot be read, the error is logged and the VM keeps running.
      try {
         if (configuration.getAttribute(VMwareExecTab.ATTR_HAS_TERM_OPT, false)) {
            termState = configuration.getAttribute(VMwareExecTab.ATTR_TERM_OPT,
               termState);
         }
      }
      catch (CoreException ce) {
         VMwarePlugin.log(ce);
      }

      TermListener termListener
         = new TermListener(vmxPath, postExecScript, termState);
      boolean foundXterm = false;
      // On Linux, java runs inside an xterm on display :0.0 so that a window appears. Without an
      // xterm it runs through /bin/sh -c. From here on, jvmPath names the program that is started.
      if (osFamily.equals(GNU)) {
         for (String path : XTermLocations) {
            if (doesFileExistOnGuest(monitor, path)) {
               execCmd = "-display :0.0 -e \"export DISPLAY=:0.0 && " + jvmPath
                               + " " + execCmd + "\"";
               jvmPath = path;
               foundXterm = true;
               break;
            }
         }
         if (!foundXterm) {
            execCmd = "-c \"export DISPLAY=:0.0 && " + jvmPath + " " + execCmd + "\"";
            jvmPath = "/bin/sh";
         }
      }

      // Not waited on. The job completes when the guest program exits, and that completion starts
      // the TermListener's START stage.
      jobHandle = Vix.VixVM_RunProgramInGuest(vmHandle, jvmPath, execCmd,
            Vix.VIX_RUNPROGRAM_ACTIVATE_WINDOW, null, termListener);

      monitor.worked(1);
   }

   /**
    * Checks whether a particular file exists on the guest operating system.
    * @param monitor
    * @param path Path to check. Can be either a file or a directory.
    * @throws CoreException If it fails to check if the file exists.
    */
   private boolean doesFileExistOnGuest(IProgressMonitor monitor, String path)
      throws CoreException {
      jobHandle = Vix.VixVM_FileExistsInGuest(vmHandle, path, null);
      waitDoneOrCancelled(monitor, jobHandle, 200,
            "Unable to check for existence of specified file on guest operating system: " +
            path);
      // Valid only after the wait above, because the result is read from the finished job.
      return Vix.Vix_GetPropertyBool(jobHandle,
                                     Vix.VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS);
   }
   
   /**
    * Launches code in a running VM.
    *
    * @param configuration the configuration to use for the launch
    * @param mode the mode to launch in
    * @param launch the launch object associated with the launch
    * @param monitor
    * @throws CoreException
    */
   public void launch(ILaunchConfiguration configuration, String mode,
         ILaunch launch, IProgressMonitor monitor) throws CoreException {
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }

      // Nine progress units are shared among the steps below.
      monitor.beginTask(
            MessageFormat.format("Launching code in virtual machine...",
                                 configuration.getName()),
            9);

      if (monitor.isCanceled()) {
         return;
      }

      try {
         initializeVix(monitor);
         checkCancelled(monitor);

         String vmxPath = configuration.getAttribute(VMwareConfigTab.ATTR_VM_LOCATION,
                                                     "");
         loadVM(configuration, monitor, vmxPath);
         checkCancelled(monitor);

         startupVM(configuration, monitor);
         checkCancelled(monitor);

         // Attach UI to running VM.
         Vix.VixVM_AttachUI(vmHandle);

         waitForGuestToolsStartup(configuration, monitor);
         checkCancelled(monitor);

         // Shared folders must be enabled before setupVMEnvironment adds shares.
         jobHandle = Vix.VixVM_EnableSharedFolders(vmHandle, true, 0, null);
         waitDoneOrCancelled(monitor, jobHandle, 200,
               "Failed to enable Shared Folders in guest operating system.");

         guestLogin(configuration, monitor);
         checkCancelled(monitor);
         
         monitor.subTask("Looking for an unused port. Please disable any " +
         		          "firewall\nthat may be running on the guest operating " +
         		          "system.");
         // Chosen before runJVMOnGuest, because the port is written into the JDWP address on the
         // guest command line.
         int externalDebugPort = getNewPortNum(getGuestAddress());
         checkCancelled(monitor);

         setupVMEnvironment(configuration, monitor, vmxPath);
         checkCancelled(monitor);
         runJVMOnGuest(configuration, monitor, vmxPath, externalDebugPort);
         checkCancelled(monitor);

         connectToRunningJVM(configuration, launch, monitor, externalDebugPort);
         checkCancelled(monitor);
         monitor.done();
      }
      catch (CoreException e) {
         // Cancellation is not logged, but every failure, cancellation included, removes the
         // launch.
         if (!(e.getStatus().equals(Status.CANCEL_STATUS))) {
            VMwarePlugin.log(e);
         }
         getLaunchManager().removeLaunch(launch);
         // Passed on so that the user is shown the error; a cancellation shows nothing.
         throw e;
      }
   }

   /**
    * Picks the next port on the given guest that does not accept a
    * connection, starting after the port last handed out for that guest.
    * @param addr The requested guest address.
    * @return Lowest numbered port, near MIN_PORTNUM, that has not been
    * allocated to a local connection to the specified guest.
    * @throws CoreException If it fails to acquire an available port.
    */
   private int getNewPortNum(InetAddress addr) throws CoreException {
      Integer currPort = portBank.get(addr);
      // Starts one past the last port handed out for this guest, so that later launches to the
      // same guest skip it. Example: the first call tries 49152, the next tries 49153.
      int portNum = (currPort == null) ? MIN_PORTNUM : currPort + 1;
      while (portNum < MAX_PORTNUM) {
         try {
            // A successful connection means something is listening there, so the next port is
            // tried.
            Socket sock = new Socket(addr, portNum);
            portNum++;
            sock.close();
         }
         catch (IOException ioe) {
            // A refused or failed connection marks the port as free.
            break;
         }
      }
      
      // Running out of range wraps to MIN_PORTNUM without probing it. 65535 itself is never
      // probed.
      if (portNum == MAX_PORTNUM) {
         portNum = MIN_PORTNUM;
      }

      portBank.put(addr, portNum);
      return portNum;
   }
}
