// Stand-in for the IM toolkit: a session name that is already in use.
package com.lotus.sametime.core.comparch;

public class DuplicateObjectException extends Exception {
	public DuplicateObjectException(String name) {
		super(name);
	}
}
