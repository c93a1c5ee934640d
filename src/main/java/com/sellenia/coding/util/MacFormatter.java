package com.sellenia.coding.util;

/**
 * Formats a (6) byte array to mac address format, using two uppercase hex
 * digits per byte separated by colons.
 * Example:
 * <p>
 * <pre>
 * byte[] bytes = new byte[] { 1, 2, 3, 4, 5, 6 };
 * MacFormatter.parseMac(bytes); //01:02:03:04:05:06
 * </pre>
 */
public class MacFormatter{
	
	public static String parseMac(byte[] ubytes){
		return parseMac(ubytes, 0, ubytes.length);
	}
	
	/**
	 * Bytes are widened to 0..255 first, so the nibble arithmetic in parseMac(int[]) never sees
	 * negative values.
	 */
	public static String parseMac(byte[] data, int startFrom, int count) {
		int end = count+startFrom;
		int[] bytes = new int[count];
		for(int i = startFrom; i < end; i++)
			bytes[i-startFrom] = ByteParsingTools.convertTosigned(data[i]);
		 return parseMac(bytes);
	}
	
	private static String disabledParseMac(int[] bytes){
		StringBuffer macAsString = new StringBuffer(17);
		for (int i = 0; i < bytes.length; i++) {
			int partOfMac = bytes[i];
			String mac = Integer.toHexString(partOfMac).toUpperCase();
			if (mac.length() == 1) {
				macAsString.append("0");
				macAsString.append(mac);
			} else
				macAsString.append(mac);
			if (i < bytes.length - 1)
				macAsString.append(":");
		}
		return macAsString.toString();
	}
	
	/**
	 * Six values give 17 characters with no trailing colon. Fewer than six end with a colon, e.g.
	 * five give "01:02:03:04:05:". Values past the sixth are appended without separators.
	 */
	public static String parseMac(int[] bytes) {
		StringBuffer buf = new StringBuffer(17);
		int j = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Expects values 0..255; this splits each into its high and low hex digit.
			int c1 = bytes[i] / 16;
			int c2 = bytes[i] % 16;
			if (c1 < 10)
				buf.append((char) ('0' + c1)); //append 0..9
			else
				buf.append((char) ('A' + (c1 - 10))); //append A..F
			if (c2 < 10)
				buf.append((char) ('0' + c2)); //append 0..9
			else
				buf.append((char) ('A' + (c2 - 10))); //append A..F
			// separators only until a full 17-character address is built
			if (buf.length() < 17) {
				buf.append(":");
			}
		}
		return buf.toString();
	}

	/**
	 * Expects at least 17 characters with two hex digits every 3 positions; the separator
	 * character is not checked. A shorter string throws StringIndexOutOfBoundsException, and
	 * non-hex digits throw NumberFormatException.
	 */
	public static byte[] getMacBytes(String mac) throws NumberFormatException {
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			int offset = i * 3;
			bytes[i] = (byte) Integer.parseInt(mac.substring(offset, offset + 2), 16);
		}
		return bytes;
	}

	public static void main(String[] args) {
		// Prints FF:01:AA:0E:0E:0E.
		byte[] bytes = new byte[] { (byte) 255, 1, (byte) 170, 14, 14, 14 };
		String converted = parseMac(bytes);
		System.out.println(converted);
	}
	
	

}
