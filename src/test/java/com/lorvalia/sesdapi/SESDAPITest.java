/*
 * Checks that SESDAPI failures throw SesdapiException with a message naming the call and its error
 * code in hex, followed by a newline.
 */
package com.lorvalia.sesdapi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SESDAPITest {
	@Test
	public void badArgumentsGiveParamErrorWithTheCodeInTheMessage() {
		SESDAPI api = new SESDAPI();
		// An empty path and a negative handle both give the same parameter error code.
		assertEquals("SDSCConnectDev error: 0xf000001\n",
				assertThrows(SesdapiException.class, () -> api.connectDev("")).getMessage());
		assertEquals("SDSCResetCard error: 0xf000001\n",
				assertThrows(SesdapiException.class, () -> api.resetCard(-1, new byte[128])).getMessage());
	}

	@Test
	public void aReplyLongerThanTheResponseBufferGivesBufferSmallError() throws Exception {
		File device = File.createTempFile("card", ".crd");
		Files.writeString(device.toPath(), "80CA9F3600 9F3602000A9000\n");
		SESDAPI api = new SESDAPI();
		int handle = api.connectDev(device.getPath());
		byte[] command = {(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x36, 0x00};
		// The card's reply 9F3602000A9000 is seven bytes, so a four-byte buffer fails with the
		// buffer-small code and a seven-byte one gets 7 back.
		assertEquals("SDSCTransmitEx error: 0xf000004\n",
				assertThrows(SesdapiException.class, () -> api.transmitEx(handle, command, 0, 5, 0, new byte[4])).getMessage());
		assertEquals(7, api.transmitEx(handle, command, 0, 5, 0, new byte[7]));
		api.disconnectDev(handle);
	}
}
