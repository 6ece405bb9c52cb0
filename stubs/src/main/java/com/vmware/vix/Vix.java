/*
 * Stand-in for the VIX host API of the virtual-machine host program, which cannot be had here.
 * Its guest is this machine: guest programs, files, processes and the guest address are this
 * machine's, and shared folders appear where a Linux guest sees them, under /mnt/hgfs.
 */
package com.vmware.vix;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Stream;

/**
 * The host API's calls. Each call that returns a job runs its work on a worker thread; the
 * listener then receives the job's events, one at a time on a single event thread.
 */
public class Vix implements VixConstants {

	/** Where a Linux guest sees its shared folders. */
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

	private static final Map<Long, String> ERROR_TEXTS = Map.of(
			(long) VIX_E_FAIL, "Unknown error",
			(long) VIX_E_FILE_NOT_FOUND, "A file was not found",
			(long) VIX_E_CANCELLED, "The operation was canceled",
			(long) VIX_E_ALREADY_EXISTS, "The object already exists",
			(long) VIX_E_NOT_FOUND, "The object was not found",
			(long) VIX_E_VM_NOT_RUNNING, "The virtual machine needs to be powered on",
			(long) VIX_PROPERTY_VM_IS_RUNNING, "The virtual machine is already running");

	/** A job's work; it returns the job's error code. */
	private interface Work {
		long run(VixHandle job) throws Exception;
	}

	private static VixHandle job(EventListener listener, Work work) {
		VixHandle job = handle();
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
							VixHandle found = handle();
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

	/** A handle that the API hands out. */
	private static VixHandle handle() {
		VixHandle handle = new VixHandle();
		handle.valid = true;
		return handle;
	}

	private static Map<Integer, Object> item(VixHandle job) {
		Map<Integer, Object> item = new HashMap<Integer, Object>();
		job.items.add(item);
		return item;
	}

	public static VixHandle VixHost_Connect(int apiVersion, int hostType, String hostName, int hostPort,
			String userName, String password, int options, VixHandle propertyList, EventListener callback) {
		return job(callback, job -> {
			VixHandle host = handle();
			job.properties.put(VIX_PROPERTY_JOB_RESULT_HANDLE, host);
			return VIX_OK;
		});
	}

	public static VixHandle VixHost_FindItems(VixHandle host, int searchType, VixHandle searchCriteria,
			int timeout, EventListener callback) {
		return job(callback, job -> {
			for (String vmx : running) {
				item(job).put(VIX_PROPERTY_FOUND_ITEM_LOCATION, vmx);
			}
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_Open(VixHandle host, String vmxFilePath, EventListener callback) {
		return job(callback, job -> {
			File vmx = new File(vmxFilePath);
			if (!vmx.isFile()) {
				return VIX_E_FILE_NOT_FOUND;
			}
			VixHandle vm = handle();
			vm.vmx = vmx.getAbsolutePath();
			vm.properties.put(VIX_PROPERTY_GUEST_OS_VERSION,
					System.getProperty("os.name") + " " + System.getProperty("os.version"));
			job.properties.put(VIX_PROPERTY_JOB_RESULT_HANDLE, vm);
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_PowerOn(VixHandle vm, int powerOnOptions, VixHandle propertyList,
			EventListener callback) {
		return job(callback, job -> running.add(vm.vmx) ? VIX_OK : VIX_PROPERTY_VM_IS_RUNNING);
	}

	public static VixHandle VixVM_PowerOff(VixHandle vm, int powerOffOptions, EventListener callback) {
		return job(callback, job -> {
			running.remove(vm.vmx);
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_Suspend(VixHandle vm, int powerOffOptions, EventListener callback) {
		return VixVM_PowerOff(vm, powerOffOptions, callback);
	}

	/**
	 * The current snapshot is the one that the .vmsd file beside the .vmx names in its
	 * snapshot.current line.
	 */
	public static long VixVM_GetCurrentSnapshot(VixHandle vm, VixHandle snapshot) {
		Path vmsd = Paths.get(vm.vmx.replaceFirst("\\.[^./]*$", "") + ".vmsd");
		try (Stream<String> lines = Files.lines(vmsd)) {
			if (lines.anyMatch(l -> l.matches("\\s*snapshot\\.current\\s*=\\s*\"?[^\"\\s]+\"?\\s*"))) {
				snapshot.vmx = vm.vmx;
				snapshot.valid = true;
				return VIX_OK;
			}
		} catch (IOException e) {
			// no snapshot file, so no current snapshot
		}
		return VIX_E_NOT_FOUND;
	}

	public static VixHandle VixVM_RevertToSnapshot(VixHandle vm, VixHandle snapshot, int options,
			VixHandle propertyList, EventListener callback) {
		return job(callback, job -> {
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

	public static VixHandle VixVM_WaitForToolsInGuest(VixHandle vm, int timeoutInSeconds, EventListener callback) {
		return job(callback, job -> running.contains(vm.vmx) ? VIX_OK : VIX_E_VM_NOT_RUNNING);
	}

	public static VixHandle VixVM_EnableSharedFolders(VixHandle vm, boolean enabled, int options,
			EventListener callback) {
		return job(callback, job -> VIX_OK);
	}

	public static VixHandle VixVM_LoginInGuest(VixHandle vm, String userName, String password, int options,
			EventListener callback) {
		return job(callback, job -> VIX_OK);
	}

	/** The guest variable "ip" is this machine's loopback address; other variables are empty. */
	public static VixHandle VixVM_ReadVariable(VixHandle vm, int variableType, String name, int options,
			EventListener callback) {
		return job(callback, job -> {
			item(job).put(VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING,
					"ip".equals(name) ? InetAddress.getLoopbackAddress().getHostAddress() : "");
			return VIX_OK;
		});
	}

	/** Shares a host folder as a link at /mnt/hgfs/NAME. */
	public static VixHandle VixVM_AddSharedFolder(VixHandle vm, String shareName, String hostPathName, int flags,
			EventListener callback) {
		return job(callback, job -> {
			Files.createDirectories(HGFS);
			try {
				Files.createSymbolicLink(HGFS.resolve(shareName), Paths.get(hostPathName));
			} catch (FileAlreadyExistsException e) {
				return VIX_E_ALREADY_EXISTS;
			}
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_RemoveSharedFolder(VixHandle vm, String shareName, int flags,
			EventListener callback) {
		return job(callback, job -> Files.deleteIfExists(HGFS.resolve(shareName)) ? VIX_OK : VIX_E_NOT_FOUND);
	}

	public static VixHandle VixVM_FileExistsInGuest(VixHandle vm, String guestPathName, EventListener callback) {
		return job(callback, job -> {
			job.properties.put(VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS, new File(guestPathName).exists());
			return VIX_OK;
		});
	}

	public static VixHandle VixVM_ListDirectoryInGuest(VixHandle vm, String pathName, int options,
			EventListener callback) {
		return job(callback, job -> {
			String[] names = new File(pathName).list();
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
	public static VixHandle VixVM_RunProgramInGuest(VixHandle vm, String guestProgramName, String commandLineArgs,
			int options, VixHandle propertyList, EventListener callback) {
		return job(callback, job -> run("/bin/sh", "-c", guestProgramName + " " + commandLineArgs));
	}

	/** Writes the script to a temporary file and runs the interpreter on it. */
	public static VixHandle VixVM_RunScriptInGuest(VixHandle vm, String interpreter, String scriptText, int options,
			VixHandle propertyList, EventListener callback) {
		return job(callback, job -> {
			Path script = Files.createTempFile("vix-script", ".sh");
			try {
				Files.writeString(script, scriptText);
				return run(interpreter, script.toString());
			} finally {
				Files.delete(script);
			}
		});
	}

	private static long run(String... command) throws IOException, InterruptedException {
		new ProcessBuilder(command).inheritIO().start().waitFor();
		return VIX_OK;
	}

	/** This machine's processes: name, pid and command line. */
	public static VixHandle VixVM_ListProcessesInGuest(VixHandle vm, int options, EventListener callback) {
		return job(callback, job -> {
			ProcessHandle.allProcesses().forEach(p -> {
				String command = p.info().command().orElse(null);
				if (command != null) {
					Map<Integer, Object> item = item(job);
					item.put(VIX_PROPERTY_JOB_RESULT_ITEM_NAME, new File(command).getName());
					item.put(VIX_PROPERTY_JOB_RESULT_PROCESS_ID, p.pid());
					item.put(VIX_PROPERTY_JOB_RESULT_PROCESS_COMMAND, p.info().commandLine().orElse(command));
				}
			});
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

	public static int VixJob_GetNumProperties(VixHandle job, int propertyId) {
		return (int) job.items.stream().filter(i -> i.containsKey(propertyId)).count();
	}

	public static String VixJob_GetNthPropertyString(VixHandle job, int index, int propertyId) {
		return (String) job.items.get(index).get(propertyId);
	}

	public static long VixJob_GetNthPropertyInt64(VixHandle job, int index, int propertyId) {
		return (Long) job.items.get(index).get(propertyId);
	}

	public static String Vix_GetPropertyString(VixHandle handle, int propertyId) {
		return (String) handle.properties.get(propertyId);
	}

	public static boolean Vix_GetPropertyBool(VixHandle handle, int propertyId) {
		return Boolean.TRUE.equals(handle.properties.get(propertyId));
	}

	public static String Vix_GetErrorText(long err, String locale) {
		return ERROR_TEXTS.getOrDefault(err, err == VIX_OK ? "" : "Unknown error");
	}
}
