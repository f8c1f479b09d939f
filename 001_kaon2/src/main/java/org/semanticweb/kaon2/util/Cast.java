package org.semanticweb.kaon2.util;

/**
 * Used to suppress the traditional Java compiler warnings in unchecked
 * casts to generic types.
 * 
 */

public class Cast {
	public static final <T> T cast(Object o) {
		return ((T)o);
	}
}
