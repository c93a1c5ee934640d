/*
 * Static helpers for big-endian byte data: packing ints and shorts into bytes, reading signed and
 * unsigned numbers of up to four bytes, hex-dumping a range and testing single bits. Two readers
 * differ in sign handling. getNumberFromNetworkBytes sign-extends short inputs, while
 * buggyVersionOfGetNumberFromNetworkBytes accumulates them as unsigned, and
 * fixBuggyNumberFromNetworkBytes turns the second result into the first. main prints all three
 * results for the same bytes.
 */
package com.sellenia.coding.util;

import com.sellenia.util.NumberUtil;

import java.io.ByteArrayOutputStream;

public class ByteParsingTools {

	//Check if the specified bit in passed source is on.
	//Bits are numbered from 1 (least significant bit).
	public static boolean bitOn(int src, int bitNumber) {
		// For bitNumber 8 the mask is 0x80, so a byte passed in sign-extended, such as -1, tests
		// true.
		int mask = 1 << (bitNumber - 1);
		return (src & mask) > 0;

	}

	//Returns the unsigned (0..255) value for the byte.
	public static int convertTosigned(byte unsignedByte) {
		// Masking drops the sign extension of the byte: (byte)-1 gives 255.
		return ((int) unsignedByte & 0xff);

	}
	
	//converts the unsigned value 0 <= value <= 255 to
	//simple byte.
	//dangerous and simple function
	public static byte convertToUnsigned(int signed){
	    return (byte)signed;
	}

	/**
	 * Writes two lowercase hex digits per byte and pads values below 0x10 with a leading zero, so
	 * bytes 0x0A and 0xFF give "0aff".
	 */
	public static String getHexString(byte[] data, int start, int amount) {
		StringBuffer collected = new StringBuffer();
		for (int i = 0; i < amount; i++) {
			int part = convertTosigned(data[start + i]);
			if (part < 0x10)
				collected.append('0');
			collected.append(Integer.toHexString(part));
		}
		return collected.toString();
	}

	public static int getNumberFromNetworkBytes(byte[] packetData) {
		return getNumberFromNetworkBytes(packetData, 0, packetData.length);
	}
	
	//takes a byte array and converts to a signed integer
	public static int getNumberFromNetworkBytes(byte[] packetData, int start,
			int amount) {
		if (amount - start > 4)
			throw new IllegalArgumentException(
					"packetData can be only 4 bytes");

		byte[] resultB = new byte[4];

		int j = 4;

		// Copies the input right-aligned into the four-byte buffer, with the last input byte going
		// into resultB[3].
		for (int i = start + amount - 1; i >= start; i--) {
			j--;
			resultB[j] = packetData[i];
		}

		// With fewer than four bytes, the unused high bytes become 0xFF when the first byte's top
		// bit is set and 0 otherwise; bytes FF FE become FF FF FF FE, which is -2.
		if (amount < 4) {

			int setInHigherBytes = 0;

			// sign-extend from the most significant bit of the first byte
			if (bitOn(packetData[start], 8))
				setInHigherBytes = 0xffffffff;

			for (int i = (4 - amount) - 1; i >= 0; i--) {
				resultB[i] = (byte) setInHigherBytes;
			}

		}

		// Only byte 0 keeps its sign. The other bytes are masked to 0..255 before shifting, so
		// they cannot spread ones into the higher bits.
		int byteZero = resultB[0] << 24;
	    int byteOne = (resultB[1] & 0xff) << 16;
	    int byteTwo = (resultB[2] & 0xff) << 8;
	    int byteThree = (resultB[3] & 0xff) << 0;

	    int result = byteZero | byteOne | byteTwo | byteThree;
		
		return result;

	}

	
	//converts the number to 4 big-endian bytes
	public static byte[] getNetworkBytesFromInt(int number){
		// For example, 258 gives 00 00 01 02.
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((number>>24)& 0xff);
		bytes[1] = (byte)((number>>16)& 0xff);
		bytes[2] = (byte)((number>>8)& 0xff);
		bytes[3] = (byte)((number>>0)& 0xff);
		return bytes;
	}	
	
	public static byte[] getNetworkBytesFromShort(short number){
	    byte[] bytes = new byte[2];
	    bytes[0] = (byte)((number>>8)& 0xff);
	    bytes[1] = (byte)((number>>0)& 0xff);
	    return bytes;
	}
	
	/**
	 * Reads bytes[pos] as the high byte and bytes[pos+1] as the low byte, so two bytes are needed
	 * from pos.
	 */
	public static short getShortFromNetworkBytes(byte[] bytes, int pos){
	    int b0 = NumberUtil.toUnsignedInt(bytes[pos]);
	    int b1 = NumberUtil.toUnsignedInt(bytes[pos+1]);	    
	    return (short)((b0<<8) | b1);
	}
	

	public static int buggyVersionOfGetNumberFromNetworkBytes(
			byte[] packetData, int start, int amount) {
		if (amount - start > 4)
			throw new IllegalArgumentException(
					"packetData can be only 4 bytes");
		int res = 0;
		// Treats every byte as unsigned, so FF FE gives 65534 rather than -2.
		for (int i = 0; i < amount; i++) {
			res *= 256;
			res += convertTosigned(packetData[start + i]);
		}
		return res;
	}

	public static int fixBuggyNumberFromNetworkBytes(int number) {
		byte[] bytes = new byte[4];
		boolean negative = false;
		// Walks the value from its lowest byte upward. Once the remaining value has become zero,
		// the top bit of the last nonzero byte decides whether the remaining high bytes become
		// 0xFF. From 65534: FE is read, then FF with the rest zero, giving bytes FF FF FF FE and
		// the result -2.
		for(int i = 0; i < 4; i++) {
			int x = number & 0xFF; 
			bytes[4 - i - 1] = (byte) (negative ? 0xFF : x);
			number >>= 8;
			if(number == 0 && x > 0){
				negative = bitOn(x, 8);
			}
        }		
		int fixedNumber = getNumberFromNetworkBytes(bytes);
		return fixedNumber;
	}
	
    public static long getNumberFromNetworkBytesUnsigned(byte[] packetData) {
        return getNumberFromNetworkBytesUnsigned(packetData, 0, packetData.length);
    }
    
	public static long getNumberFromNetworkBytesUnsigned(
			byte[] packetData, int start, int amount) {
		if (amount - start > 4)
			throw new IllegalArgumentException(
					"packetData can be only 4 bytes");
		// Accumulates in a long, so four bytes FF FF FF FF give 4294967295 instead of a negative
		// int.
		long res = 0;
		for (int i = 0; i < amount; i++) {
			res *= 256;
			res += convertTosigned(packetData[start + i]);
		}
		return res;
	}

	public static void main(String[] args) {
		testBytes();
	}

	private static void testBytes() {
		// Writes this number's low three bytes at offsets 3 to 5 among padding bytes, then decodes
		// those three bytes with each reader.
		int testNumber = -24597;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(0);
		output.write(5);
		output.write(0);
		byte byte1 = (byte) (testNumber >> 16);
		byte byte2 = (byte) (testNumber << 8 >> 16);
		byte byte3 = (byte) (testNumber << 16 >> 16);
		output.write(byte1);
		output.write(byte2);
		output.write(byte3);
		output.write(58);
		output.write(7);
		output.write(0);
		byte[] array = output.toByteArray();
		int number = getNumberFromNetworkBytes(array, 3, 3);
		System.out.println(number + "\t" + Integer.toBinaryString(number));
		int buggyNumber = buggyVersionOfGetNumberFromNetworkBytes(array, 3, 3);
		System.out.println(buggyNumber + "\t" + Integer.toBinaryString(buggyNumber));
		int fixedNumber = fixBuggyNumberFromNetworkBytes(buggyNumber);
		System.out.println(fixedNumber + "\t" + Integer.toBinaryString(fixedNumber));
	}

}
