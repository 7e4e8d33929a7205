package com.lorvalia.hce;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends CardFixture {
	private static final String GET_DATA = "80CA9F3600";

	@Test
	public void serviceAnswersWithTheCardOnceEnabled() throws Exception {
		write(insertVolume(), GET_DATA + " 9F3602000A9000");
		app.connectHCEmicroSD(DEVICE);
		assertEquals("6FFF", exchange(GET_DATA));
		app.setHCEmicroSDEnable(true);
		assertEquals("9F3602000A9000", exchange(GET_DATA));
	}
}
