// Stand-in for the IM toolkit: a named session that holds the toolkit's components.
package com.lotus.sametime.core.comparch;

import com.lotus.sametime.community.CommunityService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class STSession {
	private static final Set<String> names = new HashSet<>();
	private final Map<String, Object> components = new HashMap<>();

	public STSession(String name) throws DuplicateObjectException {
		synchronized (names) {
			if (!names.add(name))
				throw new DuplicateObjectException(name);
		}
	}

	/** Loads the one component this stand-in has: the community service, as "STBase". */
	public void loadAllComponents() {
		components.put("STBase", new CommunityService());
	}

	public void start() {
	}

	public Object getCompApi(String name) {
		return components.get(name);
	}
}
