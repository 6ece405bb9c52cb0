/* Stand-in for the VIX host API, whose host program cannot be had here; its guest is this machine. */
package com.vmware.vix;

/** Receives a job's events, one at a time on one event thread; it may start new jobs from them. */
public abstract class EventListener {

	public abstract void eventReceived(VixHandle handle, int eventType, VixHandle moreEventInfo);
}
