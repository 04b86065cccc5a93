package com.elrifen.library.reserved;

/**
 * The info.json of a firmware package: normal names the image file that the package holds.
 */
public final class ReservedMarker {
	public String normal;

	public ReservedMarker() {
	}
}
