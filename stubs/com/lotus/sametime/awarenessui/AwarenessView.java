// Stand-in for the IM toolkit: a view of watched users, with its model and controller.
package com.lotus.sametime.awarenessui;

import com.lotus.sametime.awarenessui.av.AVController;

public interface AwarenessView {
	java.util.Vector getModel();

	void setController(AVController controller);
}
