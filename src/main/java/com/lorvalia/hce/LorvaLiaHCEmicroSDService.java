package com.lorvalia.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * 	LorvaLia Host Card Emulation (HCE) service class for managing the on-message exchange
 *  between host and the secure microSD.
 */
public class LorvaLiaHCEmicroSDService extends HostApduService {
	private AppletRecords records;
	private GOTrustmicroSDHandler handler;
	private int lastStatus;



	@Override
	public byte[] processCommandApdu(byte[] cmdApdu, Bundle extras) {
		// Holds the status word returned when the service is disabled or the card exchange fails;
		// only the two-byte error replies use it as is.
		byte[] retData = new byte[2];
		if(handler == null)
			handler = GOTrustmicroSDHandler.getInstance();
		if(records == null)
			records = handler.getRecords();
		// When auto-activation is on, the hceEnabled flag is not checked, so commands are
		// forwarded even if the service was never enabled.
		if(!handler.isAutoActivatedMicroSD()){
			// If the microSD is disabled by the system.
			// Return an error status to the host.
			if(!handler.isHCEmicroSDenabled()) {
				retData[0]=(byte)0x6F;
				retData[1]=(byte)0xFF;
				return retData;
			}
		}else{
			// Disable the PBOC accelerator
			PbocFlags.pbocAccelerator = false;
			records.selected = false;
			// Restart the polling
			handler.disablemicroSDPolling();
			handler.enablemicroSDPolling(100);
		}
		
		try {
			// Handle a SELECT APDU.
			if (isSelectApdu(cmdApdu)) {
				Log.i("GO-Trust HCE", "Application selected");
				if(PbocFlags.pbocAccelerator){
					// Acceleration is enabled
					if(handler.appletPreselected){
						// Check if the select command has been pre-selected.
						byte[] preselectedData = handler.preselectResponse(cmdApdu);
						if(preselectedData!=null){
							return preselectedData;
						}else{
							// Reset the appletPreselected flag
							handler.appletPreselected = false;
							retData = handler.transmitApdu(cmdApdu);
							return retData;
						}
					}else{
						// The card is asked first, and the selection is marked whatever status the
						// card returns.
						retData = handler.transmitApdu(cmdApdu);
						// Proceed to handle the select command.
						// Note that the select command is parsed directly comparing with the byte array.
						if(Arrays.equals(cmdApdu, handler.selectAppFull)) {
							records.setSelected(true);
							handler.appletPreselected = true;
						}
						if(Arrays.equals(cmdApdu, handler.selectAppExt)) {
							records.setSelected(true);
							handler.appletPreselected = true;
						}
						if(Arrays.equals(cmdApdu, handler.selectAppShort)) {
							records.setSelected(true);
							handler.appletPreselected = true;
						}
						if(Arrays.equals(cmdApdu, handler.selectAppMid)) {
							records.setSelected(true);
							handler.appletPreselected = true;
						}
						return retData;
					}
				}
				else{
					// Acceleration is disabled
					if(handler.isAutoActivatedMicroSD()){
						// Reconnect the secure microSD.
						handler.connectHCEmicroSD("SMART_IO.CRD");
					}
					retData = handler.transmitApdu(cmdApdu);
					return retData;
				}
			}
			else{
				// If the acceleration is enabled and an application is selected, 
				// try to return the requested record data.
				if (PbocFlags.pbocAccelerator && records.selected) {
					// A null result means the command is not a cached READ RECORD, so it is sent
					// on to the card.
					retData = records.getRecord(cmdApdu);
					if(retData==null)
						retData = handler.transmitApdu(cmdApdu);
					return retData;
				}
				Log.i("GO-Trust HCE", "Exchange APDU");
				retData = handler.transmitApdu(cmdApdu);
				return retData;
			}
		} catch (LorvaLiaHCEmicroSDException ex) {
			// Any exchange failure is reported to the reader as the status word 6F AA instead of
			// being thrown. retData may hold a cached record's null by now, so a new array is taken.
			retData = new byte[2];
			retData[0]=(byte)0x6F;
			retData[1]=(byte)0xAA;
			return retData;
		}

	}

	/**
	 * Determine the APDU is a select APDU 
	 * @return true if yes, false if no.
	 */
	private static boolean isSelectApdu(byte[] apdu) {
		// A command shorter than two bytes has no INS byte and is never treated as a SELECT.
		if (apdu.length < 2)
			return false;
		byte cla = apdu[0];
		byte ins = apdu[1];
		// Only CLA 00 counts, so a SELECT with any other class byte takes the normal exchange
		// path.
		return (cla == 0 && ins == (byte) 0xA4);
	}

	@Override
	public void onDeactivated(int arg0) {
		Log.i("GO-Trust HCE", "Deactivated: " + arg0);
	}

}
