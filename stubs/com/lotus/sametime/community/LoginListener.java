// Stand-in for the IM toolkit: told when the community service logs in or out.
package com.lotus.sametime.community;

public interface LoginListener extends java.util.EventListener {
	void loggedIn(LoginEvent e);

	void loggedOut(LoginEvent e);
}
