/*
 * Holds a major.minor version pair that can be ordered, printed and parsed, with 0.0 serving as
 * the unknown marker.
 */
package com.tellafen.crypto;

public class Version implements Comparable<Version> {

	private int majorVersion;
	private int minorVersion;

	public Version(int majorVersion, int minorVersion) {
		super();
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	@Override
	public int compareTo(Version v) {
		// Compares major first and falls back to minor only on a tie, so 2.1 against 2.3 gives -1
		// and 3.0 against 2.9 gives 1.
		int i = 1;
		if (this.majorVersion > v.majorVersion)
			i = 1;
		else if (this.majorVersion < v.majorVersion)
			i = -1;
		else if (this.minorVersion > v.minorVersion)
			i = 1;
		else if (this.minorVersion < v.minorVersion)
			i = -1;
		else if (this.minorVersion == v.minorVersion)
			i = 0;

		return i;
	}

	@Override
	public String toString() {
		// Any version equal to 0.0 prints as unknown, not only the UNKNOWN instance.
		if (this.compareTo(UNKNOWN) == 0)
			return "unknown";
		else
			return this.majorVersion + "." + this.minorVersion;
	}

	public static Version parse(String str) throws IllegalArgumentException {
		// Needs exactly two dot-separated integers: "1.2.3" or "12" fail the length check, and
		// "a.1" fails parsing and is rethrown with the same message.
		String[] v = str.split("\\.");
		if (v.length != 2)
			throw new IllegalArgumentException("version format error: " + str);

		try {
			int majorVersion = Integer.parseInt(v[0]);
			int minorVersion = Integer.parseInt(v[1]);
			return new Version(majorVersion, minorVersion);
		} catch (Exception e) {
			throw new IllegalArgumentException("version format error: " + str);
		}
	}

	public static final Version UNKNOWN = new Version(0, 0);
}
