package com.valtavia.conference.db;

/**
 * Common base of the local (DBAdapter) and the remote (RemoteDBAdapter) database adapters.
 */
public abstract class SuperDBAdapter {

}
