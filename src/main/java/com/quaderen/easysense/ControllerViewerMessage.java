/*
 * Builds and reads framed controller messages made of a 10-byte header and a payload. Header bytes
 * 6 and 7 hold a big-endian length, byte 8 a done flag and byte 9 the command code. Writes append
 * to mNewMessage, which clear pre-fills with ten zero bytes; prepareToSend then patches those
 * header bytes in place. Reads consume mData through the mIndex cursor. Multi-byte values travel
 * high byte first in both directions.
 */
package com.quaderen.easysense;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ControllerViewerMessage {


    /**
     * Only bytes 6 to 9 are interpreted here: the length at 6 and 7, the done flag at 8 and the
     * command code at 9.
     */
    byte[] mHeader = new byte[10];
    byte[] mDoneHeaderAndData = {'D', 'o', 'n','e'};
    byte[] mData = null;


    int mDataByteCount = 0;
    int mIndex = 0;


    ByteArrayOutputStream mNewMessage = new ByteArrayOutputStream();

    ControllerViewerMessage()
    {
        clear();
    }



    public static byte[] newMessage(EasySense.ControllerCommand c)
    {
        ControllerViewerMessage m = new ControllerViewerMessage();
        return m.prepareToSend(c);
    }


    /**
     * The ten zero bytes reserve room for the header so that payload writes start at offset 10.
     */
    public void clear()
    {
        mDataByteCount = 0;
        mIndex = 0;
        mNewMessage = new ByteArrayOutputStream();
        for (int i=0; i < mHeader.length; i++)
        {
            mNewMessage.write(0);
        }
    }

    /**
     * Includes the header, so it returns 10 straight after clear. Each call copies the whole
     * buffer.
     */
    public int getCurrentPosition()
    {
        return mNewMessage.toByteArray().length;
    }

    protected byte getNextDataByte()
    {
        byte b =  mData[mIndex];
        mIndex++;
        return b;
    }
    protected void putNextDataByte(byte b)
    {
        mNewMessage.write(b);
    }

    /**
     * Big-endian: bytes 0x01 and 0x2C give 1*256+44 = 300.
     */
    protected int getNextDataShort()
    {
        int hiByte = getNextDataByte() & 0xff;
        int lowByte = getNextDataByte() & 0xff;
        return hiByte*256 + lowByte;
    }

    /**
     * Only the low 16 bits are written, so 65836 goes out as 300.
     */
    protected void putNextDataShort(int s)
    {
        putNextDataByte((byte) ((s/256) & 0xff));
        putNextDataByte((byte) (s & 0xff)   );
    }
    /**
     * Written as microseconds times ten, so the value is in tenths of a microsecond.
     */
    protected void putNextDataTimestamp(TimeSpan t)
    {
        putNextDataLong(t.getUs()*10);
    }
    /**
     * ByteBuffer defaults to big-endian order, so the four bytes at mIndex are decoded high byte
     * first, matching putNextDataFloat.
     */
    protected float getNextDataFloat()
    {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.put(mData, mIndex, 4);
        ((Buffer) b).position(0);
        float f = b.asFloatBuffer().get();
        mIndex += 4;

        return f;
    }
    protected void putNextDataFloat(float f)
    {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putFloat(f );
        ((Buffer) b).position(0);
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
    }
    protected void putNextDataDouble(double d)
    {
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putDouble(d );
        ((Buffer) b).position(0);
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
    }

    /**
     * Shifts in each byte by multiplying by 256, so bytes 00 00 00 00 00 00 01 02 give 258.
     */
    protected long getNextDataLong()
    {
        long i = 0;
        for (int n=0; n < 8; n++) {
            i *= 256;
            int y = mData[mIndex + n] & 0xff;
            i += y;
        }
        mIndex += 8;

        return i;
    }
    protected void putNextDataLong(long l)
    {
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putLong(l );
        ((Buffer) b).position(0);
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
        putNextDataByte(b.get());
    }

    /**
     * The first byte read is the high byte, matching putNextDataChar.
     */
    protected char getNextDataChar()
    {
        int hiByte = getNextDataByte() & 0xff;
        int lowByte = getNextDataByte() & 0xff;
        return (char) (hiByte*256 + lowByte);

    }
    protected void putNextDataChar(char c)
    {
        byte lowByte = (byte) (c & 0xff);
        byte hiByte = (byte) ((c/256) & 0xff);
        putNextDataByte(hiByte);
        putNextDataByte(lowByte);
    }
    /**
     * The length byte is unsigned, so strings of up to 255 characters read back whole.
     */
    protected String getNextUnicodeString() {
        int length = getNextDataByte() & 0xff;
        StringBuilder s = new StringBuilder();
        for (int i=0; i < length; i++)
            s.append(getNextDataChar());
        return s.toString();
    }
    /**
     * Only the low eight bits of the length are written, but every character is written.
     */
    protected void putNextUnicodeString(String string) {
        putNextDataByte((byte)(string.length() & 0xff));
        for (int i=0; i < string.length(); i++)
            putNextDataChar(string.charAt(i));
    }


    /**
     * Bytes 6 and 7 hold the whole message size including the header, so the header is subtracted:
     * 0x00 0x1A (26) gives 16 payload bytes. A size below 10 is returned unchanged.
     */
    public long getDataLength() {
        long length =0;
        for (int i = 6; i < 8; i++) {
            long value = mHeader[i] & 0xff;
            length = (256 * length) + value;
        }
        if (length >= mHeader.length)
            length -= mHeader.length;
        return length;
    }


    public EasySense.ControllerCommand getPacketType()
    {
        return EasySense.ControllerCommand.getCodeFor(mHeader[9]);
    }

    public boolean getDoneRequired()
    {
        return !(mHeader[8] == 0)  ;
    }


    /**
     * The length stored is the full array size including the header, which getDataLength later
     * subtracts. The done flag comes from the command itself.
     */
    public byte[] prepareToSend(EasySense.ControllerCommand c)
    {
        Zones.logServer.message("prepareToSend " + c.toString());
        byte[] b = mNewMessage.toByteArray();
        b[8] = c.mDoneRequired ? (byte)1 : 0;
        b[9] = (byte) c.getCode();

        int dataLength = b.length;
        byte loLen = (byte) (dataLength & 0xff);
        byte hiLen = (byte) ((dataLength/256) & 0xff);
        b[6] = hiLen;
        b[7] = loLen;

        return b;

    }

}
