// Stand-in for the IM toolkit: receives changes of an awareness view; override what is needed.
package com.lotus.sametime.awarenessui;

public class AwarenessViewAdapter {
	public void selectionChanged(AwarenessViewEvent ev) {
	}
}
