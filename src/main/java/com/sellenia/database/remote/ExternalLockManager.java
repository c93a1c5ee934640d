/*
 * Holds at most one exclusive lock over a DatabaseConnection for the whole process, with a time
 * limit. Expiry is checked lazily: hasActiveLock, called from hasLock, removeLock and addLock,
 * moves a timed-out lock into a map keyed by connection ID so hadLock can later report that a
 * connection's lock lapsed. All instance methods are synchronized on the single instance, so each
 * check and change of the lock happens atomically.
 */
package com.sellenia.database.remote;

import java.util.HashMap;

import org.apache.log4j.Logger;

//Singleton class
public class ExternalLockManager {
	private static Logger logger = Logger.getLogger("com.sellenia.db"); 
		/**
		 * Lock lifetime in milliseconds: a lock taken at t=1000 is still active at 31000 and
		 * expired from 31001, because the check uses a strict greater-than.
		 */
		protected int DBConnectionTimeout = 30000;	//30 seconds
	
	private static ExternalLockManager externalLockManager = null;
	/**
	 * Connection ID to expired Lock; a later expiry for the same ID overwrites the entry, and
	 * entries leave only through removeLock.
	 */
	private HashMap expiredLocks = new HashMap(); 
	private Lock lock = null;

	public static synchronized ExternalLockManager getInstance() {
		if (externalLockManager == null) {
			externalLockManager = new ExternalLockManager();
		}
		return externalLockManager;
	}
	
	private ExternalLockManager() {
		//Do nothing
	}

	private synchronized boolean hasActiveLock() {
		if (lock == null) return false;
		if (System.currentTimeMillis() > lock.lockedTime + DBConnectionTimeout) {
			logger.debug("ExternalLockManager: Current lock for connection: " + lock.connection.getID() + " just expired, return false");
			this.expiredLocks.put(lock.connection.getID(), this.lock);
			this.lock = null;
			return false;
		} else {
			logger.debug("ExternalLockManager: has an active lock for connection: " +  lock.connection.getID());
			return true;
		}
	}
	public synchronized boolean hasLock(DatabaseConnection connection) {
		// Connections are compared by identity, not equals.
		if (hasActiveLock() && lock.connection == connection) {
			logger.debug("ExternalLockManager: connection: " + connection.getID() + " has active lock");
			return true;
		}
		logger.debug("ExternalLockManager: connection: " + connection.getID() + " doesn't have active lock");
		return false;
	}
	public synchronized boolean hadLock(DatabaseConnection connection) {
		if (this.expiredLocks.containsKey(connection.getID())) {
			logger.debug("ExternalLockManager: connection: " + connection.getID() + " had an expired lock");
			return true;
		}
		logger.debug("ExternalLockManager: connection: " + connection.getID() + " had no expired lock");
		return false;
	}
	
	/**
	 * An active lock held by another connection is left alone; then only this connection's expired
	 * entry, if any, is cleared.
	 */
	public synchronized void removeLock(DatabaseConnection connection) {
		if (hasActiveLock() && lock.connection == connection) {
			logger.debug("ExternalLockManager: current lock exists, removing it");
			this.lock = null;
		} else 
		if (hadLock(connection)) {
			logger.debug("ExternalLockManager: current lock " + connection.getID() + " doesn't exist, but an exdpired one does, removing it from expired list");
			this.expiredLocks.remove(connection.getID());
		}
	}
	
	/**
	 * True when the lock is granted or refreshed, false while another connection holds an
	 * unexpired lock; granting leaves this connection's expired entry in place.
	 */
	public synchronized boolean addLock(DatabaseConnection connection) {
		if (!hasActiveLock()) {
			logger.debug("ExternalLockManager: connection " + connection.getID() + " gets a new lock");
			lock = new Lock(connection, System.currentTimeMillis()); 
			return true;
		} else 
		if (lock.connection == connection) {		//the connection already holds the lock, only refresh its timestamp
			lock.lockedTime = System.currentTimeMillis();
			logger.debug("ExternalLockManager: connection " + connection.getID() + " already has the current lock, update the timestamp");
			return true;
		} 
		logger.debug("ExternalLockManager: connection " + connection.getID() + " can't obtain the lock");
		return false;
	}
	private static class Lock {
		public DatabaseConnection connection;
		public long lockedTime; 
		public Lock(DatabaseConnection connection, long time) {
			lockedTime = time;
			this.connection = connection;
		}
		public String toString() {
			return connection + "" + lockedTime;
		}
	}
	
}
