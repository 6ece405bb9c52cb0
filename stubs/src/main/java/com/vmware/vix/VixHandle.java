/* Stand-in for the VIX host API, whose host program cannot be had here; its guest is this machine. */
package com.vmware.vix;

import java.util.*;
import java.util.concurrent.CountDownLatch;

/** A host, machine, snapshot, found item or job; a job is done once its listener has its completion. */
public class VixHandle {
	final Map<Integer, Object> properties = new HashMap<Integer, Object>();
	/** The job's result items, read by index. */
	final List<Map<Integer, Object>> items = new ArrayList<Map<Integer, Object>>();
	final CountDownLatch done = new CountDownLatch(1);
	volatile long error = VixConstants.VIX_OK;
	/** The .vmx file of a machine or snapshot. */
	String vmx;
	/** Set on the handles that the API hands out or fills in. */
	volatile boolean valid;

	public VixHandle() {
	}

	VixHandle(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	/** Blocks until the job is done and returns its error. */
	public long waitDone() {
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return VixConstants.VIX_E_CANCELLED;
		}
		return error;
	}

	public VixHandle getPropertyHandle(int propertyId) {
		return (VixHandle) properties.get(propertyId);
	}
}
