package com.vmware.bfg;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;

/**
 * Upon attaching to a remote debug target, registers the host+port to the attach config.
 * This will allow that debug config to check to see if we are already attached to a
 * particular remote process.
 * 
 * Also removes the entry from the debug config once the launch's IDebugTarget terminates.
 */
class DisconnectListener implements IDebugEventSetListener {
    private InetAddress addr;
    private int portNum;
    private ILaunch launch;

    /**
     * Registers the address at construction, so it counts as attached before any debug event
     * arrives.
     */
    public DisconnectListener(InetAddress addr, int portNum, ILaunch launch) {
        this.addr = addr;
        this.portNum = portNum;
        this.launch = launch;
        VMwareConfigDelegate.attachedPorts.add(new InetSocketAddress(addr, portNum));
    }

    public void handleDebugEvents(DebugEvent[] events) {
        for (DebugEvent event : events) {
            // The termination of the Java debug target of this launch releases this entry and
            // unregisters the listener.
            if (event.getKind() == DebugEvent.TERMINATE && event.getSource() instanceof IJavaDebugTarget
                    && ((IJavaDebugTarget) event.getSource()).getLaunch() == launch) {
                DebugPlugin.getDefault().removeDebugEventListener(this);
                VMwareConfigDelegate.attachedPorts.remove(new InetSocketAddress(addr, portNum));
            }
        }
    }
}
