/*
 * Declares a single complete() operation, plus a nested Observer type that has no members.
 */
package com.elrifen.library.lock;

public interface Completable {

	void complete();

	public interface Observer {

	}
}
