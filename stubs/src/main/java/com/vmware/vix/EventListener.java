/*
 * Stand-in for the VIX host API of the virtual-machine host program, which cannot be had here.
 * Its guest is this machine.
 */
package com.vmware.vix;

/**
 * Receives the events of a job: found items, then the job's completion. Events are delivered one
 * at a time on one event thread, so a listener may start new jobs from eventReceived.
 */
public abstract class EventListener {

	public abstract void eventReceived(VixHandle handle, int eventType, VixHandle moreEventInfo);
}
