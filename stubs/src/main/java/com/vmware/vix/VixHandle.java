/*
 * Stand-in for the VIX host API of the virtual-machine host program, which cannot be had here.
 * Its guest is this machine.
 */
package com.vmware.vix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A host, virtual machine, snapshot, found item or job. A job is done once its work has run and
 * its listener, if any, has received the completion.
 */
public class VixHandle {
	final Map<Integer, Object> properties = new HashMap<Integer, Object>();
	/** The job's result items, read by index. */
	final List<Map<Integer, Object>> items = new ArrayList<Map<Integer, Object>>();
	final CountDownLatch done = new CountDownLatch(1);
	volatile long error = VixConstants.VIX_OK;
	/** The .vmx file of a virtual machine or snapshot handle. */
	String vmx;
	/** Set for every handle that the API hands out or fills in. */
	volatile boolean valid;

	public VixHandle() {
	}

	public boolean isValid() {
		return valid;
	}

	/** Blocks until the job is done and returns its error. */
	public long waitDone() {
		boolean interrupted = false;
		while (true) {
			try {
				done.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return error;
	}

	public VixHandle getPropertyHandle(int propertyId) {
		return (VixHandle) properties.get(propertyId);
	}
}
