package com.ibm.pkcs11;

/**
 * Information about a <code>PKCS&nbsp;#11</code> library, as returned by
 * its <code>C_GetInfo</code> function.
 */
public class PKCS11Info {
	private int cryptokiVersion;
	private String manufacturerID;
	private int flags;
	private String libraryDescription;
	private int libraryVersion;

/**
 * Constructor for a new Info. Versions are in packed byte format.
 */
	public PKCS11Info(int cryptokiVersion, String manufacturerID, int flags,
			String libraryDescription, int libraryVersion) {
		this.cryptokiVersion = cryptokiVersion;
		this.manufacturerID = manufacturerID;
		this.flags = flags;
		this.libraryDescription = libraryDescription;
		this.libraryVersion = libraryVersion;
	}

/**
 * Return a human-readable representation of this library.
 * @return    a human-readable representation of this library.
 */
	public String toString() {
		return "Cryptoki version: " + PKCS11.versionString(cryptokiVersion)
			+ "\nManufacturer: " + manufacturerID
			+ "\nFlags: " + PKCS11.flagsToString(flags, new int[0], new String[0], "|")
			+ "\nDescription: " + libraryDescription
			+ "\nLibrary version: " + PKCS11.versionString(libraryVersion);
	}
}
