/*
 * Lets a cache release a managed object only once its last request lies at least the set number of
 * minutes in the past; an object that has never been requested is kept.
 */
package com.lf.commons.lang.strategy;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.i18n.Localize;
import com.lf.commons.lang.ManagedObject;
import com.lf.commons.lang.ReleaseStrategy;

import java.beans.Beans;
import java.util.Date;

/**
 * A cache strategy which allows the cached object
 * only to be released after a specific timeout time span.
 * 
 */
public class TimeoutStrategy implements ReleaseStrategy {

	/**
	 * Timeout in minutes; with 0 any object that has been requested can be released at once.
	 */
	protected int timeout = 0;

	@Localize({
		@Localize.Variable(name="TIMEOUT", value="Timeout (%minutes% min)")
	})
	public TimeoutStrategy() throws InstantiationException {
		super();
		// Check unwanted instantiation
		if (!Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	public TimeoutStrategy(int timeout) {
		super();
		this.timeout = timeout;
	}

	@Override
	public boolean canRelease(ManagedObject object) {
		if (object.lastRequest != null) {
			Date now = new Date();
			// Minutes become milliseconds, e.g. a timeout of 5 gives 300000.
			return (now.getTime()-object.lastRequest.getTime() >= (this.timeout*60000));
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		String text = CommonsSettings.getUserText(TimeoutStrategy.class, "TIMEOUT");
		return text.replaceAll("(%minutes%)", String.valueOf(this.timeout));
	}

}
