package com.vmware.bfg;

import com.vmware.bfg.widgets.FileChooserButton;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A simple item to fill a file chooser button. Contains the logic to constitute
 * a file location, it really just points at a file. Contains no data on the
 * running status of the associated machine, etc.
 * 
 * 
 */
public class VmxItem implements FileChooserButton.FileItem {
    private File loc;

    /**
     * An item can only be created for a path that exists when it is constructed.
     */
    public VmxItem(String location) throws FileNotFoundException {
        loc = new File(location);
        if (!loc.exists()) {
            throw new FileNotFoundException(location
                    + " cannot be located in the filesystem.");
        }
    }

    @Override
    public String toString() {
        // The absolute path is the text shown for the item.
        return loc.getAbsolutePath();
    }

    @Override
    public boolean equals(Object obj) {
        // Uses File equality, which compares path names, so a relative and an absolute path to the
        // same file are not equal.
        if (obj instanceof VmxItem) {
            return ((VmxItem) obj).loc.equals(loc);
        } else {
            return false;
        }
    }

}
