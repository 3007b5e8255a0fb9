// Stand-in for the IM toolkit: a login or logout of a community service.
package com.lotus.sametime.community;

public class LoginEvent extends java.util.EventObject {
	public LoginEvent(CommunityService source) {
		super(source);
	}
}
