package com.quaderen.easysense;

import java.util.ArrayList;

/**
 * this represents one packet to be written out, or read in
 */
public class BtPacket {
	/**
	 * 18 payload bytes plus the 2-byte header make 20-byte writes. Example: a 40-byte payload
	 * becomes fragments of 18, 18 and 4.
	 */
	protected static final int MAX_FRAGMENT_PAYLOAD = 18;  // space for the payload
	/**
	 * Fragment numbers are 7 bits. The sender's count wraps from 127 back to 0, so after 127 the
	 * next fragment expected is 0.
	 */
	protected static final int MAX_FRAGMENT_NUMBER = 127; // fits in a 7 bit number

	protected boolean mIsFullPacket = false;  // is this a full packet? - all fragments
	
	protected int mLastFragmentNumber = -1;
	protected ArrayList<BtFragment> mFragments = new ArrayList<BtFragment>();
	protected int mPayloadLength = 0;
	protected int mPacketId = -1;
	protected byte[] mPayload = null;
	
	// build the packet ready for writing out
	BtPacket(byte[] payload, int packetId) {
		mPayload = payload;
		mPacketId = packetId;
		mPayloadLength = payload.length;
		splitPayloadIntoFragments(payload);
	}
	
	// build an empty packet for receiving
	BtPacket() {
		
	}
	
	/**
	 * add a new fragment to this packet.
	 * @param f fragment
	 * @return was successful?
	 */
	public boolean addFragment(BtFragment f) {
		// is the fragment number correct
		boolean bOK = !mIsFullPacket && f.getPayload() != null
				&& mLastFragmentNumber + 1 == f.getFragmentNumber();
		if (bOK) {	
			mLastFragmentNumber = f.getFragmentNumber();
			if (mLastFragmentNumber == MAX_FRAGMENT_NUMBER)
			    mLastFragmentNumber = -1;
			mFragments.add(f);
			mPayloadLength += f.getPayloadLength();
			// Takes the packet ID of the latest fragment. IDs are not checked for a match across
			// fragments.
			mPacketId = f.getPacketId();
			
				// have we got a full packet now, then create the total payload.
			if (f.isLastFragment()) {
				// The payload is assembled only on the last fragment, so getPayload() stays null
				// until then.
				mPayload = new byte[mPayloadLength];
				
				int offset = 0;
				for (BtFragment b : mFragments) {
					byte[] payload = b.getPayload();
					if (payload != null) {
						System.arraycopy(payload, 0, mPayload, offset, payload.length);
						offset += payload.length;
					}
				}
				mIsFullPacket = true;
			}
		}
		return bOK;
	}
	
	/**
	 * split the provided payload into fragments
	 * @param payloadData
	 */
	protected void splitPayloadIntoFragments(byte[] payloadData) {
		int offset = 0; // start off with an empty buffer
		boolean isLast = false; // was the last fragment?
		int remaining = payloadData.length; // length available
		int fragment = 0;
		
		while (remaining > 0) {
			// The final fragment carries 1 to 18 bytes. A payload that is an exact multiple of 18
			// ends on a full fragment.
			isLast = remaining <= MAX_FRAGMENT_PAYLOAD;
			if (remaining > MAX_FRAGMENT_PAYLOAD)
			    remaining = MAX_FRAGMENT_PAYLOAD;
			
			// build a copy of the payload for a constructor to copy
			byte [] tempData = new byte[remaining];
			System.arraycopy(payloadData, offset, tempData, 0, remaining);
			
			BtFragment f = new BtFragment(tempData, 
										  mPacketId,
                                          fragment,
                                          isLast);

			offset += remaining;
			remaining = payloadData.length - offset;
			fragment++;
			// 7 bits: after 127 the numbering starts again from 0, as the receiver expects
			if (fragment > MAX_FRAGMENT_NUMBER)
				fragment = 0;
			mFragments.add(f);
		}
		// Marked full even for an empty payload, which then has no fragments at all.
		mIsFullPacket = true;
	}
	
	/**
	 * @return the array of fragments
	 */
	public BtFragment[] getFragments() {
		BtFragment[] frags = new BtFragment[mFragments.size()];
		return mFragments.toArray(frags);
	}
	
	/**
	 * @return true if we have a full packet
	 */
	public boolean isFullPacket() {
		return mIsFullPacket;
	}
	
	/**
	 * @return the raw data for the packet and the correct length
	 * only allocated if we have all the fragments
	 */
	public byte[] getPayload() {
		return mPayload;
	}
}
