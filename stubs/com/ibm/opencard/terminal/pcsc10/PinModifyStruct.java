package com.ibm.opencard.terminal.pcsc10;

/**
 * Stand-in for the PC/SC reader's PIN modify structure: where SprModify puts the old and the new
 * PIN.
 */
public class PinModifyStruct {
	public static final int PINATTR_ASCII= 0x01;
	public static final int PINATTR_LEFT_JUSTIFIED= 0x02;

	public int Attributes;
	public int NbCharMin;
	public int NbCharMax;
	public int PINBlockLength;
	public int NbCharBitLength;
	public int NbCharBitOffset;
	public int PINBitOffset;
	/** offsets of the old and the new PIN in the command's data */
	public int PINBlock1ByteOffset;
	public int PINBlock2ByteOffset;
}
