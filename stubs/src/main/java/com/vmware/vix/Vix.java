/*
 * Stand-in for the VIX host API, whose host program cannot be had here. Its guest is this machine:
 * guest programs, files, processes and address are this machine's, and shares are links under /mnt/hgfs.
 */
package com.vmware.vix;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

/** Each call that returns a job runs it on a worker thread, then hands its events to the listener. */
public class Vix implements VixConstants {
	static final Path HGFS = Paths.get("/mnt/hgfs");
	/** The .vmx paths of the machines powered on in this process. */
	static final Set<String> running = ConcurrentHashMap.newKeySet();
	private static final ThreadFactory DAEMONS = r -> {
		Thread t = new Thread(r, "vix");
		t.setDaemon(true);
		return t;
	};
	private static final ExecutorService workers = Executors.newCachedThreadPool(DAEMONS);
	private static final ExecutorService events = Executors.newSingleThreadExecutor(DAEMONS);
	private static final String[] ERROR_TEXTS = { "", "Failed", "File not found", "Cancelled", "Already exists",
			"Not found", "Not running", "Running" };

	private interface Work {
		long run(VixHandle job) throws Exception;
	}

	private static VixHandle job(EventListener listener, Work work) {
		VixHandle job = new VixHandle(true);
		workers.execute(() -> {
			try {
				job.error = work.run(job);
			} catch (Exception e) {
				job.error = VIX_E_FAIL;
			}
			if (listener == null) {
				job.done.countDown();
				return;
			}
			events.execute(() -> {
				try {
					for (Map<Integer, Object> item : job.items) {
						if (item.containsKey(VIX_PROPERTY_FOUND_ITEM_LOCATION)) {
							VixHandle found = new VixHandle(true);
							found.properties.putAll(item);
							listener.eventReceived(job, VIX_EVENTTYPE_FIND_ITEM, found);
						}
					}
					listener.eventReceived(job, VIX_EVENTTYPE_JOB_COMPLETED, null);
				} finally {
					job.done.countDown();
				}
			});
		});
		return job;
	}

	private static Map<Integer, Object> item(VixHandle job) {
		Map<Integer, Object> item = new HashMap<Integer, Object>();
		job.items.add(item);
		return item;
	}

	private static VixHandle result(EventListener l, VixHandle result) {
		return job(l, job -> {
			job.properties.put(VIX_PROPERTY_JOB_RESULT_HANDLE, result);
			return VIX_OK;
		});
	}

	public static VixHandle VixHost_Connect(int apiVersion, int hostType, String host, int port, String user,
			String password, int options, VixHandle props, EventListener l) {
		// Host, port, user and password are ignored and the connection always succeeds, unlike
		// VIX, which connects to and authenticates with the given host.
		return result(l, new VixHandle(true));
	}

	public static VixHandle VixHost_FindItems(VixHandle host, int type, VixHandle criteria, int timeout,
			EventListener l) {
		return job(l, job -> {
			running.forEach(vmx -> item(job).put(VIX_PROPERTY_FOUND_ITEM_LOCATION, vmx));
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_Open(VixHandle host, String vmxPath, EventListener l) {
		if (!new File(vmxPath).isFile()) {
			return job(l, job -> VIX_E_FILE_NOT_FOUND);
		}
		VixHandle vm = new VixHandle(true);
		vm.vmx = new File(vmxPath).getAbsolutePath();
		vm.properties.put(VIX_PROPERTY_GUEST_OS_VERSION, System.getProperty("os.name") + " "
				+ System.getProperty("os.version"));
		return result(l, vm);
	}

	public static VixHandle VixVM_PowerOn(VixHandle vm, int options, VixHandle props, EventListener l) {
		return job(l, job -> running.add(vm.vmx) ? VIX_OK : VIX_E_VM_IS_RUNNING);
	}

	public static VixHandle VixVM_PowerOff(VixHandle vm, int options, EventListener l) {
		return job(l, job -> {
			running.remove(vm.vmx);
			return VIX_OK;
		});
	}

	/**
	 * Suspending only powers the machine off here, taking it out of the running set, whereas VIX
	 * saves the machine's state.
	 */
	public static VixHandle VixVM_Suspend(VixHandle vm, int options, EventListener l) {
		return VixVM_PowerOff(vm, options, l);
	}

	/** The current snapshot is the one that the .vmsd file beside the .vmx names in snapshot.current. */
	public static long VixVM_GetCurrentSnapshot(VixHandle vm, VixHandle snapshot) {
		try {
			if (Files.readString(Paths.get(vm.vmx.replaceFirst("\\.[^./]*$", ".vmsd")))
					.matches("(?s).*snapshot\\.current\\s*=\\s*\"?\\w.*")) {
				snapshot.vmx = vm.vmx;
				snapshot.valid = true;
				return VIX_OK;
			}
		} catch (java.io.IOException e) {
			// no .vmsd file, no snapshot
		}
		return VIX_E_NOT_FOUND;
	}

	public static VixHandle VixVM_RevertToSnapshot(VixHandle vm, VixHandle snapshot, int options, VixHandle props,
			EventListener l) {
		return job(l, job -> {
			if (snapshot.vmx == null) {
				return VIX_E_NOT_FOUND;
			}
			running.remove(vm.vmx);
			if ((options & VIX_VMPOWEROP_LAUNCH_GUI) != 0) {
				running.add(vm.vmx);
			}
			return VIX_OK;
		});
	}

	public static long VixVM_AttachUI(VixHandle vm) {
		return VIX_OK;
	}

	/**
	 * The timeout is ignored: the job reports at once whether the machine is powered on, while VIX
	 * waits up to the timeout for the guest's Tools.
	 */
	public static VixHandle VixVM_WaitForToolsInGuest(VixHandle vm, int timeout, EventListener l) {
		return job(l, job -> running.contains(vm.vmx) ? VIX_OK : VIX_E_VM_NOT_RUNNING);
	}

	public static VixHandle VixVM_EnableSharedFolders(VixHandle vm, boolean enabled, int options, EventListener l) {
		// The enabled flag is ignored and nothing is switched on or off, unlike VIX.
		return job(l, job -> VIX_OK);
	}

	public static VixHandle VixVM_LoginInGuest(VixHandle vm, String user, String password, int options,
			EventListener l) {
		// User and password are ignored and the login never fails, whereas VIX checks them in the
		// guest.
		return job(l, job -> VIX_OK);
	}

	/** The guest variable "ip" is this machine's loopback address; other variables are empty. */
	public static VixHandle VixVM_ReadVariable(VixHandle vm, int type, String name, int options, EventListener l) {
		return job(l, job -> {
			item(job).put(VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING,
					"ip".equals(name) ? InetAddress.getLoopbackAddress().getHostAddress() : "");
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_AddSharedFolder(VixHandle vm, String name, String hostPath, int flags,
			EventListener l) {
		return job(l, job -> {
			Files.createDirectories(HGFS);
			try {
				Files.createSymbolicLink(HGFS.resolve(name), Paths.get(hostPath));
			} catch (FileAlreadyExistsException e) {
				return VIX_E_ALREADY_EXISTS;
			}
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_RemoveSharedFolder(VixHandle vm, String name, int flags, EventListener l) {
		return job(l, job -> Files.deleteIfExists(HGFS.resolve(name)) ? VIX_OK : VIX_E_NOT_FOUND);
	}

	public static VixHandle VixVM_FileExistsInGuest(VixHandle vm, String path, EventListener l) {
		return job(l, job -> {
			job.properties.put(VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS, new File(path).exists());
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_ListDirectoryInGuest(VixHandle vm, String path, int options, EventListener l) {
		return job(l, job -> {
			String[] names = new File(path).list();
			if (names == null) {
				return VIX_E_FILE_NOT_FOUND;
			}
			for (String name : names) {
				item(job).put(VIX_PROPERTY_JOB_RESULT_ITEM_NAME, name);
			}
			return VIX_OK;
		});
	}

	/** Runs "program args" through /bin/sh -c; the job completes when the program exits. */
	public static VixHandle VixVM_RunProgramInGuest(VixHandle vm, String program, String args, int options,
			VixHandle props, EventListener l) {
		// Options are ignored, so the job always waits for the program to exit, even where VIX
		// would be told to return at once.
		return job(l, job -> run("/bin/sh", "-c", program + " " + args));
	}

	public static VixHandle VixVM_RunScriptInGuest(VixHandle vm, String interpreter, String script, int options,
			VixHandle props, EventListener l) {
		return job(l, job -> {
			Path file = Files.writeString(Files.createTempFile("vix", ".sh"), script);
			run(interpreter, file.toString());
			Files.delete(file);
			return VIX_OK;
		});
	}

	private static long run(String... command) throws Exception {
		new ProcessBuilder(command).inheritIO().start().waitFor();
		return VIX_OK;
	}

	public static VixHandle VixVM_ListProcessesInGuest(VixHandle vm, int options, EventListener l) {
		return job(l, job -> {
			ProcessHandle.allProcesses().forEach(p -> p.info().command().ifPresent(command -> {
				Map<Integer, Object> item = item(job);
				item.put(VIX_PROPERTY_JOB_RESULT_ITEM_NAME, new File(command).getName());
				item.put(VIX_PROPERTY_JOB_RESULT_PROCESS_ID, p.pid());
				item.put(VIX_PROPERTY_JOB_RESULT_PROCESS_COMMAND, p.info().commandLine().orElse(command));
			}));
			return VIX_OK;
		});
	}

	public static long VixJob_CheckCompletion(VixHandle job, boolean[] complete) {
		complete[0] = job.done.getCount() == 0;
		return VIX_OK;
	}

	public static long VixJob_GetError(VixHandle job) {
		return job.error;
	}

	public static int VixJob_GetNumProperties(VixHandle job, int property) {
		return (int) job.items.stream().filter(item -> item.containsKey(property)).count();
	}

	public static String VixJob_GetNthPropertyString(VixHandle job, int index, int property) {
		return (String) job.items.get(index).get(property);
	}

	public static long VixJob_GetNthPropertyInt64(VixHandle job, int index, int property) {
		return (Long) job.items.get(index).get(property);
	}

	public static String Vix_GetPropertyString(VixHandle handle, int property) {
		return (String) handle.properties.get(property);
	}

	public static boolean Vix_GetPropertyBool(VixHandle handle, int property) {
		return Boolean.TRUE.equals(handle.properties.get(property));
	}

	public static String Vix_GetErrorText(long error, String locale) {
		return error >= 0 && error < ERROR_TEXTS.length ? ERROR_TEXTS[(int) error] : ERROR_TEXTS[VIX_E_FAIL];
	}
}
