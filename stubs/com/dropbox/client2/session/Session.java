/*
 * Stand-in for the Dropbox SDK's session type.
 */
package com.dropbox.client2.session;

public interface Session {
	enum AccessType {
		DROPBOX,
		APP_FOLDER
	}

	/** True once the session holds an access token. */
	boolean isLinked();
}
