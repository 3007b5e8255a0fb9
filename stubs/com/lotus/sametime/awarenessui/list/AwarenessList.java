// Stand-in for the IM toolkit: a list of watched users, as an AWT component.
package com.lotus.sametime.awarenessui.list;

import com.lotus.sametime.awareness.STWatchedUser;
import com.lotus.sametime.awarenessui.AwarenessView;
import com.lotus.sametime.awarenessui.AwarenessViewAdapter;
import com.lotus.sametime.awarenessui.AwarenessViewEvent;
import com.lotus.sametime.awarenessui.av.AVController;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;
import java.awt.BorderLayout;
import java.awt.List;
import java.awt.Panel;
import java.util.Vector;

public class AwarenessList extends Panel implements AwarenessView {
	private final Vector<STWatchedUser> model = new Vector<>();
	private final Vector<AwarenessViewAdapter> listeners = new Vector<>();
	private final List list;
	private AVController controller;

	public AwarenessList(STSession session, boolean multipleSelections) {
		super(new BorderLayout());
		setName("AwarenessList");
		list = new List(10, multipleSelections);
		list.setName("AwarenessListItems");
		list.addItemListener(e -> {
			AwarenessViewEvent ev = new AwarenessViewEvent(this);
			for (AwarenessViewAdapter l : listeners.toArray(new AwarenessViewAdapter[0]))
				l.selectionChanged(ev);
		});
		add(list, BorderLayout.CENTER);
	}

	public void addAwarenessViewListener(AwarenessViewAdapter l) {
		listeners.add(l);
	}

	/** Adds the user unless one with the same id is on the list. */
	public void addUser(STUser user) {
		for (STWatchedUser u : model)
			if (u.getId().getId().equals(user.getId().getId()))
				return;
		model.add(new STWatchedUser(user));
		list.add(user.getName());
	}

	public void removeUsers(STWatchedUser[] users) {
		for (STWatchedUser u : users) {
			int i = model.indexOf(u);
			if (i >= 0) {
				model.remove(i);
				list.remove(i);
			}
		}
	}

	public STWatchedUser[] getItems() {
		return model.toArray(new STWatchedUser[0]);
	}

	public STWatchedUser[] getSelectedItems() {
		int[] sel = list.getSelectedIndexes();
		STWatchedUser[] users = new STWatchedUser[sel.length];
		for (int i = 0; i < sel.length; i++)
			users[i] = model.get(sel[i]);
		return users;
	}

	public Vector getModel() {
		return model;
	}

	public void setController(AVController controller) {
		this.controller = controller;
	}
}
