package com.lf.commons.lang.strategy;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.i18n.Localize;
import com.lf.commons.lang.ManagedObject;
import com.lf.commons.lang.ReleaseStrategy;

/**
 * A cache strategy which simply never allows the managed
 * object to be released from the cache.
 * 
 */
public class NeverStrategy implements ReleaseStrategy {

	@Localize(
			@Localize.Variable(name="NEVER", value="Never")
	)
	public NeverStrategy() {
		super();
	}

	/**
	 * Managed objects under this strategy are kept for as long as the cache holds them.
	 */
	@Override
	public boolean canRelease(ManagedObject object) {
		return false;
	}

	@Override
	public String toString() {
		return CommonsSettings.getUserText(NeverStrategy.class, "NEVER");
	}

}
