/*
 * Base for three-part version numbers, with value equality over major, minor and patch and a
 * process-wide serial counter.
 */
package com.mirafen.core;

public abstract class Version {
	protected Version(int m1, int m2, int m3) {
		major = m1;
		minor = m2;
		patch = m3;
	}

	public int major;

	public int minor;

	public int patch;

	private static int serialCounter = 1;

	/**
	 * Synchronized so concurrent callers get distinct serials, starting at 1.
	 */
	protected static synchronized int nextSerial() {
		return serialCounter++;
	}
	
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof Version))
			return false;
		Version that = (Version)other;
        return (this.minor==that.minor && this.patch==that.patch && this.major==that.major);
	}

	public int hashCode() {
		// Equal versions hash equally; XOR ignores order, so 1.2.3 and 3.2.1 both hash to 0.
		return minor ^ patch ^ major;
	}
}
