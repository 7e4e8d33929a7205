package com.lorvalia.sesdapi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SESDAPITest {
	@Test
	public void badArgumentsGiveParamErrorWithTheCodeInTheMessage() {
		SESDAPI api = new SESDAPI();
		assertEquals("SDSCConnectDev error: 0xf000001\n",
				assertThrows(SesdapiException.class, () -> api.connectDev("")).getMessage());
		assertEquals("SDSCResetCard error: 0xf000001\n",
				assertThrows(SesdapiException.class, () -> api.resetCard(-1, new byte[128])).getMessage());
	}
}
