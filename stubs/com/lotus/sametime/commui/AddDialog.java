// Stand-in for the IM toolkit: a dialog that asks for a user's name and
// resolves it at the community server.
package com.lotus.sametime.commui;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUser;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.io.IOException;
import java.util.Vector;

public class AddDialog extends Dialog {
	private final Vector<ResolveViewListener> listeners = new Vector<>();
	private final STSession session;
	private final TextField name = new TextField(20);

	public AddDialog(Frame owner, STSession session, String title) {
		super(owner, title);
		this.session = session;
		setName("AddDialog");
		setLayout(new FlowLayout());
		name.setName("AddNameTF");
		Button ok = new Button("Add");
		ok.setName("AddOkBtn");
		Button cancel = new Button("Cancel");
		cancel.setName("AddCanBtn");
		add(name);
		add(ok);
		add(cancel);
		name.addActionListener(e -> resolve());
		ok.addActionListener(e -> resolve());
		cancel.addActionListener(e -> dispose());
		pack();
	}

	public void addResolveViewListener(ResolveViewListener l) {
		listeners.add(l);
	}

	private void resolve() {
		ResolveViewEvent ev;
		try {
			CommunityService cs = (CommunityService) session.getCompApi("STBase");
			String[] answer = cs.request("RESOLVE", name.getText().trim());
			ev = answer[0].equals("OK")
					? new ResolveViewEvent(this, new STUser(new STId(answer[1], ""), answer[2], ""), null)
					: new ResolveViewEvent(this, null, answer[1]);
		} catch (IOException e) {
			ev = new ResolveViewEvent(this, null, e.toString());
		}
		for (ResolveViewListener l : listeners.toArray(new ResolveViewListener[0])) {
			if (ev.getUser() != null)
				l.resolved(ev);
			else
				l.resolveFailed(ev);
		}
		dispose();
	}
}
