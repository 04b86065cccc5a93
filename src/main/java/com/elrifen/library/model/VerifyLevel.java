/*
 * Two-level verification setting, LOW or HIGH, carrying no extra data.
 */
package com.elrifen.library.model;

public enum VerifyLevel {
	LOW,
    HIGH;
}
