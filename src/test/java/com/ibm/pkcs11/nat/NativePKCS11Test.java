/*
 * Drives NativePKCS11 against the SoftHSM2 module at a fixed path. @BeforeAll writes the config
 * file named by SOFTHSM2_CONF so it points at a new token directory, then initialises 65 tokens
 * with softhsm2-util. Each test creates its own NativePKCS11 and pairs libInitialize with
 * libFinalize. A call before libInitialize is refused with the not-initialised return value.
 */
package com.ibm.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against SoftHSM2, a software token standing in for a device. */
class NativePKCS11Test {
	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	@BeforeAll
	static void token() throws Exception {
		// SOFTHSM2_CONF must be set; without it new File receives null and setup fails.
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		Files.createDirectories(conf.toPath().getParent());
		// A new token directory per run, so tokens from earlier runs do not change the slot count.
		Path tokens = Files.createTempDirectory(conf.toPath().getParent(), "tokens");
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		for (int i = 0; i < 65; i++) { // more slots than a fixed list of 64 holds
			// --free puts each token in the next free slot. A non-zero exit fails setup.
			Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
					"--pin", "1234", "--so-pin", "1234").inheritIO().start();
			assertEquals(0, p.waitFor());
		}
	}

	@Test
	void opensModuleAndReadsInfo() throws Exception {
		PKCS11 lib = new NativePKCS11(MODULE);
		lib.libInitialize();
		NativePKCS11Info info = (NativePKCS11Info) lib.getInfo();
		assertEquals("1.00", info.wrapperVersion());
		String text = lib.toString();
		assertTrue(text.contains("SoftHSM"), text);
		// (?s) lets . cross line breaks. The text must show a 2.xx version and end with the
		// wrapper version 1.00.
		assertTrue(text.matches("(?s).*2\\.\\d\\d.*1\\.00"), text);
		lib.libFinalize();
		// Initialising again after finalize, now with a flags argument, must also succeed.
		lib.libInitialize(Integer.valueOf(2)); // CKF_OS_LOCKING_OK
		lib.libFinalize();
	}

	@Test
	void listsSlots() throws Exception {
		PKCS11 lib = new NativePKCS11(MODULE);
		lib.libInitialize();
		try {
			PKCS11Slot[] all = lib.getSlotList(false);
			PKCS11Slot[] present = lib.getSlotList(true);
			assertEquals(66, all.length); // the initialised tokens and a free slot
			assertTrue(present.length >= 1);
			assertEquals(present[0], lib.getFirstTokenSlot());
			assertNotEquals(all[0], all[1]);
			// With no slot change pending, the call with true returns null.
			assertNull(lib.waitForSlotEvent(true));
		} finally {
			lib.libFinalize();
		}
	}

	@Test
	void refusedCallsAndMissingModulesThrow() throws Exception {
		PKCS11 lib = new NativePKCS11(MODULE);
		// Before libInitialize the call fails with a PKCS11Exception carrying the module's return
		// value.
		PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> lib.getSlotList(true));
		assertEquals(0x190, e.getReturnValue()); // CKR_CRYPTOKI_NOT_INITIALIZED
		// A module that cannot be loaded fails in the constructor, and the message names the path.
		e = assertThrows(PKCS11Exception.class, () -> new NativePKCS11("/no/such/module.so"));
		assertTrue(e.getMessage().contains("/no/such/module.so"));
		assertEquals(0x0100, NativePKCS11.getDLLVersion());
	}
}
