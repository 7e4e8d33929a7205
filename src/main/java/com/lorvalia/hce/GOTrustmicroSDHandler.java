package com.lorvalia.hce;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.lorvalia.sesdapi.SESDAPI;
import com.lorvalia.sesdapi.SesdapiException;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 	LorvaLia Secure microSD handler class.
 */
public class GOTrustmicroSDHandler extends Application {
	protected byte[] selectAppFull = new byte[]{
		(byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x00,			// SELECT with DF name
		(byte)0x10,												// LEN
		(byte)0xA0,(byte)0x00,(byte)0x00,(byte)0x03,(byte)0x33, // RID
		(byte)0x01,(byte)0x01,(byte)0x06,(byte)0x00,			// VAL
		(byte)0x03,(byte)0x08,(byte)0x00,(byte)0x00,
		(byte)0x5A,(byte)0x59,(byte)0x54
	};
	protected byte[] selectAppExt = new byte[]{
		(byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x00,			// SELECT with DF name
		(byte)0x10,												// LEN
		(byte)0xA0,(byte)0x00,(byte)0x00,(byte)0x03,(byte)0x33, // RID
		(byte)0x01,(byte)0x01,(byte)0x06,(byte)0x00,			// VAL
		(byte)0x03,(byte)0x08,(byte)0x00,(byte)0x00,
		(byte)0x5A,(byte)0x59,(byte)0x54,(byte)0x00
	};
	protected byte[] selectAppShort = new byte[]{
		(byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x00,			// SELECT with DF name
		(byte)0x08,												// LEN
		(byte)0xA0,(byte)0x00,(byte)0x00,(byte)0x03,(byte)0x33, // RID
		(byte)0x01,(byte)0x01,(byte)0x01						// VAL
	};
	protected byte[] selectAppMid = new byte[]{
		(byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x00,			// SELECT with DF name
		(byte)0x08,												// LEN
		(byte)0xA0,(byte)0x00,(byte)0x00,(byte)0x03,(byte)0x33, // RID
		(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x00				// VAL
	};
	private byte[] directorySelectLong = new byte[]{
		(byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x00,			// SELECT with DF name
		(byte)0x0E,												// LEN
		0x32,0x50,0x41,0x59,0x2E,0x53,0x59,0x53,			// 2PAY.SYS.DDF01
		0x2E,0x44,0x44,0x46,0x30,0x31
	};
	private byte[] directorySelectShort = new byte[]{
		(byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x00,			// SELECT with DF name
		(byte)0x0E,												// LEN
		0x32,0x50,0x41,0x59,0x2E,0x53,0x59,0x53,			// 2PAY.SYS.DDF01
		0x2E,0x44,0x44,0x46,0x30,0x31,
		0x00
	};
	/**
	 * Sent as the DDF01 directory SELECT reply until connectHCEmicroSD replaces it with the card's
	 * real answer.
	 */
	private byte[] fciResponse = new byte[]{			// FCI of 2PAY.SYS.DDF01 followed by 90 00
		(byte)0x6F,0x10,(byte)0x84,0x0e,
		0x32,0x50,0x41,0x59,				//      '2PAY'
		0x2E,0x53,0x59,0x53,								//'.SYS'
		0x2E,0x44,0x44,0x46,0x30,0x31,
		(byte)0x90,0x00
	};
	
	/**
	 * This default is replaced by the card's answer to selectAppShort when the card is connected
	 * with the accelerator on.
	 */
	private byte[] cardInfoResponse = new byte[]{	// FCI of the PBOC application followed by 90 00
		(byte)0x6F,(byte)0x5F,
		(byte)0x84,
		(byte)0x07,(byte)0xA0,0x00,0x00,0x03,(byte)0x33,0x01,						// AID
		(byte)0x01,(byte)0xA5,0x54,(byte)0x50,0x0B,(byte)0x50,0x42,(byte)0x4F,		// PBOC
		0x43,0x20,0x43,0x72,0x65,0x64,0x69,0x74,						// Credit
		(byte)0x87,0x01,0x01,
		(byte)0x9F, 0x38, 0x18,
		(byte)0x9F, 0x66, 0x04,
		(byte)0x9F, 0x02, 0x06,
		(byte)0x9F, 0x03, 0x06,
		(byte)0x9F, 0x1a, 0x02,
		(byte)0x95, 0x05,
		(byte)0x5f, 0x2a, 0x02,
		(byte)0x9A, 0x03,
		(byte)0x9C, 0x01,
		(byte)0x9F, 0x37, 0x04,
		(byte)0x5f, 0x2d, 0x08, 0x7a, 0x68, 0x65, 0x6e, 0x66, 0x72, 0x64, 0x65,
		(byte)0x9f, 0x11, 0x01, 0x01,
		(byte)0x9f, 0x12, 0x0f, 0x43, 0x41, 0x52, 0x44, 0x20, 0x49, 0x4d, 0x41, 0x47, 0x45, 0x20, 0x30, 0x30, 0x30, 0x31,
		(byte)0xbf, 0x0c, 0x05,																// tag 'BF0C'
		(byte)0x9f, 0x4d, 0x02, 0x0b, 0x14,
		(byte)0x90, 0x00																	// SW 90 00
	};
	
	
	private String cardName;
	public boolean appletPreselected = false;
	boolean busy = false;
	private boolean autoActivate = false;
	private boolean pendingFlag;
	private boolean hceEnabled = false;
	private boolean logEnabled = false;
	private static boolean initialized;
	private static boolean debugFlag;
	/**
	 * Set only in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static GOTrustmicroSDHandler instance;
	private AppletRecords records;
	private LorvaLiaHCEmicroSDMsgInfo msgInfo;
	SESDAPI sesdApi = new SESDAPI();	
	private String sdPath = new String();
	int cardHandle = -1;
	/**
	 * The last byte is the Le value, filled in from a 61 xx status before each use.
	 */
	private byte[] getResponseApdu = new byte[]{(byte)0x00,(byte)0xC0,0,0,0};
	private Timer pollingTimer = new Timer();
	SharedPreferences gtr_hce_settings;
	
	public GOTrustmicroSDHandler(){
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Each key is stored on first run so that later reads return the stored value rather than
		// the default.
		gtr_hce_settings = getSharedPreferences("GTR_HCE_Preference",MODE_PRIVATE);
		if(!gtr_hce_settings.contains("AUTO_ACT_MICROSD"))
			gtr_hce_settings.edit().putBoolean("AUTO_ACT_MICROSD", autoActivate).commit();
		autoActivate = gtr_hce_settings.getBoolean("AUTO_ACT_MICROSD", false);
		// Logging disabled by default
		if(!gtr_hce_settings.contains("APDU_LOG_ENABLE"))
			gtr_hce_settings.edit().putBoolean("APDU_LOG_ENABLE", false).commit();
		logEnabled = gtr_hce_settings.getBoolean("APDU_LOG_ENABLE", false);
		// Store the current accelerator flag on first run
		if(!gtr_hce_settings.contains("ENABLE_PBOC_ACCELERATOR"))
			gtr_hce_settings.edit().putBoolean("ENABLE_PBOC_ACCELERATOR", PbocFlags.pbocAccelerator).commit();
		// The stored value replaces the static default of PbocFlags at every start.
		PbocFlags.pbocAccelerator = gtr_hce_settings.getBoolean("ENABLE_PBOC_ACCELERATOR", false);
	}
	
	/**
	 * Get the application global instance. 
	 * @return the instance set in onCreate
	 */
	public static GOTrustmicroSDHandler getInstance() {
		return instance;
	}

	/**
	 * @return the records
	 */
	protected final AppletRecords getRecords() {
		if(records==null)
			records = new AppletRecords();
		return records;
	}
	

	
	/**
	 * Initialize the message handling info object.
	 * @param info The messaging object to be initialized.
	 */
	public void initMsgInfo(LorvaLiaHCEmicroSDMsgInfo info){
		this.msgInfo = info;
	}
	
	private void logMessage(String msg){
		if(msgInfo!=null)
			msgInfo.onMessage(msg);
	}
	
	/**
	 * Method for checking whether the HCE service is enabled.
	 * @return true if yes, false if no.
	 */
	public boolean isHCEmicroSDenabled(){
		return hceEnabled;
	}
	
	/**
	 * Method for enabling or disabling the APDU log.
	 * @param flag If it is true, the APDU log is enabled.
	 * If it is false, the APDU log is disabled.
	 */
	public void setLogEnable(boolean flag){
		gtr_hce_settings.edit().putBoolean("APDU_LOG_ENABLE", flag).commit();
		logEnabled = flag;
	}

	/**
	 * Method for checking whether the APDU log is enabled.
	 */
	public boolean isLogEnable(){
		// Reads the stored setting, which can differ from the logEnabled field only when the two
		// were changed apart.
		return gtr_hce_settings.getBoolean("APDU_LOG_ENABLE", false);
	}

	/**
	 * Method for enabling or disabling the GO-Trust HCE service
	 * @param flag If it is true, the HCE service is enabled.
	 * If it is false, the HCE service is disabled.
	 */
	public void setHCEmicroSDEnable(boolean flag){
		hceEnabled = flag;
	}
	
	public void goListDev(String devName) throws LorvaLiaHCEmicroSDException {

		try {
			String path, sdkVersion;
			
			// Below API 19 no path is derived here, and sdPath stays as it was.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				File[] files = this.getExternalFilesDirs(null);
				// Index 1 is the first secondary external storage volume; with fewer than two
				// entries no card is present.
				if(files.length<2){
					logMessage("Please insert microSD first!");
				}else{
					path = files[1].getPath();
					// Takes the part of the path before "/files"; this would throw if the path has
					// no "/files" in it.
					sdPath = path.substring(0, path.indexOf("/files"));	
					logMessage("Secure microSD path:"+sdPath);
				}
			}
			
			sdkVersion = sesdApi.getSdkVersion();			
			logMessage("GO-Trust HCE Library Version: v1.0.0.0. SESDAPI Version:" + sdkVersion + "\n");						
			
		} catch (SesdapiException e) {
			throw new LorvaLiaHCEmicroSDException("SDSCException:"+e.getMessage());
		}
		
		
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
			return;
		File[] ext = this.getExternalFilesDirs(null);
		if(ext.length<2)
			throw new LorvaLiaHCEmicroSDException("No HCE microSD Found!");
		else{
			String path = ext[1].getPath();
			// The device file name is added to the volume root, so sdPath points at the card's
			// device file.
			this.sdPath = path.substring(0, path.indexOf("/files")) + "/" + devName;
			logMessage("Secure microSD path:\n"+this.sdPath);
		}
				
	}
	
	
	/**
	 * Method for explicitly connecting to the secure microSD.
	 * Note that this method should be called before processing any of the APDU commands.
	 * @param devName The device file name on the secure microSD.
	 * @throws LorvaLiaHCEmicroSDException
	 */
	public void connectHCEmicroSD(String devName) throws LorvaLiaHCEmicroSDException{
		// Marks the handler busy so the poll task skips its run; a failure clears it again.
		busy = true;

		try {
			goListDev(devName);
			cardHandle = sesdApi.connectDev(sdPath);
			logMessage("SDSCConnectDev ok.\n");
		} catch (SesdapiException e) {
			busy = false;
			throw new LorvaLiaHCEmicroSDException("SDSCException:"+e.getMessage());
		} catch (LorvaLiaHCEmicroSDException e) {
			busy = false;
			throw e;
		}
		
		try {
			byte[] atr = new byte[128];	
			int atrLen = sesdApi.resetCard(cardHandle,atr);
			logMessage("\nSDSCResetCard ok. Atr:"+toHex(atr,0, atrLen));

		} catch (SesdapiException e) {
			busy = false;
			throw new LorvaLiaHCEmicroSDException("SDSCException:"+e.getMessage());
		}
		
		if(PbocFlags.pbocAccelerator){
			// With the accelerator on, the directory and application SELECT replies and the
			// records are read from the card once and cached for preselectResponse and getRecord.
			fciResponse = transmitApdu(directorySelectShort);
			cardInfoResponse = transmitApdu(selectAppShort);
			// Initialize the card records.
			if(records==null)
				records = new AppletRecords();
			// Runs right after the application SELECT, so the READ RECORD commands reach the
			// selected applet.
			records.loadRecords(instance);	
			
		}
		
		if(logEnabled)
			logMessage("APDU Log is enabled!\n");
		
		busy = false;
	}

	/**
	 * Method for explicitly disconnecting from the secure microSD.
	 * @throws LorvaLiaHCEmicroSDException
	 */
	public String disconnectHCEmicroSD() throws LorvaLiaHCEmicroSDException {
		busy = true;
		String msg = "";
		try {
			sesdApi.disconnectDev(cardHandle);
			// The handle is reset only after a successful disconnect; the poll task treats a
			// negative handle as not connected.
			cardHandle = -1;
			msg += "SDSCDisconnectDev ok.";
		} catch (SesdapiException e) {
			busy = false;
			throw new LorvaLiaHCEmicroSDException("SDSCException:"+e.getMessage());
		}						
		
		busy = false;
		return msg;
	}	

	
	
	
	/**
	 * Method for explicitly transmitting the APDU commands to the secure microSD.
	 * @param command The transmitting command.
	 * @return the response from the secure microSD.
	 * @throws LorvaLiaHCEmicroSDException
	 */	
	final protected byte[] transmitApdu(byte[] command) throws LorvaLiaHCEmicroSDException {
		String msg = "";
		byte[] response = new byte[2];
		// The reply cannot be longer than 512 bytes, which is the size of this buffer.
		byte[] rbuf = new byte[512];
		response[0] = (byte)0x6F;
		busy = true;
		if(logEnabled)
			msg += "\nSDSCBeginTransaction ok.";
		
		// Transmit
		
		if(logEnabled){
			msg += "\nC-APDU: "
				+ toHex(command, 0, command.length);
		}
		
		try {
			long startTime = System.currentTimeMillis();
			int rLen = sesdApi.transmitEx(cardHandle, command, 0, command.length,
			 					SESDAPI.SDSC_DEV_DEFAULT_TIME_OUT, rbuf);

			// Check if it is a GETRESP APDU.
			if (rLen == 2 && rbuf[0] == 0x61) {
				getResponseApdu[4] = rbuf[1];
				rLen = sesdApi.transmitEx(cardHandle, getResponseApdu, 0,
						getResponseApdu.length, SESDAPI.SDSC_DEV_DEFAULT_TIME_OUT, rbuf);
			}
			// Check if it is a Reattempt APDU.
			else if(rLen == 2 && rbuf[0] == 0x6C && command.length > 4) {
				// A 6C xx status gives the right Le; a copy of the command ends with it, after the data
				// when there is any, and is sent again.
				command = Arrays.copyOf(command, 5 + (command.length > 5 ? (command[4] & 0xFF) + 1 : 0));
				command[command.length - 1] = rbuf[1];
				rLen = sesdApi.transmitEx(cardHandle, command, 0, command.length,
		 					SESDAPI.SDSC_DEV_DEFAULT_TIME_OUT, rbuf);				
			}
			// Only the last reply is returned, so the 61 or 6C status from the first exchange is
			// not passed on.
			response = new byte[rLen];
			System.arraycopy(rbuf, 0, response, 0, rLen);
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			
			if(logEnabled){
				msg += "\nR-APDU: "
					 + toHex(response, 0, response.length)
					 + "[Time="+String.valueOf(elapsedTime)+"ms]";
			}
		} catch (SesdapiException e) {
			busy = false;
			throw new LorvaLiaHCEmicroSDException("SDSCException:"+e.getMessage());
		}
		
		if(logEnabled)
			msg += "\nSDSCEndTransaction ok.";
		if(logEnabled)
			logMessage(msg);
		busy = false;
		return response;
	}

	
	/**
	 * Returns the cached response for a known SELECT command, otherwise null.
	 */
	final protected byte[] preselectResponse(byte[] cAPDU) {
		// Marks the selection as a side effect; a directory SELECT does not mark it.
		if(PbocFlags.pbocAccelerator){
			if(Arrays.equals(cAPDU, selectAppFull)) {
				records.setSelected(true);
				return cardInfoResponse;
			}else if(Arrays.equals(cAPDU, selectAppExt)) {
				records.setSelected(true);
				return cardInfoResponse;	
			}else if(Arrays.equals(cAPDU, selectAppShort)) {
				records.setSelected(true);
				return cardInfoResponse;	
			}else if(Arrays.equals(cAPDU, selectAppMid)) {
				records.setSelected(true);
				return cardInfoResponse;	
			}else if(Arrays.equals(cAPDU, directorySelectLong)) {
				return fciResponse;			
			}else if(Arrays.equals(cAPDU, directorySelectShort)) {
				return fciResponse;			
			}else{
				return null;
			}
		}else{
			return null;
		}
	}	
	
	private static void initialize() {
		
	}

	public String getGTRHCEServiceVersion(){
		return "v1.0.0.0";
	}
	
	private static String toHex(byte[] buf, int ofs, int len) {
		String str = "";
		if (buf == null)
			return str;
		// A bad range or a null array gives an empty string rather than an exception.
		if (ofs < 0 || ofs + len > buf.length)
			return str;
			for (int i = 0; i < len; i++) {
				int ach = 0;
				if (buf[i + ofs] < 0) {
					ach = 256 + buf[i + ofs];
				} else {
					ach = buf[i + ofs];
				}
				if (ach < 16) {
					str += "0";
				}
				str += Integer.toHexString(ach) + " ";
				// A line break follows every 16 bytes, for example after the bytes at index 15 and
				// 31.
				if ((i % 16) == 15) {
					str += "\n";
				}
			}
		return str;
	}
	
	private class MicroSDPollTask extends TimerTask {
		int pollsLeft = 0;
		@Override
		public void run() {
	
    		// Skips this run while another card operation is in progress; busy is set without any
    		// lock.
    		if(sdPath==null || busy || pendingFlag)
    			return;
    		
			if (cardHandle >= 0) {
				try {
					if(pollsLeft<=1){
						pollsLeft=1;
					}
					long sdscCaps = sesdApi.getDevChipCaps(sdPath);
					// If the chip is no longer online, the handle is released so that a later run
					// can reconnect.
					if ((LorvaLiaHCEError.SDSCCAP_ONLINE & sdscCaps) != 0) {

					} else {
						disconnectHCEmicroSD();
						
						if(logEnabled)
							logMessage("Secure microSD disconnected.");
						
					}
				} catch (SesdapiException e) {
					try {
						disconnectHCEmicroSD();
						if(sdPath!=null)
							if(logEnabled)
								logMessage("Secure microSD disconnected due to the failure of reading the untouched card attribute.");
					} catch (Exception ex) {
						// The handle is dropped all the same, so that a later run can reconnect.
						cardHandle = -1;
					}
				} catch (LorvaLiaHCEmicroSDException e) {
					try {
						disconnectHCEmicroSD();
						if(sdPath!=null)
							if(logEnabled)
								logMessage("Secure microSD disconnected due to the failure of reading the untouched card attribute.");
					} catch (Exception ex) {
						// The handle is dropped all the same, so that a later run can reconnect.
						cardHandle = -1;
					}
				} 
			} else {
    			// If the microSD is detected plugged-in and 
    			// it is currently not connected, call the method connectHCEmicroSD 
    			// for communicating with the microSD handler. 
    			try {
					// The reconnect names the same device file as the service does.
					connectHCEmicroSD("SMART_IO.CRD");
					if(sdPath!=null)
						if(logEnabled)
							logMessage("Secure microSD connected automatically, as the automatic detection is enabled.");    		
				} catch (LorvaLiaHCEmicroSDException e) {
					// Connection failed. Print the exception in HCE log.
					if(logEnabled)
						logMessage(e.getMessage());		
				}
		    }
			// pollsLeft is only counted down; it never stops the timer.
			pollsLeft--;   
		}		
	}
	
	
	public void enablemicroSDPolling(int pollingCount){
		disablemicroSDPolling();
		pollingTimer = new Timer();
    	MicroSDPollTask pollTask = new MicroSDPollTask();
    	pollTask.pollsLeft = pollingCount;
    	// The task runs every second after a one-second delay until disablemicroSDPolling cancels
    	// the timer.
    	pollingTimer.schedule(pollTask, 1000, 1000);	
	}
	
	public void disablemicroSDPolling(){
		if(pollingTimer!=null)
			pollingTimer.cancel();
	}
	
	/**
	 * Set the auto-connection to the microSD.
	 * @param flag true to enable the auto-connection
	 */
	public void setAutoActivateMicroSD(boolean flag){
		gtr_hce_settings.edit().putBoolean("AUTO_ACT_MICROSD", flag).commit();
		autoActivate = flag;
	}
	
	/**
	 * Get the auto-connection to the microSD.
	 */
	public boolean isAutoActivatedMicroSD(){
		// Reads the stored value, not the autoActivate field.
		return gtr_hce_settings.getBoolean("AUTO_ACT_MICROSD", false);
	}	
	
	/**
	 * Enable the PBOC accelerator, which answers known PBOC SELECT and
	 * READ RECORD commands from responses cached on connection.
	 * @param flag true to enable the accelerator
	 */
	public void enablePBOCAccelerator(boolean flag){
		gtr_hce_settings.edit().putBoolean("ENABLE_PBOC_ACCELERATOR", flag).commit();
		PbocFlags.pbocAccelerator = flag;
	}
	
	/**
	 * Check if the PBOC accelerator is enabled.
	 */
	public boolean isEnablePBOCAccelerator(){
		return gtr_hce_settings.getBoolean("ENABLE_PBOC_ACCELERATOR",false);
	}
}
