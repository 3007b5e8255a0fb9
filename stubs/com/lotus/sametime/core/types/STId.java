// Stand-in for the IM toolkit: a user id within a community.
package com.lotus.sametime.core.types;

public class STId {
	private final String id;
	private final String communityId;

	public STId(String id, String communityId) {
		this.id = id;
		this.communityId = communityId;
	}

	public String getId() {
		return id;
	}
}
