package com.quaderen.easysense;

import java.util.Arrays;

/**
 * this represents one fragment to be written out, or read in
 *
 */
public class BtFragment {
	/**
	 * Each fragment is [packet ID][last flag | fragment number] followed by payload. Example:
	 * packet 5, fragment 2, last gives 05 82.
	 */
	public static final int FRAGMENT_HEADER_LENGTH = 2;
	public static final int OFFSET_PACKET_ID = 0;
	public static final int OFFSET_FRAGMENT_ID = 1;
	public static final int LAST_FRAGMENT_MASK = 0x7F;
	public static final int LAST_FRAGMENT_FLAG = 0x80;
	byte[] mRawData = null;	// contains the raw data that is written out or original read in

	protected int mFragmentNumber = -1;
	protected int mPacketID = -1;
	protected byte[] mPayload = null;	// just the payload from this fragment
	protected boolean mIsLastFragment = false;
	protected boolean mIsFragmentValid = false;

	
	// parse the data into a fragment
	BtFragment(byte[] data) {
		parseDataToFragment(data);
	}
	
	// this constructor builds a fragment to hand to a characteristic write.
	// the data is the payload only; the packet ID and fragment number are put in bytes 0 and 1,
	// with the last fragment flag in the top bit of byte 1.
	BtFragment(byte[] data, int packetID, int fragmentNumber,  boolean isLastFragment) {
		encodeDataToFragment(data, fragmentNumber, packetID, isLastFragment);
	}
	
	// build the fragment from the constituent parts - only used by copy
	BtFragment(byte[] rawData, int fragmentNumber, int packetID, byte[] payloadData, boolean isLastFragment, boolean isFragmentValid) {
		mRawData = rawData;
		mFragmentNumber = fragmentNumber;
		mPacketID = packetID;
		mPayload = payloadData;
		mIsLastFragment = isLastFragment;
		mIsFragmentValid = isFragmentValid;
	}

	BtFragment() {
	}
	
	/**
	 * get a new fragment from this one.
	 * @return
	 */
	public BtFragment getCopy() {
		return new BtFragment(mRawData, mFragmentNumber, mPacketID, mPayload, mIsLastFragment,mIsFragmentValid);
	}
	
	/**
	 * parse the data into a fragment
	 * @param data
	 */
	public void parseDataToFragment(byte[] data) {
		// Data under 2 bytes leaves the fragment invalid with a null payload. BtPacket.addFragment
		// then rejects it.
		mIsFragmentValid = data != null && data.length >= FRAGMENT_HEADER_LENGTH;
		if (mIsFragmentValid) {
			mRawData = data;
			mFragmentNumber = (data[OFFSET_FRAGMENT_ID] & LAST_FRAGMENT_MASK);
			mIsLastFragment = (data[OFFSET_FRAGMENT_ID] & LAST_FRAGMENT_FLAG) == LAST_FRAGMENT_FLAG;
			// The ID byte is signed, so 0x85 parses as -123.
			mPacketID = data[OFFSET_PACKET_ID];
			// A header-only fragment gets an empty payload, not a null one.
			mPayload = Arrays.copyOfRange(data, FRAGMENT_HEADER_LENGTH, data.length);
		}
	}
	
	/**
	 * build a fragment to write out from the data
	 * @param data
	 * @param fragmentNumber
	 * @param packetID
	 * @param isLastFragment
	 */
	public void encodeDataToFragment(byte[] data, int fragmentNumber, int packetID, boolean isLastFragment) {
		mPayload = data;
		mFragmentNumber = fragmentNumber;
		mPacketID = packetID;
		mIsLastFragment = isLastFragment;
		mRawData = new byte[data.length + FRAGMENT_HEADER_LENGTH];  // header plus payload
		// The payload array is shared with mPayload, but mRawData holds its own copy.
		System.arraycopy(mPayload, 0, mRawData, FRAGMENT_HEADER_LENGTH, data.length);  // a copy of the payload data
		// fragmentNumber must stay below 128, or it runs into the last-fragment flag bit.
		mRawData[OFFSET_FRAGMENT_ID] = (byte) (mFragmentNumber | (mIsLastFragment ? LAST_FRAGMENT_FLAG : 0x00));
		mRawData[OFFSET_PACKET_ID] = (byte) mPacketID;
		mIsFragmentValid = true; // always valid
	}
	
	/**
	 * 
	 * @return the fragment number
	 */
	public int getFragmentNumber() {
		return mFragmentNumber;
	}
	
	/**
	 * get the length of the payload
	 * @return
	 */
	public int getPayloadLength() {
		// Throws NullPointerException on an invalid parsed fragment, whose payload is null.
		return mPayload.length;
	}
	
	/**
	 * get the packet ID
	 * @return
	 */
	public int getPacketId() {
		return mPacketID;
	}
	
	/**
	 * is this the last fragment in the packet?
	 * @return
	 */
	public boolean isLastFragment() {
		return mIsLastFragment;
	}
	
	/**
	 * get the payload
	 * @return
	 */
	public byte[] getPayload() {
		return mPayload;
	}
	
	// get the raw data for sending
	public byte[] getRawData() {
		return mRawData;
	}

	// get the raw data as a string
	public String getRawDataString() {
		StringBuilder builder = new StringBuilder();
		byte[] b = getRawData();
		int hex;
		for (int i = 0; i < b.length; i++) {
			hex = b[i] & 0xff;
			builder.append(Integer.toHexString(hex)).append(" ");
		}
		return builder.toString();
	}
}
