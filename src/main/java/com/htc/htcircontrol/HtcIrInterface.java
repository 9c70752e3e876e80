/*
 * Declares the status codes returned by the IR hardware layer and static native entry points whose
 * bodies live in a native library. The methods exchange IR codes either as HtcIrData objects or as
 * raw int arrays with separate repeat count and frequency arguments.
 */
package com.htc.htcircontrol;

public class HtcIrInterface {
	
	/**
	 * CIR_COMPLETION and the codes from 0x10 to 0x1A and 0x20 have the same numeric values as
	 * CIRControl's ERR_NONE, ERR_TTY_SETUP_ERROR through ERR_PIPE_ERROR and ERR_OBJ_ERROR.
	 */
	public static final int CIR_COMPLETION			= 0x00;
	public static final int CIR_TTY_SETUP_ERROR		= 0x10;
	public static final int CIR_TTY_WRITE_ERROR		= 0x11;
	public static final int	CIR_TTY_READ_ERROR		= 0x12;
	public static final int CIR_INVALID_VALUE		= 0x13;
	public static final int	CIR_LEARNING_TIMEOUT	= 0x14;
	public static final int	CIR_CANCEL_ERROR		= 0x15;
	public static final int CIR_CHECKSUM_ERROR		= 0x16;
	public static final int CIR_OUT_OF_FREQ			= 0x17;
	public static final int CIR_CANCEL				= 0x18;
	public static final int CIR_PULSE_ERROR         = 0x19;
	public static final int CIR_PIPE_ERROR			= 0x1A;

	public static final int CIR_OBJ_ERROR           = 0x20;
	
	public static final int CIR_UNKNOWN_ERROR		= 0x30;
	
	// enable or disable ir
	public static native int enableIR(int enable);
	
	// transmit ir
	public static native int transmitIR(HtcIrData param);
	
	// learn IR
	public static native HtcIrData learnIR(int timeout);
	
	// load and transmit ir
	public static native int[] loadAndSendIR(int rc, int freq, int px1000, int[] data);
	
	// transmit ir
	public static native int[] sendIR(int[] data);
	
	// cancel transmitting ir
	public static native int cancelIR();
	
	// receive ir
	public static native int[] receiveIR(int timeout);
	
	// reset ir
	public static native int doReset();
	
	// get firmware version
	public static native int getFirmwareVersion();
}
