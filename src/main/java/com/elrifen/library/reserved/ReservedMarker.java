package com.elrifen.library.reserved;

/**
 * Holds no state and defines nothing beyond a public no-argument constructor.
 */
public final class ReservedMarker {
	public ReservedMarker() {
	}
}
