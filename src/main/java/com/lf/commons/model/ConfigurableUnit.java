package com.lf.commons.model;

import com.lf.commons.config.Configuration;

/**
 * A unit of an application that reads its state from a configuration and stores it back,
 * cached by id in the application model.
 */
public interface ConfigurableUnit
{
	/** Configures the unit from the configuration offered */
	public void configureUnit(String id, Configuration config);

	/** Stores the unit to the configuration */
	public void storeUnit(String id, Configuration config);

	/** The unit was registered with the model */
	public void unitRegistered(ApplicationModel model, String id);

	/** The unit was unregistered from the model */
	public void unitUnregistered(ApplicationModel model, String id);
}
