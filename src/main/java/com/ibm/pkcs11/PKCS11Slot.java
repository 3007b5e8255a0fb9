package com.ibm.pkcs11;

/**
 * A slot of a <code>PKCS&nbsp;#11</code> library, known by its slot ID.
 */
public class PKCS11Slot {
	private final long id;

/**
 * Constructor for the slot with the given ID.
 * @param id    the <code>CK_SLOT_ID</code> of the slot.
 */
	public PKCS11Slot(long id) {
		this.id = id;
	}

/**
 * Return the slot ID.
 * @return    the <code>CK_SLOT_ID</code> of this slot.
 */
	public long getID() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof PKCS11Slot && ((PKCS11Slot) o).id == id;
	}

	public int hashCode() {
		return Long.hashCode(id);
	}

	public String toString() {
		return "Slot " + id;
	}
}
