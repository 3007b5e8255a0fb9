// Stand-in for the IM toolkit: told whether a name was resolved to a user.
package com.lotus.sametime.commui;

public interface ResolveViewListener extends java.util.EventListener {
	void resolved(ResolveViewEvent ev);

	void resolveFailed(ResolveViewEvent ev);
}
