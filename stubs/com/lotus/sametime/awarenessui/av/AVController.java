// Stand-in for the IM toolkit: the controller of an awareness view, over the view's model.
package com.lotus.sametime.awarenessui.av;

public class AVController {
	private final java.util.Vector model;

	public AVController(java.util.Vector model) {
		this.model = model;
	}
}
