/*
 * Drives the service with hex C-APDUs against device files whose lines pair each command with the
 * card's reply, and checks what the reader gets back: 6FFF before enabling, follow-up of 61 and 6C
 * status words, 6FAA on failure, the accelerator cache, the APDU log switch and auto-activation.
 */
package com.lorvalia.hce;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends CardFixture {
	private static final String DIRECTORY_SELECT = "00A404000E325041592E5359532E444446303100";
	private static final String APPLICATION_SELECT = "00A4040008A000000333010101";
	private static final String READ_RECORD_1 = "00B2011C00";
	private static final String GET_DATA = "80CA9F3600";

	@Test
	public void serviceAnswersWithTheCardOnceEnabled() throws Exception {
		write(insertVolume(), GET_DATA + " 9F3602000A9000");
		app.connectHCEmicroSD(DEVICE);
		// Connected but not yet enabled, the service answers 6FFF instead of the card's reply.
		assertEquals("6FFF", exchange(GET_DATA));
		app.setHCEmicroSDEnable(true);
		assertEquals("9F3602000A9000", exchange(GET_DATA));
	}

	@Test
	public void statusWords61And6CAreFollowedUp() throws Exception {
		// 6105 must be followed by a GET RESPONSE with Le 05, and 6C04 by the same READ RECORD
		// resent with Le 04, so the reader sees only the final replies.
		write(insertVolume(), GET_DATA + " 6105", "00C0000005 9F3602000A9000", "00B2021C00 6C04", "00B2021C04 700270009000");
		app.connectHCEmicroSD(DEVICE);
		app.setHCEmicroSDEnable(true);
		assertEquals("9F3602000A9000", exchange(GET_DATA));
		assertEquals("700270009000", exchange("00B2021C00"));
	}

	@Test
	public void failedExchangeAnswers6FAA() throws Exception {
		// Enabled with no connection, the exchange fails and answers 6FAA.
		app.setHCEmicroSDEnable(true);
		assertEquals("6FAA", exchange(GET_DATA));
		app.enablePBOCAccelerator(true);
		File device = write(insertVolume(), GET_DATA + " 9F3602000A9000");
		app.connectHCEmicroSD(DEVICE);
		exchange(APPLICATION_SELECT);
		// Deleting the device file after the select makes the next exchange fail with the
		// accelerator on as well.
		device.delete();
		assertEquals("6FAA", exchange(GET_DATA));
	}

	@Test
	public void acceleratorAnswersFromTheCacheAfterTheApplicationSelect() throws Exception {
		app.enablePBOCAccelerator(true);
		File device = write(insertVolume(), DIRECTORY_SELECT + " 6F019000", APPLICATION_SELECT + " 6F029000",
				READ_RECORD_1 + " 70019000");
		app.connectHCEmicroSD(DEVICE);
		app.setHCEmicroSDEnable(true);
		// The device file is rewritten after connecting, so any answer from the first file can
		// only come from the cache.
		write(device, DIRECTORY_SELECT + " 6F039000", APPLICATION_SELECT + " 6F049000", READ_RECORD_1 + " 70029000",
				GET_DATA + " 9F3602000A9000");
		// Before the application select the card's current reply comes back; after it, the cached
		// first replies come back, while GET_DATA, absent from the first file, still reaches the
		// card.
		assertEquals("70029000", exchange(READ_RECORD_1));
		assertEquals("6F049000", exchange(APPLICATION_SELECT));
		assertEquals("70019000", exchange(READ_RECORD_1));
		assertEquals("6F029000", exchange(APPLICATION_SELECT));
		assertEquals("6F019000", exchange(DIRECTORY_SELECT));
		assertEquals("9F3602000A9000", exchange(GET_DATA));
		// With the accelerator off, commands reach the card again.
		app.enablePBOCAccelerator(false);
		assertEquals("70029000", exchange(READ_RECORD_1));
		assertEquals("6F049000", exchange(APPLICATION_SELECT));
	}

	@Test
	public void apduLogReachesTheAppOnlyWhileEnabled() throws Exception {
		write(insertVolume(), GET_DATA + " 9F3602000A9000");
		app.connectHCEmicroSD(DEVICE);
		app.setHCEmicroSDEnable(true);
		exchange(GET_DATA);
		assertFalse(log().contains("C-APDU"));
		app.setLogEnable(true);
		exchange(GET_DATA);
		assertTrue(log().contains("C-APDU: 80 ca 9f 36 00"));
		assertTrue(log().contains("R-APDU: 9f 36 02 00 0a 90 00"));
		messages.clear();
		app.setLogEnable(false);
		exchange(GET_DATA);
		assertFalse(log().contains("C-APDU"));
	}

	@Test
	public void autoActivationConnectsOnASelectWithoutTheAccelerator() throws Exception {
		app.enablePBOCAccelerator(true);
		app.setAutoActivateMicroSD(true);
		write(insertVolume(), APPLICATION_SELECT + " 6F029000");
		assertEquals("6F029000", exchange(APPLICATION_SELECT));
		assertTrue(app.cardHandle >= 0);
		// Auto-activation connected the card but left the accelerator flag false.
		assertFalse(PbocFlags.pbocAccelerator);
	}
}
