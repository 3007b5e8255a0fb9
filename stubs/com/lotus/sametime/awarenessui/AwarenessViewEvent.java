// Stand-in for the IM toolkit: a change of an awareness view.
package com.lotus.sametime.awarenessui;

public class AwarenessViewEvent extends java.util.EventObject {
	public AwarenessViewEvent(AwarenessView source) {
		super(source);
	}
}
