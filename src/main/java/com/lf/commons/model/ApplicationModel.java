package com.lf.commons.model;

import com.lf.commons.dialog.options.OptionsUnit;

import java.util.Hashtable;

/**
 * This class represents an abstract application model.
 * 
 */
public abstract class ApplicationModel {

	/** Holds the cached resource file unit objects by their id */
	protected Hashtable<String, ResourceFile> cacheResourceByID;

	/** Holds the cached configurable objects by their id */
	protected Hashtable<String, ConfigurableUnit> cacheConfigurablesByID;

	/** Holds the cached options unit objects by their id */
	protected Hashtable<String, OptionsUnit> cacheOptionUnitsByID;

	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		// Clears the caches so their entries are dropped even if the maps are still referenced
		// elsewhere.
		super.finalize();
		// Check the by resource cache
		if (this.cacheResourceByID != null) {
			this.cacheResourceByID.clear();
		}
		// Check the by configurable cache
		if (this.cacheConfigurablesByID != null) {
			this.cacheConfigurablesByID.clear();
		}
		// Check the by options unit cache
		if (this.cacheOptionUnitsByID != null) {
			this.cacheOptionUnitsByID.clear();
		}
	}

}
