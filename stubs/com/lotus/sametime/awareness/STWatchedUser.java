// Stand-in for the IM toolkit: a user on an awareness list.
package com.lotus.sametime.awareness;

import com.lotus.sametime.core.types.STUser;

public class STWatchedUser extends STUser {
	public STWatchedUser(STUser user) {
		super(user.getId(), user.getName(), "");
	}
}
