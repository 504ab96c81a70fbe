/*
 * Declares an empty interface with no members.
 */
package com.mirafen.h;

public interface Marker {

}
