/*
 * Runs one scripted session: copies the answers file named by the card property onto the device
 * file, connects, enables the service, sends each non-blank line of the reader file as a C-APDU,
 * prints each pair and then disconnects.
 */
package com.lorvalia.hce;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the integrating app and the NFC reader around the library, on the card stand-in.
 * mvn -B test -Dtest=ReaderExample -Dcard=examples/card.txt -Dreader=examples/reader.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	@Test
	public void exchange() throws Exception {
		GOTrustmicroSDHandler app = (GOTrustmicroSDHandler) RuntimeEnvironment.getApplication();
		// insertVolume deletes any earlier device file, so Files.copy, which throws when the
		// target exists, can create it.
		Files.copy(Paths.get(System.getProperty("card")), CardFixture.insertVolume().toPath());
		app.initMsgInfo(new LorvaLiaHCEmicroSDMsgInfo() {
			public void onMessage(String msg) {
				System.out.println(msg);
			}

			public void onError(Exception ex) {
				System.out.println(ex);
			}
		});
		app.connectHCEmicroSD(CardFixture.DEVICE);
		// Without this the service does not pass commands to the card; ServiceTest expects 6FFF
		// before enabling.
		app.setHCEmicroSDEnable(true);
		LorvaLiaHCEmicroSDService service = Robolectric.buildService(LorvaLiaHCEmicroSDService.class).create().get();
		for (String command : Files.readAllLines(Paths.get(System.getProperty("reader")))) {
			// Blank lines are skipped, and strip removes surrounding whitespace such as a trailing
			// carriage return before parseHex.
			if (command.isBlank())
				continue;
			byte[] response = service.processCommandApdu(CardFixture.HEX.parseHex(command.strip()), null);
			System.out.println("C-APDU " + command.strip() + "\nR-APDU " + CardFixture.HEX.formatHex(response));
		}
		System.out.println(app.disconnectHCEmicroSD());
	}
}
