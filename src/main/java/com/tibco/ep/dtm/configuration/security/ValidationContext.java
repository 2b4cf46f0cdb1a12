package com.tibco.ep.dtm.configuration.security;

import java.util.HashMap;
import java.util.Map;

public class ValidationContext {

	/**
	 * A map of all privilege settings. The name is not qualified by scope since the
	 * entire map is always dealt with and this speeds up identification of objects
	 * reference by other objects;
	 */
	final Map<String, PrivilegeSettings> allNamedPrivilegeSettings = new HashMap<>();

	ValidationContext() {
	}

	/**
	 * Returns the live map, not a copy; changes are seen everywhere.
	 */
	Map<String, PrivilegeSettings> getAllNamedPrivilegeSettings() {
		return allNamedPrivilegeSettings;
	}

}
