/*
 * Acts as the Eclipse UI plugin activator: the constructor stores the instance in a static field,
 * and stop clears it. Static helpers reach it through getDefault to find the workbench window,
 * page and shell, to build image descriptors and to write log entries. getShell tries, in order,
 * the active window's shell, a shell handed in through setShell, and then the first workbench
 * window. A set of event listeners is held so that callbacks stay referenced while they are
 * registered.
 */
package com.vmware.bfg;

import com.vmware.vix.EventListener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class VMwarePlugin extends AbstractUIPlugin {
    private static final String VIRTUALIZED_DEBUGGING = "virtualized_debugging";
    private static final String IMAGE_ICONS_APPICON_PNG = "icons/appIcon.png";
    // The shared instance
    private static VMwarePlugin plugin;
    /**
     * Fallback shell supplied by setShell; once it is disposed, getShell clears it lazily.
     */
    private static Shell shell;
    
    /**
     * Holds references to registered listeners; because it is a HashSet, adding the same listener
     * twice keeps one entry.
     */
    private Set<EventListener> activeCallbacks;
    
    /**
     * The constructor
     */
    public VMwarePlugin() {
        // getDefault returns this instance from construction until stop sets it back to null.
        plugin = this;
        activeCallbacks = new HashSet<EventListener>();
    }
    
    /**
    *
    * @param l EventListener to register
    */
   void rememberCallback (EventListener l) {
       activeCallbacks.add(l);
   }
   
   /**
   *
   * @param l EventListener to unregister
   */
   void forgetCallback (EventListener l) {
       activeCallbacks.remove(l);
   }

    public static Shell getShell() {
        if (null != getActiveWorkbenchShell()) {
            return getActiveWorkbenchShell();
        }
        if (null != shell) {
            if (!shell.isDisposed()) {
                return shell;
            }
            // Dropping a disposed shell means later calls skip it straight away.
            shell = null;
        }
        // The last resort is window index 0; with no workbench windows open, this throws
        // ArrayIndexOutOfBoundsException.
        return VMwarePlugin.getDefault().getWorkbench().getWorkbenchWindows()[0].getShell();
    }

    /**
     * This method is called upon plug-in activation
     */
    @Override
	public void start(BundleContext context) throws Exception {
        super.start(context);
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
	public void stop(BundleContext context) throws Exception {
        super.stop(context);
        // After this, getDefault returns null, so static helpers that call it throw
        // NullPointerException.
        plugin = null;
    }

    /**
     * Returns the shared instance
     */
    public static VMwarePlugin getDefault() {
        return plugin;
    }
    
    public static String getUniqueIdentifier() {
        return getDefault().getBundle().getSymbolicName();
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path
     */
    public static ImageDescriptor getImageDescriptor(String resourcePath) {
        // Resolves the path against the bundle named by the constant, not against
        // getUniqueIdentifier.
        return AbstractUIPlugin.imageDescriptorFromPlugin(VIRTUALIZED_DEBUGGING, resourcePath);
    }

    public static ImageDescriptor getAppIconSmall() {
        return getImageDescriptor(IMAGE_ICONS_APPICON_PNG);
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        return getDefault().getWorkbench().getActiveWorkbenchWindow();
    }

    public static IWorkbenchPage getActivePage() {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        if (window != null) {
            return window.getActivePage();
        } else {
            return null;
        }
    }

    public static Shell getActiveWorkbenchShell() {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        if (window != null) {
            return window.getShell();
        } else {
            return null;
        }
    }
    
    public static void errorDialog(String message, IStatus status) {
        Shell shell = getActiveWorkbenchShell();
        // With no active window the error is not shown at all.
        if (shell != null) {
            ErrorDialog.openError(shell, "A bad thing happened :-(",
                    message, status);
        }
    }

    public static void log(JavaModelException e) {
    }
    
    public static void log(CoreException e) {
        // The exception is routed to the instance logger, with its localized message as the text.
        getDefault().log(e.getLocalizedMessage(), e);
    }

    public void log(String msg) {
        log (msg, null);
    }
    
    public void log(String msg, Exception e) {
        // Every entry is written at INFO severity with the same fixed code, whatever the
        // exception.
        getLog().log(
                new Status(IStatus.INFO, getUniqueIdentifier(),
                        4, msg,
                        e));
    }

    public static void setShell(Shell shell) {
        VMwarePlugin.shell = shell;
    }
}
