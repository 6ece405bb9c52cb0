/*
 * Stand-in for the VIX host API of the virtual-machine host program, which cannot be had here.
 * Its guest is this machine. The values are this stand-in's own.
 */
package com.vmware.vix;

public interface VixConstants {
	int VIX_API_VERSION = 1;

	int VIX_SERVICEPROVIDER_DEFAULT = 1;
	int VIX_SERVICEPROVIDER_VMWARE_WORKSTATION = 3;

	String VIX_CONSOLE_USER_NAME = "__VMware_Vix_Guest_Console_User__";

	// Error codes
	int VIX_OK = 0;
	int VIX_E_FAIL = 1;
	int VIX_E_FILE_NOT_FOUND = 4;
	int VIX_E_CANCELLED = 10;
	int VIX_E_ALREADY_EXISTS = 12;
	int VIX_E_NOT_FOUND = 20;
	int VIX_E_VM_NOT_RUNNING = 3006;

	// Event types
	int VIX_EVENTTYPE_JOB_COMPLETED = 2;
	int VIX_EVENTTYPE_JOB_PROGRESS = 3;
	int VIX_EVENTTYPE_FIND_ITEM = 8;

	// Properties
	int VIX_PROPERTY_JOB_RESULT_HANDLE = 3010;
	int VIX_PROPERTY_JOB_RESULT_ITEM_NAME = 3035;
	int VIX_PROPERTY_JOB_RESULT_PROCESS_ID = 3051;
	int VIX_PROPERTY_JOB_RESULT_PROCESS_COMMAND = 3053;
	int VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS = 3015;
	int VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING = 3046;
	int VIX_PROPERTY_FOUND_ITEM_LOCATION = 4010;
	int VIX_PROPERTY_GUEST_OS_VERSION = 4500;
	/** Also the code with which powering on a running machine answers. */
	int VIX_PROPERTY_VM_IS_RUNNING = 196;

	int VIX_FIND_RUNNING_VMS = 1;
	int VIX_VMPOWEROP_LAUNCH_GUI = 0x0200;
	int VIX_RUNPROGRAM_ACTIVATE_WINDOW = 0x0002;
	int VIX_VM_GUEST_VARIABLE = 1;
}
