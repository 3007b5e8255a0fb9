// Stand-in for the IM toolkit: a user's status, a type code and its description.
package com.lotus.sametime.core.types;

public class STUserStatus {
	private final short statusType;
	private final int time;
	private final String description;

	public STUserStatus(short statusType, int time, String description) {
		this.statusType = statusType;
		this.time = time;
		this.description = description;
	}

	public short getStatusType() {
		return statusType;
	}

	public String getDescription() {
		return description;
	}
}
