package com.xj.anylogic.engine.internal.support;

/**
 * A version number made of a major and a minor part.
 */
public final class Version implements Comparable  {
	/**
	 * Never assigned or read.
	 */
	@SuppressWarnings("unused")
	private static Version instance;

	public static final Version DEFAULT;
	public static final Version CURRENT;

	static
	{
		// Creates a 1.0 instance that is immediately discarded.
		new Version(1, 0);
		// DEFAULT and CURRENT refer to the same 1.1 instance.
		CURRENT = DEFAULT = new Version(1, 1);
	}

	private final int major;

	private final int minor;

	/**
	 * Construct with specified version number.
	 * 
	 * @param major The major version number.
	 * @param minor The minor version number within the major version.
	 */
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Get the major version number.
	 * 
	 * @return The major version number.
	 */
	public final int getMajor() {
		return major;
	}

	/**
	 * Returns the minor version number.
	 * 
	 * @return The minor version
	 */
	public final int getMinor() {
		return minor;
	}

	@Override
	public final int hashCode() {
		// Kept consistent with equals: both use only major and minor.
		final int prime = 31;
		int result = 1;
		result = prime * result + major;
		result = prime * result + minor;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		// Exact class match; since the class is final, this is the same as an instanceof check
		// apart from null.
		if(getClass() != obj.getClass())
			return false;
		Version other = (Version)obj;
		if(major != other.major)
			return false;
		if(minor != other.minor)
			return false;
		return true;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(major);
		sb.append(".");
		sb.append(minor);
		return sb.toString();
	}

	/**
	 * Orders by major first and only then by minor, so 2.0 comes after 1.9. Converting the ints to
	 * double keeps them exact.
	 */
	private int compareVersions(Version other) {
		int compare = Double.compare(this.major, other.major);
		if(compare != 0)
			return compare;
		return Double.compare(this.minor, other.minor);
	}

	/**
	 * Returns true if this version precedes the the others version or false
	 * otherwise
	 * 
	 * @param other The other version
	 * @return true if this version is less than other
	 */
	public final boolean isBefore(Version other) {
		if(compareVersions(other) < 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Not called by any method in this class.
	 */
	private boolean isAfter(Version other) {
		if(compareVersions(other) > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns true if this version is at the same or a later version as the
	 * other version or false otherwise.
	 * 
	 * @param other The other version
	 * @return true if this version is at or after the other version.
	 */
	public final boolean isAtLeast(Version other) {
		return !isBefore(other);
	}

	/**
	 * Returns true if this version is compatible with other version.
	 * Two versions are compatible if they have the same major version
	 * number and this minor version is not below the other's.
	 * 
	 * @param other The other version
	 * @return true if this version is compatible with the other version.
	 */
	public final boolean isCompatibleWith(Version other) {
		// Unlike isAtLeast, a higher major does not count: 2.0 is not compatible with 1.5.
		return this.major == other.major && this.minor >= other.minor;
	}

	@Override
	public final int compareTo(Object o) {
		// Throws ClassCastException when o is not a Version.
		return compareVersions((Version)o);
	}

}
