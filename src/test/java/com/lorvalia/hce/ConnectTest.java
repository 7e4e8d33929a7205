/*
 * Checks connecting and disconnecting through the application: the messages a connect sends, the
 * exceptions thrown when there is no volume or no device file, and polling that follows a device
 * file as it is deleted and written again.
 */
package com.lorvalia.hce;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends CardFixture {
	@Test
	public void connectReportsPathVersionAndAtr() throws Exception {
		// Calling write with no lines still creates an empty device file, and that is enough to
		// connect here because no APDU is sent.
		File device = write(insertVolume());
		app.connectHCEmicroSD(DEVICE);
		assertTrue(log().contains("Secure microSD path:\n" + device.getPath()));
		assertTrue(log().contains("SESDAPI Version:1.0.0-stub"));
		assertTrue(log().contains("SDSCResetCard ok. Atr:3b 00"));
		assertEquals("SDSCDisconnectDev ok.", app.disconnectHCEmicroSD());
	}

	@Test
	public void connectAndDisconnectFailWithoutACard() {
		assertThrows(LorvaLiaHCEmicroSDException.class, () -> app.connectHCEmicroSD(DEVICE));
		assertTrue(log().contains("Please insert microSD first!"));
		// A failed connect must leave busy false.
		assertFalse(app.busy);
		// With the volume present but its device file deleted, connect and disconnect both still
		// throw.
		insertVolume();
		assertThrows(LorvaLiaHCEmicroSDException.class, () -> app.connectHCEmicroSD(DEVICE));
		assertThrows(LorvaLiaHCEmicroSDException.class, app::disconnectHCEmicroSD);
		assertFalse(app.busy);
	}

	@Test
	public void pollingDisconnectsACardThatGoesAndConnectsOneThatComes() throws Exception {
		File device = insertVolume();
		app.enablemicroSDPolling(0);
		// Polling starts before the device file exists, so the test waits for the path message and
		// for busy to clear before writing the file.
		await(() -> log().contains("Secure microSD path:\n") && !app.busy);
		write(device);
		await(() -> app.cardHandle >= 0);
		device.delete();
		// A negative cardHandle shows that polling disconnected the card.
		await(() -> app.cardHandle < 0);
		write(device);
		await(() -> app.cardHandle >= 0);
	}
}
