package com.vmware.bfg.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Combo;

/**
 * @brief Provides a smart combo box that remembers values that were previously entered.
 * <p>
 * Displays a single row of the dataStore with an association between key and value.
 * Like a map or hash, but with delayed display of the actual data to the SWT combo control. 
 *
 * Also serializes/deserializes its datastore and manages the contents of the SWT control.
 */
public class CachingCombo {

	/**
	 * Decodes a run of netstrings, each written as "<length>:<text>,". For example, "3:abc,2:de,"
	 * gives ["abc", "de"]. A non-numeric length throws NumberFormatException.
	 */
	public static List<String> decodeNetstrings (String s) {
		List<String> strings = new LinkedList<String>();
		for (int i = 0; i < (s.length() - 1); i++) {
			int colon = s.indexOf(':', i);
			int length = Integer.parseInt(s.substring(i, colon));
			// The index jumps to the trailing comma, and the loop's i++ then steps past it to the
			// next length prefix.
			i = colon + 1 + length;
			String current = s.substring(colon + 1, i);
			assert s.charAt(i) == ',';
			strings.add(current);
		}
		return strings;
	}

	/**
	 * Each string is prefixed by its character count, so the text itself may hold colons, commas
	 * or newlines. An empty list gives "".
	 */
	public static String encodeNetstrings (List<String> strings) {
		StringBuffer result = new StringBuffer();
		for (String s : strings) {
			result.append(s.length());
			result.append(':'); 
			result.append(s);
			result.append(',');
		}
		return result.toString();
	}

	private Combo combo;
	private String currentKey;

	/**
	 * Associative hash map.
	 * 
	 * Association between strings (path names) and lists of past entries.
	 */
	private Map<String, List<String>> dataStore;

	/**
	 *
	 * @param combo the actual swt control
	 * @param s serialized datastore
	 */
	public CachingCombo (Combo combo, String s) {
		this.combo = combo;
		// The serialized form alternates keys and path lists, so a valid store always decodes to
		// an even count.
		List<String> raw = decodeNetstrings(s);
		assert (raw.size() % 2 == 0);
		dataStore = new HashMap<String, List<String>>();
		for (Iterator<String> i = raw.iterator(); i.hasNext();) {
			String key = i.next();
			// An odd count makes this next() throw NoSuchElementException.
			String value = i.next();
			dataStore.put(key, FileChooserButton.splitPathList(value));
		}
	}

	/**
	 * Serialization
	 */
	@Override
	public String toString () {
		// Get all the current data into the hash table. Before update is first called there is no
		// key, and nothing is stored for the combo.
		if (currentKey != null) {
			dataStore.put(currentKey, Arrays.asList(combo.getItems()));
		}

		// iterate over entries in the hash and put them into a flat structure.
		Set<Map.Entry<String, List<String>>> entries = dataStore.entrySet();
		// Each map entry becomes two netstrings: the key, then its items joined with
		// PATH_DELIMITER.
		List<String> entryArray = new ArrayList<String>(entries.size() * 2);
		for (Map.Entry<String, List<String>> entry : entries) {
			entryArray.add(entry.getKey());
			StringBuffer value = new StringBuffer();
			for (String s : entry.getValue()) {
				value.append(s);
				// A delimiter also follows the last item. splitPathList drops empty tokens, so it
				// adds no empty entry on reload.
				value.append(FileChooserButton.PATH_DELIMITER);
			}
			entryArray.add(value.toString());
		}

		// finally, pack up the entries using netstrings for serialization
		String result = encodeNetstrings(entryArray);
		return result;
	}

	/**
	 * Shows the given value followed by the entries saved under the key.
	 *
	 * @param key Associative index.  For example, example.vmss or foo.vmdx.
	 */
	public void update (String value, String key) {
		// toString() later saves the combo items under this key. Before update is first called,
		// they are not stored.
		currentKey = key;

		// clear out the SWT elements
		combo.removeAll();

		// and put the contents of the associated data structure in
		if (value.length() > 0) {
			// An empty value is set as the text but not added as an item, so blanks are not
			// remembered.
			combo.add(value);
		}
		combo.setText(value);

		// and add the saved elements
		List<String> saved = dataStore.get(key);
		if (saved != null) {
			for (String s : saved) {
				// don't have duplicates
				if (!s.equals(value)) {
					combo.add(s);
				}
			}
		}
	}

}
