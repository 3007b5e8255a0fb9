// Stand-in for the IM toolkit: the user a name resolved to, or why it did not.
package com.lotus.sametime.commui;

import com.lotus.sametime.core.types.STUser;

public class ResolveViewEvent extends java.util.EventObject {
	private final STUser user;
	private final String reason;

	public ResolveViewEvent(Object source, STUser user, String reason) {
		super(source);
		this.user = user;
		this.reason = reason;
	}

	public STUser getUser() {
		return user;
	}

	public String getReason() {
		return reason;
	}
}
