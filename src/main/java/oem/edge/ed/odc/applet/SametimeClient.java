/*
 * Runs a windowed instant-messaging client that logs in to a community service through a socket on
 * a local port, shows an awareness list of watched users, and lets the user add or remove users
 * and set a presence status. main reads the port from the first line of stdin, loads edesign.ini
 * and builds the frame. initialize lays out the menus and panels, registers one shared event
 * handler on every widget and then calls setup, which starts the session, wires the connection and
 * inserts the awareness list. Opening the window shows the modal login dialog. A loggedIn event
 * runs loginDone, which enables the status choices and reads stbuddy.dat. A loggedOut event runs
 * logoutDone, which restores the disconnected state and writes the list back to that file.
 */
package oem.edge.ed.odc.applet;

import com.lotus.sametime.awareness.STWatchedUser;
import com.lotus.sametime.awarenessui.AwarenessView;
import com.lotus.sametime.awarenessui.av.AVController;
import com.lotus.sametime.awarenessui.list.AwarenessList;
import com.lotus.sametime.commui.AddDialog;
import com.lotus.sametime.core.comparch.DuplicateObjectException;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The frame also acts as the resolve listener for the Add dialog, so resolved and resolveFailed
 * receive the result of each lookup started by doAdd.
 */
public class SametimeClient extends java.awt.Frame implements com.lotus.sametime.commui.ResolveViewListener {
	/**
	 * Created and started in setup before the community service is looked up from it; doAdd hands
	 * it to the Add dialog.
	 */
	private com.lotus.sametime.core.comparch.STSession m_session;
	/**
	 * Assigned only in setup, so doRemove, loadBuddyList, storeBuddyList, resolved and AvlHandler
	 * all depend on setup having run first.
	 */
	private com.lotus.sametime.awarenessui.list.AwarenessList m_awarenessList;

/**
 * Enables the Remove menu item whenever users are selected in the awareness list.
 */
static class AvlHandler extends com.lotus.sametime.awarenessui.AwarenessViewAdapter {
	/**
	 * A static nested class has no enclosing instance, so the frame is passed in to reach its
	 * awareness list and its Remove item.
	 */
	private final SametimeClient owner;
	
	AvlHandler (SametimeClient owner) {
		this.owner = owner;
	}
	/**
	 * Uses the same null-or-empty test that doRemove applies, so Remove is only enabled when it
	 * has users to act on.
	 */
	public void selectionChanged(com.lotus.sametime.awarenessui.AwarenessViewEvent ev) {
		STWatchedUser[] users = owner.m_awarenessList.getSelectedItems ();
	  	owner.getRemoveMI ().setEnabled (users != null && users.length > 0);
	}

	} // AvlHandler
	/**
	 * Built during field initialisation, before initialize runs; setup registers it on the
	 * awareness list.
	 */
	private AvlHandler avl = new AvlHandler(this);
	/**
	 * Used when setup creates the socket connection. The two-argument constructor replaces it
	 * before initialize runs; the no-argument constructor keeps 1533.
	 */
	private int port = 1533;
	/**
	 * Stays null when the no-argument constructor is used, which is why doLogin checks it before
	 * prefilling the user ID.
	 */
	private ConfigFile cfg = null;
	private static final int BUDDY_LIST_ATT_KEY = '\uffff';

/**
 * These labels serve both as the items in the status choice and as the keys that statusChanged
 * compares with equals, so one constant change keeps both in step.
 */
private final String DISCONNECTED = "Disconnected";
private final String ACTIVE = "I Am Active";
private final String AWAY = "I Am Away";
private final String DND = "Do Not Disturb Me";
/**
 * setConnectivity takes an array; this one holds a single socket connection to the local port.
 */
private com.lotus.sametime.core.util.connection.Connection[] conn = new com.lotus.sametime.core.util.connection.Connection[1];
	private java.awt.MenuItem ivjAddMI = null;
	private java.awt.Panel ivjContentsPane = null;
	/**
	 * One instance is registered on every widget and on the frame; its callbacks tell the sources
	 * apart by reference comparison.
	 */
	IvjEventHandler ivjEventHandler = new IvjEventHandler();
	private java.awt.Menu ivjFileM = null;
	private java.awt.MenuItem ivjLoginMI = null;
	private java.awt.MenuItem ivjLogoffMI = null;
	private java.awt.Menu ivjPeopleM = null;
	private java.awt.MenuItem ivjRemoveMI = null;
	private java.awt.MenuBar ivjSametimeClientMenuBar = null;
	/**
	 * Assigned only through setCommunityService, which also moves the login listener, so login
	 * events reach ivjEventHandler.
	 */
	private com.lotus.sametime.community.CommunityService ivjCommunityService = null;
	private java.awt.Choice ivjStatusCB = null;
	private java.awt.Button ivjCanBtn = null;
	private java.awt.Panel ivjContentsPane1 = null;
	private java.awt.Label ivjLabel1 = null;
	private java.awt.Label ivjLabel2 = null;
	private java.awt.Button ivjOkBtn = null;
	private java.awt.Panel ivjPanel1 = null;
	private java.awt.TextField ivjPwdTF = null;
	private java.awt.TextField ivjUidTF = null;
	private java.awt.Dialog ivjLoginDlg = null;

/**
 * Each callback compares the event source against the lazily built widgets. The getters return the
 * same instance on every call, so these identity tests match the objects the listener was
 * registered on. The tests are independent ifs, not else-ifs.
 */
class IvjEventHandler implements com.lotus.sametime.community.LoginListener, java.awt.event.ActionListener, java.awt.event.ItemListener, java.awt.event.TextListener, java.awt.event.WindowListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Pressing Enter in the user ID field moves focus to the password field instead of
			// logging in.
			if (e.getSource() == SametimeClient.this.getUidTF()) 
				connEtoM1(e);
			// Enter in the password field calls login, which proceeds only if OK is enabled, that
			// is, only if both fields hold text.
			if (e.getSource() == SametimeClient.this.getPwdTF()) 
				connEtoC8(e);
			if (e.getSource() == SametimeClient.this.getOkBtn()) 
				connEtoC9(e);
			if (e.getSource() == SametimeClient.this.getCanBtn()) 
				connEtoM2(e);
			if (e.getSource() == SametimeClient.this.getLogoffMI()) 
				connEtoC10(e);
			if (e.getSource() == SametimeClient.this.getLoginMI()) 
				connEtoC11(e);
			if (e.getSource() == SametimeClient.this.getAddMI()) 
				connEtoC12(e);
			if (e.getSource() == SametimeClient.this.getRemoveMI()) 
				connEtoC14(e);
		}
		public void itemStateChanged(java.awt.event.ItemEvent e) {
			if (e.getSource() == SametimeClient.this.getStatusCB()) 
				connEtoC5(e);
		}
		public void loggedIn(com.lotus.sametime.community.LoginEvent e) {
			if (e.getSource() == SametimeClient.this.getCommunityService()) 
				connEtoC3(e);
		}
		public void loggedOut(com.lotus.sametime.community.LoginEvent e) {
			if (e.getSource() == SametimeClient.this.getCommunityService()) 
				connEtoC4(e);
		}
		public void textValueChanged(java.awt.event.TextEvent e) {
			if (e.getSource() == SametimeClient.this.getUidTF()) 
				connEtoC6(e);
			if (e.getSource() == SametimeClient.this.getPwdTF()) 
				connEtoC7(e);
		}
		public void windowActivated(java.awt.event.WindowEvent e) {}
		public void windowClosed(java.awt.event.WindowEvent e) {}
		/**
		 * Logout is requested before the frame is disposed.
		 */
		public void windowClosing(java.awt.event.WindowEvent e) {
			if (e.getSource() == SametimeClient.this) 
				connEtoC13(e);
			if (e.getSource() == SametimeClient.this) 
				connEtoC1(e);
		}
		public void windowDeactivated(java.awt.event.WindowEvent e) {}
		public void windowDeiconified(java.awt.event.WindowEvent e) {}
		public void windowIconified(java.awt.event.WindowEvent e) {}
		/**
		 * The login dialog opens as soon as the window first appears, without needing the Login
		 * menu item.
		 */
		public void windowOpened(java.awt.event.WindowEvent e) {
			if (e.getSource() == SametimeClient.this) 
				connEtoC15(e);
		}
	}
/**
 * Leaves port at 1533 and cfg at null.
 */
public SametimeClient() {
	super();
	initialize();
}
/**
 * @param port port of the local Sametime connection
 * @param cfg configuration holding the saved IM identity
 */
public SametimeClient(int port, ConfigFile cfg)
{ this.port = port;
  this.cfg = cfg;
  
  // initialize must run after port is assigned, because setup, reached from initialize, builds the
  // socket connection from port.
  initialize();
}
/**
 * @param title java.lang.String
 */
public SametimeClient(String title) {
	super(title);
}
/**
 * Each connEto method forwards one event to its handler method and passes any Throwable to
 * handleException. This one disposes the frame after connEtoC13 has requested logout.
 */
private void connEtoC1(java.awt.event.WindowEvent arg1) {
	try {
		this.dispose();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC10(java.awt.event.ActionEvent event) {
	try {
		doLogoff();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC11(java.awt.event.ActionEvent event) {
	try {
		doLogin();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC12(java.awt.event.ActionEvent event) {
	try {
		doAdd();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC13(java.awt.event.WindowEvent event) {
	try {
		doLogoff();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC14(java.awt.event.ActionEvent event) {
	try {
		doRemove();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC15(java.awt.event.WindowEvent event) {
	try {
		doLogin();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Invoked as the last step of initialize, once the contents pane and listeners exist.
 */
private void connEtoC2() {
	try {
		setup();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC3(com.lotus.sametime.community.LoginEvent event) {
	try {
		loginDone(event);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC4(com.lotus.sametime.community.LoginEvent event) {
	try {
		logoutDone(event);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC5(java.awt.event.ItemEvent event) {
	try {
		statusChanged(event);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC6(java.awt.event.TextEvent event) {
	try {
		textChg();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC7(java.awt.event.TextEvent event) {
	try {
		textChg();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC8(java.awt.event.ActionEvent event) {
	try {
		login(event);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC9(java.awt.event.ActionEvent event) {
	try {
		login(event);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM1(java.awt.event.ActionEvent event) {
	try {
		getPwdTF().requestFocus();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Cancel only hides the modal dialog. That returns control from doLogin's blocking setVisible
 * without any login request.
 */
private void connEtoM2(java.awt.event.ActionEvent event) {
	try {
		getLoginDlg().setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * The dialog looks users up through the session. On success resolved adds the user to the
 * awareness list; on failure resolveFailed prints the reason.
 */
public void doAdd() {

	AddDialog addDlg = new AddDialog (this, m_session, "Add User");
	addDlg.addResolveViewListener (this);
	addDlg.setVisible(true);

}
/**
 * Prefills the user ID from the IMIDENTITY property when a config is present, centers the dialog
 * over the frame and shows it. The dialog is modal, so setVisible(true) blocks until login or
 * Cancel hides it.
 */
public void doLogin() {
 
  if (cfg != null)
  { String id = cfg.getProperty("IMIDENTITY", null);
    
    if (id != null)
    { getUidTF().setText(id);
      // a focus request is refused before the dialog is displayable
      getLoginDlg().addNotify();
      getPwdTF().requestFocus();
    }
  }
  
  // center the login dialog over the window
  Point winPos = this.getLocation();
  Dimension winSize = this.getSize();
  Dimension dlgSize = getLoginDlg().getSize();
  // Example: frame at (100, 50) sized 231x491 with the 248x146 dialog gives x = 100 + (231-248)/2
  // = 100 - 8 = 92 and y = 50 + 345/2 = 222. The integer division truncates toward zero.
  getLoginDlg().setLocation(winPos.x+(winSize.width-dlgSize.width)/2,
                            winPos.y+(winSize.height-dlgSize.height)/2);
  
  getLoginDlg().setVisible(true);
}
/**
 * Only sends the request; the menus and status choice are reset later by logoutDone when the
 * loggedOut event arrives.
 */
public void doLogoff() {
  getCommunityService().logout();
}
/**
 * Remove is only enabled with a selection, but this guard still returns quietly if the selection
 * is empty when the item fires.
 */
public void doRemove() {
	STWatchedUser[] users = 
		m_awarenessList.getSelectedItems ();
		
	if (users == null || users.length == 0)
		return;

	m_awarenessList.removeUsers (users);

}
/**
 * Return the AddMI property value.
 * @return java.awt.MenuItem
 */
private java.awt.MenuItem getAddMI() {
	// Like every other widget getter here, it builds the widget on the first call and returns the
	// cached instance afterwards.
	if (ivjAddMI == null) {
		try {
			ivjAddMI = new java.awt.MenuItem();
			ivjAddMI.setLabel("Add...");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjAddMI;
}
private static void getBuilderData() {
}
/**
 * Return the CanBtn property value.
 * @return java.awt.Button
 */
private java.awt.Button getCanBtn() {
	if (ivjCanBtn == null) {
		try {
			ivjCanBtn = new java.awt.Button();
			ivjCanBtn.setName("CanBtn");
			ivjCanBtn.setLabel("Cancel");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjCanBtn;
}
/**
 * Return the CommunityService property value.
 * @return com.lotus.sametime.community.CommunityService
 */
private com.lotus.sametime.community.CommunityService getCommunityService() {
	// Unlike the widget getters, this one does not create anything: it returns null until setup
	// calls setCommunityService.
	return ivjCommunityService;
}
/**
 * Return the ContentsPane property value.
 * @return java.awt.Panel
 */
private java.awt.Panel getContentsPane() {
	if (ivjContentsPane == null) {
		try {
			ivjContentsPane = new java.awt.Panel();
			ivjContentsPane.setName("ContentsPane");
			ivjContentsPane.setLayout(new java.awt.BorderLayout());
			// The nested getContentsPane call returns the panel already stored two lines above, so
			// there is no recursion. The status choice takes South; setup later puts the awareness
			// list in Center.
			getContentsPane().add(getStatusCB(), "South");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjContentsPane;
}
/**
 * Return the ContentsPane1 property value.
 * @return java.awt.Panel
 */
private java.awt.Panel getContentsPane1() {
	// A two-column grid: labels in column 0, the text fields in column 1. weightx 1 lets the
	// fields stretch horizontally, and the button panel in row 2 spans every column.
	if (ivjContentsPane1 == null) {
		try {
			ivjContentsPane1 = new java.awt.Panel();
			ivjContentsPane1.setName("ContentsPane1");
			ivjContentsPane1.setLayout(new java.awt.GridBagLayout());
			ivjContentsPane1.setBackground(java.awt.SystemColor.window);

			java.awt.GridBagConstraints constraintsLabel1 = new java.awt.GridBagConstraints();
			constraintsLabel1.gridx = 0; constraintsLabel1.gridy = 0;
			constraintsLabel1.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel1.insets = new java.awt.Insets(10, 10, 5, 0);
			getContentsPane1().add(getLabel1(), constraintsLabel1);

			java.awt.GridBagConstraints constraintsLabel2 = new java.awt.GridBagConstraints();
			constraintsLabel2.gridx = 0; constraintsLabel2.gridy = 1;
			constraintsLabel2.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel2.insets = new java.awt.Insets(0, 10, 0, 0);
			getContentsPane1().add(getLabel2(), constraintsLabel2);

			java.awt.GridBagConstraints constraintsUidTF = new java.awt.GridBagConstraints();
			constraintsUidTF.gridx = 1; constraintsUidTF.gridy = 0;
			constraintsUidTF.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsUidTF.weightx = 1.0;
			constraintsUidTF.insets = new java.awt.Insets(10, 0, 5, 10);
			getContentsPane1().add(getUidTF(), constraintsUidTF);

			java.awt.GridBagConstraints constraintsPwdTF = new java.awt.GridBagConstraints();
			constraintsPwdTF.gridx = 1; constraintsPwdTF.gridy = 1;
			constraintsPwdTF.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsPwdTF.weightx = 1.0;
			constraintsPwdTF.insets = new java.awt.Insets(0, 0, 0, 10);
			getContentsPane1().add(getPwdTF(), constraintsPwdTF);

			java.awt.GridBagConstraints constraintsPanel1 = new java.awt.GridBagConstraints();
			constraintsPanel1.gridx = 0; constraintsPanel1.gridy = 2;
			constraintsPanel1.gridwidth = GridBagConstraints.REMAINDER;
			constraintsPanel1.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsPanel1.anchor = java.awt.GridBagConstraints.SOUTH;
			constraintsPanel1.weightx = 1.0;
			// weighty 1 gives all extra vertical space to the button row, and the SOUTH anchor
			// keeps the buttons at the bottom of the dialog.
			constraintsPanel1.weighty = 1.0;
			constraintsPanel1.insets = new java.awt.Insets(10, 10, 10, 10);
			getContentsPane1().add(getPanel1(), constraintsPanel1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjContentsPane1;
}
/**
 * Return the FileM property value.
 * @return java.awt.Menu
 */
private java.awt.Menu getFileM() {
	if (ivjFileM == null) {
		try {
			ivjFileM = new java.awt.Menu();
			ivjFileM.setLabel("File");
			ivjFileM.add(getLoginMI());
			ivjFileM.add(getLogoffMI());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjFileM;
}
/**
 * Return the Label1 property value.
 * @return java.awt.Label
 */
private java.awt.Label getLabel1() {
	if (ivjLabel1 == null) {
		try {
			ivjLabel1 = new java.awt.Label();
			ivjLabel1.setName("Label1");
			ivjLabel1.setText("User ID:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel1;
}
/**
 * Return the Label2 property value.
 * @return java.awt.Label
 */
private java.awt.Label getLabel2() {
	if (ivjLabel2 == null) {
		try {
			ivjLabel2 = new java.awt.Label();
			ivjLabel2.setName("Label2");
			ivjLabel2.setText("Password:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel2;
}
/**
 * Return the LoginDlg property value.
 * @return java.awt.Dialog
 */
private java.awt.Dialog getLoginDlg() {
	if (ivjLoginDlg == null) {
		try {
			ivjLoginDlg = new java.awt.Dialog(this);
			ivjLoginDlg.setName("LoginDlg");
			ivjLoginDlg.setLayout(new java.awt.BorderLayout());
			// The position set here is replaced by doLogin's centering; the 248x146 size is the
			// one that centering uses.
			ivjLoginDlg.setBounds(33, 695, 248, 146);
			// Modal, so the setVisible(true) call in doLogin does not return until the dialog is
			// hidden.
			ivjLoginDlg.setModal(true);
			ivjLoginDlg.setTitle("IM Login");
			// The same self-call pattern as getContentsPane: ivjLoginDlg is already assigned, so
			// the inner call returns it.
			getLoginDlg().add(getContentsPane1(), "Center");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLoginDlg;
}
/**
 * Return the LoginMI property value.
 * @return java.awt.MenuItem
 */
private java.awt.MenuItem getLoginMI() {
	if (ivjLoginMI == null) {
		try {
			ivjLoginMI = new java.awt.MenuItem();
			ivjLoginMI.setLabel("Login");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLoginMI;
}
/**
 * Return the LogoffMI property value.
 * @return java.awt.MenuItem
 */
private java.awt.MenuItem getLogoffMI() {
	if (ivjLogoffMI == null) {
		try {
			ivjLogoffMI = new java.awt.MenuItem();
			// Starts disabled and is switched on by loginDone; logoutDone reads this flag to
			// decide whether a logout needs handling.
			ivjLogoffMI.setEnabled(false);
			ivjLogoffMI.setLabel("Logoff");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLogoffMI;
}
/**
 * Return the OkBtn property value.
 * @return java.awt.Button
 */
private java.awt.Button getOkBtn() {
	if (ivjOkBtn == null) {
		try {
			ivjOkBtn = new java.awt.Button();
			ivjOkBtn.setName("OkBtn");
			// OK stays disabled until textChg finds both fields filled.
			ivjOkBtn.setEnabled(false);
			ivjOkBtn.setLabel("Ok");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjOkBtn;
}
/**
 * Return the Panel1 property value.
 * @return java.awt.Panel
 */
private java.awt.Panel getPanel1() {
	if (ivjPanel1 == null) {
		try {
			ivjPanel1 = new java.awt.Panel();
			ivjPanel1.setName("Panel1");
			ivjPanel1.setLayout(new java.awt.GridBagLayout());

			java.awt.GridBagConstraints constraintsOkBtn = new java.awt.GridBagConstraints();
			constraintsOkBtn.gridx = 0; constraintsOkBtn.gridy = 0;
			constraintsOkBtn.insets = new java.awt.Insets(0, 0, 0, 10);
			getPanel1().add(getOkBtn(), constraintsOkBtn);

			java.awt.GridBagConstraints constraintsCanBtn = new java.awt.GridBagConstraints();
			constraintsCanBtn.gridx = 1; constraintsCanBtn.gridy = 0;
			getPanel1().add(getCanBtn(), constraintsCanBtn);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjPanel1;
}
/**
 * Return the PeopleM property value.
 * @return java.awt.Menu
 */
private java.awt.Menu getPeopleM() {
	if (ivjPeopleM == null) {
		try {
			ivjPeopleM = new java.awt.Menu();
			ivjPeopleM.setLabel("People");
			ivjPeopleM.add(getAddMI());
			ivjPeopleM.add(getRemoveMI());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjPeopleM;
}
/**
 * Return the PwdTF property value.
 * @return java.awt.TextField
 */
private java.awt.TextField getPwdTF() {
	if (ivjPwdTF == null) {
		try {
			ivjPwdTF = new java.awt.TextField();
			ivjPwdTF.setName("PwdTF");
			// Masks typed characters; getText still returns the real password for login.
			ivjPwdTF.setEchoChar('*');
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjPwdTF;
}
/**
 * Return the RemoveMI property value.
 * @return java.awt.MenuItem
 */
private java.awt.MenuItem getRemoveMI() {
	if (ivjRemoveMI == null) {
		try {
			ivjRemoveMI = new java.awt.MenuItem();
			// Starts disabled; AvlHandler switches it on or off whenever the awareness list
			// selection changes.
			ivjRemoveMI.setEnabled(false);
			ivjRemoveMI.setLabel("Remove...");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjRemoveMI;
}
/**
 * Return the SametimeClientMenuBar property value.
 * @return java.awt.MenuBar
 */
private java.awt.MenuBar getSametimeClientMenuBar() {
	if (ivjSametimeClientMenuBar == null) {
		try {
			ivjSametimeClientMenuBar = new java.awt.MenuBar();
			ivjSametimeClientMenuBar.add(getFileM());
			ivjSametimeClientMenuBar.add(getPeopleM());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjSametimeClientMenuBar;
}
/**
 * Return the StatusCB property value.
 * @return java.awt.Choice
 */
private java.awt.Choice getStatusCB() {
	if (ivjStatusCB == null) {
		try {
			// Starts empty; setup adds the disconnected label, and loginDone and logoutDone
			// replace the items.
			ivjStatusCB = new java.awt.Choice();
			ivjStatusCB.setName("StatusCB");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjStatusCB;
}
/**
 * Return the UidTF property value.
 * @return java.awt.TextField
 */
private java.awt.TextField getUidTF() {
	if (ivjUidTF == null) {
		try {
			ivjUidTF = new java.awt.TextField();
			ivjUidTF.setName("UidTF");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjUidTF;
}
/**
 * Called whenever the part throws an exception.
 * @param exception java.lang.Throwable
 */
private void handleException(java.lang.Throwable exception) {
}
/**
 * Initializes connections
 */
private void initConnections() throws java.lang.Exception {
	// Every listener is the shared ivjEventHandler. The window listener is what triggers the first
	// login dialog and the logout on close.
	getStatusCB().addItemListener(ivjEventHandler);
	getUidTF().addTextListener(ivjEventHandler);
	getPwdTF().addTextListener(ivjEventHandler);
	getUidTF().addActionListener(ivjEventHandler);
	getPwdTF().addActionListener(ivjEventHandler);
	getOkBtn().addActionListener(ivjEventHandler);
	getCanBtn().addActionListener(ivjEventHandler);
	getLogoffMI().addActionListener(ivjEventHandler);
	getLoginMI().addActionListener(ivjEventHandler);
	getAddMI().addActionListener(ivjEventHandler);
	this.addWindowListener(ivjEventHandler);
	getRemoveMI().addActionListener(ivjEventHandler);
}
/**
 * Initialize the class.
 */
private void initialize() {
	// The contents pane is added and the listeners are connected before setup, because setup puts
	// the awareness list into that pane.
	try {
		setName("SametimeClient");
		setMenuBar(getSametimeClientMenuBar());
		setLayout(new java.awt.BorderLayout());
		// setup calls pack and then sets this same size again, so the final frame is 231x491.
		setSize(231, 491);
		setTitle("IM for Design Solutions");
		add(getContentsPane(), "Center");
		initConnections();
		connEtoC2();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
public void loadBuddyList () {

	// A relative path, so the file is looked up in the process working directory; storeBuddyList
	// writes the same path.
	File bl = new File ("stbuddy.dat");

	if (bl.exists()) {
		try {

			BufferedReader rdr =
				new BufferedReader (new FileReader ("stbuddy.dat"));

			// each line holds "name;id;"
			String line;
			for (line = rdr.readLine ();
				 line != null;
				 line = rdr.readLine ()) {

				// Example: "Ann;abc123;" gives i = 3 and j = 10. A line with no ';' gives i = -1,
				// so the search for j starts at 0 and also returns -1.
				int i = line.indexOf(';');
				// A line with fewer than two ';' is skipped.
				int j = line.indexOf(';', i+1);
				if (j < 0) continue;
				// For the example line, name is "Ann" and id is "abc123"; any text after the
				// second ';' is ignored.
				String name = line.substring(0, i);
				String id = line.substring(i+1, j);
				// The stored id and display name come from the file; the remaining string
				// arguments are empty.
				STUser user = new STUser(new STId(id,""), name, "");

				m_awarenessList.addUser (user);

			}

			rdr.close();
		}
		catch (Exception ioe)
			{ System.out.println("Unable to read buddy list."); }

	}
}
public void login(java.awt.event.ActionEvent e) {
	// An OK click passes on its own source test, since OK can only fire while enabled. Enter in
	// either field passes only while textChg has OK enabled. The server host is fixed to the local
	// machine.
	if (e.getSource() == getOkBtn() || getOkBtn().isEnabled()) {
	  getCommunityService().loginByPassword(
		"localhost", getUidTF().getText(), getPwdTF().getText()
	  );
	  
	  // Hiding the dialog lets doLogin's blocking setVisible return.
	  getLoginDlg().setVisible(false);  
	    
	  // The user ID is saved to edesign.ini as soon as login is requested, before any loggedIn
	  // event confirms it. The next doLogin prefills it from there.
	  try
	  { cfg.setProperty("IMIDENTITY", getUidTF().getText());
	    cfg.store("edesign.ini");
	  }
	  catch (IOException ioe)
	  { System.out.println("Could not save IM id."); }
	}  
}
public void loginDone(com.lotus.sametime.community.LoginEvent e) {

	// enable the user status selection.
	getStatusCB().setEnabled (true);
	getStatusCB().removeAll();
	getStatusCB().addItem (ACTIVE);
	getStatusCB().addItem (AWAY);
	getStatusCB().addItem (DND);

	getLoginMI().setEnabled (false);
	getLogoffMI().setEnabled (true);

	// The saved list is read only after login succeeds.
	loadBuddyList ();
}
public void logoutDone(com.lotus.sametime.community.LoginEvent e) {
	// Logoff is enabled only between loginDone and a handled logout. A loggedOut event outside
	// that span returns here without saving, so stbuddy.dat is not overwritten.
	if (!getLogoffMI().isEnabled ())
		return;

	// disable the user status selection.
	getStatusCB().setEnabled (false);
	getStatusCB().removeAll();
	getStatusCB().addItem (DISCONNECTED);

	getLoginMI().setEnabled (true);
	getLogoffMI().setEnabled (false);

	// save the buddy list.
	storeBuddyList ();

}
/**
 * @param args java.lang.String[]
 */
public static void main (String args[]) {

	// make sure we have all the data we need.
	if (args.length > 0)
	{ System.out.println("error starting IM: too many arguments.");
	  // Any command-line argument is an error; the port comes only from stdin.
	  System.exit(1);
	}

	int port = 1533;
	ConfigFile cfg = new ConfigFile();

	try
	{ BufferedReader rdr =
		new BufferedReader(new InputStreamReader(System.in));
	  // Example: a first stdin line of "1533" gives port 1533. At end of input readLine returns
	  // null, parseInt throws NumberFormatException, and the process exits with status 1.
	  String line = rdr.readLine();	
	  port = Integer.parseInt(line);
	}
	catch (IOException | NumberFormatException ioe)
	{ System.out.println("error starting IM: unable to read port from stdin");
	  System.exit(1);
	}
	
	// The same file that login writes IMIDENTITY back into.
	try
	{ cfg.load("edesign.ini"); }
	catch (IOException ioe)
	{ System.out.println("error starting IM: unable to load edesign.ini");
	  System.exit(1);
	}
	
	
	// The constructor runs initialize and setup; showing the frame fires windowOpened, which opens
	// the login dialog.
	SametimeClient client = new SametimeClient(port, cfg);
	client.setVisible(true);
	
}
/**
 * @param ev com.lotus.sametime.commui.ResolveViewEvent
 */
public void resolved (com.lotus.sametime.commui.ResolveViewEvent ev) {
	// add the user to the list

	STUser user = ev.getUser ();
	// Adds only the user the lookup resolved; nothing is written to stbuddy.dat until logoutDone.
	m_awarenessList.addUser (user);

}
/**
 * @param event com.lotus.sametime.commui.ResolveViewEvent
 */
public void resolveFailed (com.lotus.sametime.commui.ResolveViewEvent event) {
	System.out.println ("Couldn't find user. Reason = " + event.getReason ());
}
/**
 * Sets the CommunityService property (a CommunityService) value.
 * @param newValue The new value for the property.
 * @see #getCommunityService
 */
private void setCommunityService(com.lotus.sametime.community.CommunityService newValue) {
	// The identity test skips re-registering the same service. The listener is removed from the
	// old service before the new one is stored, so only one service reports login events to this
	// frame.
	if (ivjCommunityService != newValue) {
		try {
			if (ivjCommunityService != null) {
				ivjCommunityService.removeLoginListener(ivjEventHandler);
			}
			ivjCommunityService = newValue;
			if (ivjCommunityService != null) {
				ivjCommunityService.addLoginListener(ivjEventHandler);
			}
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
}
public void setup() {
	try { 
		// The session name includes this frame's toString, so each client instance gets a
		// different name.
		m_session = new STSession ("IM4DS " + this );
		m_session.loadAllComponents ();
		m_session.start ();
	} catch (DuplicateObjectException e) {
        e.printStackTrace();
	} 
	
	// The community service is fetched from the started session by component name and wired to
	// ivjEventHandler for login events.
	setCommunityService((com.lotus.sametime.community.CommunityService)m_session.getCompApi("STBase"));
	
	conn[0] = new com.lotus.sametime.core.util.connection.SocketConnection (port, (long)2000);
	// The connection to the local port must be set before any login request, which in practice
	// comes from the dialog after the window opens.
	getCommunityService().setConnectivity(conn);

	m_awarenessList = new AwarenessList (m_session, true);

	// Lets selection changes in the list enable or disable the Remove menu item.
	m_awarenessList.addAwarenessViewListener (avl);

	getContentsPane().add (m_awarenessList, "Center");
	getStatusCB().addItem (DISCONNECTED);

	// The list is cast to AwarenessView to reach its model; a new controller over that model is
	// then installed on the list.
	AVController avController = 
		new AVController ( ((AwarenessView) m_awarenessList).getModel ());
		
	((AwarenessView) m_awarenessList).setController (avController);

	// pack sizes the frame to its components' preferred sizes; the setSize call that follows
	// restores the fixed 231x491.
	pack ();

	// center the window on the screen
	Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	this.setSize(231, 491);
	// Example: on a 1280x1024 screen the frame goes to ((1280-231)/2, (1024-491)/2) = (524, 266).
	this.setLocation((d.width - this.getSize().width) / 2, 
					 (d.height - this.getSize().height) / 2);
}
public void statusChanged(java.awt.event.ItemEvent e) {
	if (e.getSource() == getStatusCB()) {
		// status has changed.
		
		STUserStatus status = null;
		
		// Each status label maps to a status object carrying that label as its description. Any
		// other item, such as DISCONNECTED, returns without a change.
		if (e.getItem ().equals (ACTIVE)) {
			status = new STUserStatus ((short) 0x20, 0, ACTIVE);
		}
		else if (e.getItem ().equals (AWAY)) {
			status = new STUserStatus ((short) 0x60, 0, AWAY);
		}
		else if (e.getItem ().equals (DND)) {
			status = new STUserStatus ((short) 0x80, 0, DND);
		}
		else
			return;
		
		// The new status is sent only while logged in.
		if (getCommunityService().isLoggedIn()) {			
			getCommunityService().getLogin().changeMyStatus (status);
		}
	}
}
public void storeBuddyList () {
	// Writes one "name;id;" line per watched user, the format loadBuddyList parses; a user named
	// Ann with id abc123 becomes "Ann;abc123;". The file is overwritten on each save.
	STWatchedUser[] items = m_awarenessList.getItems ();

	try {
		PrintStream p = new PrintStream (new FileOutputStream ("stbuddy.dat"));

		for (int i = 0; i < items.length; i++) {
			p.print (items[i].getName ());
			p.print (';');
			p.print (items[i].getId ().getId ());
			p.println (';');
		}

		p.close ();
	} catch (IOException ioe) {
		System.out.println ("Unable to save buddy list.");
	}
}
public void textChg() {

	// enable the OK button only if the user enters both a uid and pwd.
	if (getUidTF().getText().trim().length() != 0 &&
		getPwdTF().getText().trim().length() != 0) {
		getOkBtn().setEnabled (true);
	}
	else {
		getOkBtn().setEnabled (false);
	}
}
}
