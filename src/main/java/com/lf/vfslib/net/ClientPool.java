package com.lf.vfslib.net;

import com.lf.commons.lang.FactoryManager;
import com.lf.commons.lang.JavaUtils;
import com.lf.commons.lang.ManagedFactory;
import com.lf.commons.lang.ManagedObject;
import com.lf.commons.lang.OrderedHashtable;
import com.lf.commons.lang.StringUtils;
import com.lf.commons.lang.strategy.TimeoutStrategy;
import com.lf.vfslib.core.VFSLibSettings;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

/**
 * A pooling factory for connection based virtual filesystem clients. To obtain the shared instance of this class, use {@link #getSharedInstance()}.<br>
 * Clients implementing {@link ClientWrapper} can be put into the pool via {@link #addClient(ClientWrapper)}. The factory will store the last request
 * date for each client, along with a {@code requestCount} value denoting how often the client was requested from the pool. Therefore, it can be used in
 * combination with a strategy implementation. The {@link TimeoutStrategy} may be sufficient for usual cases to clear up clients
 * which are not used anymore.<br>
 * The pooling factory guarantees that a previously used client is not handed out again before calling {@link #unlockClient(ClientWrapper)} on the same client
 * instance. To support debugging (especially in multithreaded environment with wrong unlocking behaviour),
 * the factory offers a {@link ClientPool#debugPrint()} method which denotes all VFS clients managed by the pool and if they are locked. For locked clients, it prints out the stacktrace
 * where the client was fetched from the pool.
 * @see ManagedFactory
 */
public class ClientPool extends ManagedFactory {

	/** The strategy used for all managed objects created in this factory; uses a timeout value of {@code 10} */
	protected static TimeoutStrategy STRATEGY = new TimeoutStrategy( 10 );
	/** The shared instance, which is also registered at {@link FactoryManager}, or {@code null} if none was created yet */
	protected static ClientPool sharedInstance;
	/** The pool for currently cached VFS clients. Keys refer to the (base) URL, the values to all instances registered each */
	protected Hashtable<String, Vector<ManagedObject>> cachePool = null;
	/** The list of locked VFS clients in the pool */
	private Vector<ClientWrapper> cacheLocked;
	/** The stacktraces of accesses from which the client was acquired by the caller */
	private Hashtable<ClientWrapper, StackTraceElement[]> cacheLockedBy;

	/**
	 * Creates a new factory instance
	 */
	public ClientPool() {
		// The instance is registered with FactoryManager on construction, so every ClientPool, not
		// just the shared one, becomes known there.
		FactoryManager.registerFactory( this );
		cachePool = new Hashtable<String, Vector<ManagedObject>>( 0 );
		cacheLocked = new Vector<ClientWrapper>( 0 );
		cacheLockedBy = new Hashtable<ClientWrapper, StackTraceElement[]>( 0 );
	}

	/**
	 * Clears the pool on garbage collection
	 * @see Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// clear the pool
		Enumeration<String> en = cachePool.keys();
		while( en.hasMoreElements() ) {
			Vector<ManagedObject> pool = cachePool.get( en.nextElement() );
			int size = pool.size();
			for( int i = 0 ; i < size ; i++ ) {
				// Every pooled client is disconnected before the vectors are emptied, whether it
				// is locked or not, since the pool instance itself is going away.
				ClientWrapper client = (ClientWrapper) pool.elementAt( i ).object;
				client.disconnectClient();
			}
			pool.removeAllElements();
		}
		cachePool.clear();
		// clear lists pointing against the pool
		cacheLocked.removeAllElements();
		cacheLockedBy.clear();
	}

	/**
	 * Returns the single shared instance for this factory
	 */
	public synchronized static ClientPool getSharedInstance() {
		// Created lazily under the class lock, so concurrent first calls still produce exactly one
		// shared instance.
		return sharedInstance == null ? sharedInstance = new ClientPool() : sharedInstance;
	}

	/**
	 * Returns a cached client for the given URI, and locks its access. The client can be unlocked via {@link #unlockClient(ClientWrapper)} - note that using {@link #addClient(ClientWrapper)}
	 * already locks the added client! The locked client keeps a stack trace which can be printed via {@link #debugPrint()}.<br>
	 * If no cached client for the URI is available, {@code null} will be returned
	 * @see ManagedFactory#request(Object)
	 * @param id
	 * @return
	 */
	@Override
	public synchronized Object request( Object id ) {
		// Non-string IDs are turned into their string form, so they must match what getURLID()
		// returned when the client was added.
		String url = id instanceof String ? (String) id : String.valueOf( id );
		Vector<ManagedObject> pool = cachePool.get( url );
		if( pool != null ) {
			int size = pool.size();
			for( int i = 0 ; i < size ; i++ ) {
				ManagedObject managed = pool.elementAt( i );
				ClientWrapper client = (ClientWrapper) managed.object;
				// Locking is tracked by identity in cacheLocked rather than on the managed object,
				// so the first unlocked entry for this URL is handed out and stays reserved until
				// unlockClient() is called with the same instance.
				if( !cacheLocked.contains( client ) ) {
					VFSLibSettings.log( Level.CONFIG, "Recycled client " + url + " (" + Integer.toHexString( client.hashCode() ) + ") from pool" );
					cacheLocked.addElement( client );
					// The stack trace is kept only so debugPrint() can show where a still-locked
					// client was taken from; unlockClient() removes it again, so this table holds
					// exactly the locked clients.
					cacheLockedBy.put( client, Thread.currentThread().getStackTrace() );
					managed.lastRequest = new Date();
					managed.requestCount++;
					return client;
				}
			}
		} else {
			// A miss still creates an empty pool for the URL, so later lookups find a key and
			// addClient() can append to it directly; callers must create a client themselves and
			// register it via addClient() when null comes back.
			pool = new Vector<ManagedObject>( 0 );
			cachePool.put( url, pool );
		}
		return null;
	}

	/**
	 * Returns a client out of the shared factory instance (which is guaranteed to be NOT in use otherwise). It is shorthand for retrieving the shared instance via
	 * {@link ClientPool#getSharedInstance()}, and accessing it via {@link ClientPool#request(Object)}.<br>
	 * If a client cannot be retrieved from the pool {@code null} is returned; the returned client is locked, so to be able to reuse it you need to unlock the client via
	 * {@link ClientPool#unlockClient(ClientWrapper)} on the shared factory instance.
	 * @param url
	 * @return
	 */
	public ClientWrapper getFreeClient( String url ) {
		// This always goes to the shared instance, not to the instance it is called on, so the
		// matching unlockClient() must also be called on the shared instance.
		return (ClientWrapper) getSharedInstance().request( url );
	}

	/**
	 * Puts a new client to the pool and locks it
	 * @param client
	 */
	public synchronized void addClient( ClientWrapper client ) {
		try {
			String url = client.getURLID();
			Vector<ManagedObject> pool = cachePool.get( url );
			if( pool == null ) {
				pool = new Vector<ManagedObject>( 0 );
				cachePool.put( url, pool );
			}
			String clazz = client.getClass().getName();
			// The two trailing zeros are the initial counters; requestCount is raised to 1 below,
			// because adding counts as the first request for the strategy.
			ManagedObject managed = new ManagedObject( client/* obj */, url/* key */, clazz/* keyClass */, STRATEGY/* strategy */,
					new Date()/* creation date */, 0, 0);
			pool.addElement( managed );
			// mark client as "in use" directly (so it won't get re-used by other worker threads while it gets set up for usage)
			cacheLocked.addElement( client );
			cacheLockedBy.put( client, Thread.currentThread().getStackTrace() );
			managed.lastRequest = new Date();
			managed.requestCount++;
			VFSLibSettings.log( Level.CONFIG, "Added new client " + url + " (" + Integer.toHexString( client.hashCode() ) + ") to pool" );
		} catch( Exception e ) {
			;
		}
	}

	/**
	 * Releases locking of the given client to allow further accesses to it. Calling it several times
	 * won't make any harm independ from the previous locking state.<br>
	 * To debug and identify wrong locking of clients, you can make use of {@link #debugPrint()} to receive details on
	 * the currently locked clients, and from where they have been locked from
	 * @param client
	 * @return {@code true} in case the client could be unlocked successfully, else {@code false} indicates that the client was not locked or has not been
	 * part of the pool
	 */
	public synchronized boolean unlockClient( ClientWrapper client ) {
		if( client == null ) return false;
		try {
			ManagedObject managed = findManagedObject( client );
			// Both checks are needed: a client not in the pool, or one that is already unlocked,
			// returns false, so repeated unlock calls have no further effect.
			if( managed == null || !cacheLocked.contains( client ) ) return false;
			cacheLocked.removeElement( client );
			cacheLockedBy.remove( client );
			// Unlocking refreshes lastRequest, so a timeout strategy measures idle time from the
			// moment of release rather than from the moment it was taken.
			managed.lastRequest = new Date();
			VFSLibSettings.log( Level.CONFIG, "Unlocked client " + client.toString() + " (" + Integer.toHexString( client.hashCode() ) + ") in pool" );
			return true;
		} catch( Exception e ) {
			return false;
		}
	}

	/**
	 * Searches for the managed object holding the given client in the pool
	 * @return A managed object refering to the client if found, else {@code null}
	 */
	private ManagedObject findManagedObject( ClientWrapper client ) {
		Enumeration<String> keys = cachePool.keys();
		while( keys.hasMoreElements() ) {
			String uri = keys.nextElement();
			Vector<ManagedObject> pool = cachePool.get( uri );
			for( ManagedObject managed : pool ) {
				ClientWrapper nextclient = (ClientWrapper) managed.object;
				// The comparison is by reference, matching how cacheLocked tracks instances, so
				// two distinct clients that are equal by equals() are still told apart here.
				if( nextclient == client ) return managed;
			}
		}
		return null;
	}

	/**
	 * Identifies whether the client denoted by the ID can be released from the pool; always {@code true}
	 * @see ManagedFactory#canRelease(Object)
	 * @param id
	 * @return
	 */
	@Override
	public synchronized boolean canRelease( Object id ) {
		return true;
	}

	/**
	 * Disposes all non-locked clients with the given ID from the pool. {@link ClientWrapper#disconnectClient()} will be called on each disposed client.
	 * @see ManagedFactory#release(Object)
	 * @param id
	 */
	@Override
	public synchronized void release( Object id ) {
		String url = id instanceof String ? (String) id : String.valueOf( id );
		Vector<ManagedObject> pool = cachePool.get( url );
		if( pool != null ) {
			// Candidates are collected first and removed afterwards, because removing from pool
			// inside the for-each loop would make its iterator fail.
			Vector<ManagedObject> toremove = new Vector<ManagedObject>( 0 );
			for( ManagedObject managed : pool ) {
				ClientWrapper client = (ClientWrapper) managed.object;
				// Locked clients are skipped and stay in the pool, so one call may leave entries
				// behind; the empty vector for the URL is also kept.
				if( !cacheLocked.contains( client ) ) toremove.addElement( managed );
			}
			for( ManagedObject managed : toremove ) {
				ClientWrapper client = (ClientWrapper) managed.object;
				client.disconnectClient();
				pool.remove( managed );
				VFSLibSettings.log( Level.CONFIG, "Released object " + client.toString() );
			}
			toremove.removeAllElements();
		}
	}

	/**
	 * Releases all objects in the pool.<br>
	 * Note that locked clients will not be disposed from the pool, but only non-locked ones, so you need to re-try in case you need to clear up the complete pool.
	 * @see ManagedFactory#releaseForced()
	 */
	@Override
	public synchronized void releaseForced() {
		Enumeration<String> en = cachePool.keys();
		while( en.hasMoreElements() ) {
			String url = en.nextElement();
			// This calls release(String) for every key, so only unlocked clients are disconnected
			// and removed; locked ones remain until unlocked and released again.
			release( url );
		}
	}

	/**
	 * Checks and identifies a set of clients to be dropped by consulting the strategy assigned to the client.<br>
	 * If a client holds no strategy, it won't be dropped - still, locked clients will never get dropped from the pool!
	 * @see ManagedFactory#releaseByStrategy()
	 */
	@Override
	public synchronized void releaseByStrategy() {
		Enumeration<String> en = cachePool.keys();
		while( en.hasMoreElements() ) {
			String url = en.nextElement();
			Vector<ManagedObject> pool = cachePool.get( url );
			Vector<ManagedObject> toremove = new Vector<ManagedObject>( 0 );
			for( ManagedObject managed : pool ) {
				ClientWrapper client = (ClientWrapper) managed.object;
				// A client is dropped only when it is unlocked and has a strategy that agrees;
				// clients added via addClient() always carry STRATEGY, a timeout of 10.
				if( client != null && !cacheLocked.contains( client ) && managed.strategy != null
						&& managed.strategy.canRelease( managed ) ) {
					toremove.addElement( managed );
				}
			}
			for( ManagedObject managed : toremove ) {
				ClientWrapper client = (ClientWrapper) managed.object;
				client.disconnectClient();
				pool.remove( managed );
				VFSLibSettings.log( Level.CONFIG, "Released object " + client.toString() + " by strategy" );
			}
			toremove.removeAllElements();
		}
	}

	/**
	 * Cleanup is done on each disposal (see {@link #release(Object)}) - so this method is empty
	 * @see ManagedFactory#cleanup(Object)
	 * @param id
	 */
	@Override
	public synchronized void cleanup( Object id ) {
		;
	}

	/**
	 * Returns {@code true} whenever there is at least one client instance available in the pool which is not locked yet
	 * @see ManagedFactory#hasSharedInstance(Object)
	 * @param id
	 * @return
	 */
	@Override
	public synchronized boolean hasSharedInstance( Object id ) {
		String url = id instanceof String ? (String) id : String.valueOf( id );
		Vector<ManagedObject> pool = cachePool.get( url );
		// True only if at least one client for the URL is not locked; an unknown URL or one with
		// an empty pool gives false.
		if( pool != null && !pool.isEmpty() ) {
			for( ManagedObject managed : pool ) {
				ClientWrapper client = (ClientWrapper) managed.object;
				if( !cacheLocked.contains( client ) ) return true;
			}
		}
		return false;
	}

	/**
	 * Returns all registered clients, sorted by their URL ID
	 * @see ManagedFactory#getRegisteredObjects()
	 * @return
	 */
	@Override
	public synchronized ManagedObject[] getRegisteredObjects() {
		// fetch all clients including their URI
		Vector<ManagedObject> sorter = new Vector<ManagedObject>( 0 );
		Enumeration<String> en = cachePool.keys();
		while( en.hasMoreElements() ) {
			String url = en.nextElement();
			Vector<ManagedObject> pool = cachePool.get( url );
			for( ManagedObject managed : pool ) {
				sorter.addElement( managed );
			}
		}
		// sort by URI key
		Comparator<ManagedObject> comparator = new Comparator<ManagedObject>() {
			@Override
			public int compare( ManagedObject o1, ManagedObject o2 ) {
				String name1 = ( (ClientWrapper) o1.object ).getURLID();
				String name2 = ( (ClientWrapper) o2.object ).getURLID();
				// Sorting uses the URL ID of each client, so entries with the same URL keep their
				// relative order, as Collections.sort is stable.
				return name1.compareTo( name2 );
			}
		};
		Collections.sort( sorter, comparator );
		// add all clients to the array
		int size = sorter.size();
		ManagedObject[] array = new ManagedObject[size];
		for( int i = 0 ; i < size ; i++ ) {
			array[i] = sorter.elementAt( i );
		}
		sorter.removeAllElements();
		return array;
	}

	/**
	 * Does nothing; a VFS client is added to the pool using {@link ClientPool#addClient(ClientWrapper)}.
	 * @see ManagedFactory#set(Object, Object)
	 * @param id
	 * @param obj
	 */
	@Override
	public synchronized Object set( Object id, Object obj ) {
		return null;
	}

	/**
	 * Creates a debug output of the current pool
	 * @return
	 */
	public synchronized String debugPrint() {
		// Starts with zero rows; each pooled client appends a row of five columns: URL ID, class
		// name, hash, position such as 2/3 for the second of three entries, and lock state.
		Object[][] data = new Object[0][6];
		OrderedHashtable<String, StackTraceElement[]> cacheStacks = new OrderedHashtable<String, StackTraceElement[]>( 0 );
		StringBuilder builder = new StringBuilder( 0 );
		Enumeration<String> en = cachePool.keys();
		while( en.hasMoreElements() ) {
			String url = en.nextElement();
			Vector<ManagedObject> pool = cachePool.get( url );
			for( int i = 0 ; i < pool.size() ; i++ ) {
				ManagedObject managed = pool.elementAt( i );
				ClientWrapper client = (ClientWrapper) managed.object;
				boolean locked = cacheLocked.contains( client );
				String hashcode = Integer.toHexString( client.hashCode() );
				// store lock stacks for clients in use
				if( locked ) cacheStacks.put( hashcode, cacheLockedBy.get( client ) );
				Object[] row = { client.getURLID(), client.getClass().getName(), hashcode, String.valueOf( i + 1 ) + '/' + pool.size(), locked ? "locked" : "free" };
				data = (Object[][]) JavaUtils.addToArray( data, row );
			}
		}
		// With no rows the table is not built at all and a fixed message is returned instead.
		if( data.length >= 1 ) {
			builder.append( "\n\n" + StringUtils.assembleTable( data, 5, null ) );
			en = cacheStacks.keys();
			while( en.hasMoreElements() ) {
				String hashcode = en.nextElement();
				StackTraceElement[] trace = cacheStacks.get( hashcode );
				builder.append( "\nStack trace for client " + hashcode + ":\n\n" );
				for( int i = 0 ; i < trace.length ; i++ ) {
					builder.append( "\tat " + trace[i] + '\n' );
				}
			}
		} else {
			builder.append( "\n\nNo open VFS clients available\n" );
		}
		cacheStacks.clear();
		return builder.toString();
	}
}
