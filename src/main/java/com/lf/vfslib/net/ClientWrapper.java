package com.lf.vfslib.net;

/**
 * A client wrapper per instance of VFS. Implemented by net based wrapper classes which also support pooling
 */
public interface ClientWrapper {

	/**
	 * Returns a unique String identifying the client. For connection based clients the id should at least contain the host name, so clients can be aggregated
	 * (e.g. for pooling) by host and/or unique connection
	 * @return
	 */
	public String getURLID();

	/**
	 * Disconnect the client wrapper from the server. This releases all allocated resources, like connections, threads etc.
	 * @return {@code true} in case the client was disconnected successfully, else {@code false} (e.g. in case no connection
	 * exists so no need to disconnect from the server)
	 */
	public boolean disconnectClient();
}
