package com.lf.commons.msg;

import java.util.Hashtable;

/**
 * This class represents a simple factory to create message
 * code objects. The class is fully thread save.
 * <br>Each created object will be only created once during
 * the runtime lifetime. On any future <code>create</code>
 * call this factory will return the same object without
 * creating a new one on the heap machine.
 * 
 */
public class MessageFactory {

	protected static final Hashtable<String, MessageCodes> mcodesByID;

	/* Static initializations */
	static {
		mcodesByID = new Hashtable<String, MessageCodes>(0);
	}

	/**
	 * Creates a new message codes object for the given
	 * identifier. If the object was already created then
	 * the previously one is returned.
	 * <bR>The call is fully thread save.
	 * 
	 * @param id the required message code identifier
	 * @param base the message code properties files base path
	 * @param loader the class or filesystem manager object
	 * @return the created message codes object
	 */
	public static MessageCodes createMessageCodes(String id, String base, Object loader) {
		// Locking the shared map makes the lookup and insert one step, so two threads cannot both
		// create codes for one id.
		synchronized(mcodesByID) {
			// Try to get the already existing object
			MessageCodes mcodes = mcodesByID.get(id);
			// Also build and force create the object ?
			if (mcodes == null) {
				// Create the message codes object
				mcodes = new MessageCodes(id, base, loader);
				// Remember it in the global cache
				mcodesByID.put(id, mcodes);
			}
			return mcodes;
		}
	}

}
