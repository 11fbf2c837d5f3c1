/*
 * Wraps a fixed 20-byte record in a ByteBuffer: a 4-byte country code at offset 0, a 12-byte phone
 * number at 4 and a 4-byte UID at 16. Every accessor first moves the buffer's position to its
 * field's offset, so calls can come in any order.
 */
package com.velvalor.app.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UserPacketforVirdi
{
	public static final int PACKET_SIZE = (4 + 12 + 4);

	public static final int IDX_COUNTRYCODE = 0;
	public static final int SIZE_COUNTRYCODE = 4;

	public static final int IDX_PHONE = 4;
	public static final int SIZE_PHONE = 12;

	public static final int IDX_UID = 16;
	public static final int SIZE_UID = 4;

	ByteBuffer byteBuffer = null;

	public UserPacketforVirdi()
	{
		byte[] buffer = new byte[PACKET_SIZE];
		byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(buffer);
	}

	/**
	 * data must hold at least PACKET_SIZE bytes; anything past the first 20 is ignored.
	 */
	public UserPacketforVirdi(byte[] data)
	{
		byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(data, 0, PACKET_SIZE);
	}

	/**
	 * Hands back the backing array itself, not a copy, so it reflects later setter calls and edits
	 * to it change the record.
	 */
	public byte[] getBytes()
	{
		byteBuffer.position(0);
		return byteBuffer.array();
	}

	public void setBytes(byte[] data)
	{
		byteBuffer.position(0);
		byteBuffer.put(data);
	}

	public byte[] getCountryCode()
	{
		byte[] buffer = new byte[SIZE_COUNTRYCODE];
		byteBuffer.position(IDX_COUNTRYCODE);
		byteBuffer.get(buffer, 0, SIZE_COUNTRYCODE);
		return buffer;
	}

	public void setCountryCode(byte[] data)
	{
		if (data != null)
		{
			byteBuffer.position(IDX_COUNTRYCODE);
			byteBuffer.put(data, 0, data.length);
		}
	}

	/**
	 * Decodes the 12 bytes with the platform default charset and trims away the zero padding.
	 */
	public String getPhone()
	{
		byte[] buffer = new byte[SIZE_PHONE];
		byteBuffer.position(IDX_PHONE);
		byteBuffer.get(buffer, 0, SIZE_PHONE);
		return new String(buffer).trim();
	}

	/**
	 * Zeroing the field before writing keeps a shorter number from leaving digits of the old one
	 * in place.
	 */
	public void setPhone(String str)
	{
		if (str != null)
		{
			byteBuffer.position(IDX_PHONE);
			byte[] buffer = new byte[SIZE_PHONE];
			byteBuffer.put(buffer, 0, SIZE_PHONE);
			byteBuffer.position(IDX_PHONE);
			byteBuffer.put(str.trim().getBytes(), 0, str.trim().getBytes().length);
		}
	}

	public byte[] getUID()
	{
		byte[] buffer = new byte[SIZE_UID];
		byteBuffer.position(IDX_UID);
		byteBuffer.get(buffer, 0, SIZE_UID);
		return buffer;
	}

	public void setUID(byte[] data)
	{
		if (data != null)
		{
			byteBuffer.position(IDX_UID);
			byteBuffer.put(data, 0, data.length);
		}
	}

}
