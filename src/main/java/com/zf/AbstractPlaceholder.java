/*
 * Declares an abstract class with no members, so it can only serve as a supertype.
 */
package com.zf;

public abstract class AbstractPlaceholder {
	
}
