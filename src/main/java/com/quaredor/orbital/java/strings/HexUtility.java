/*
 * Formats bytes as hexadecimal, either as a compact string of two digits per byte or as a dump
 * where each row shows up to numBytesPerRow bytes in hex followed by their printable characters.
 * Both use the private helper that appends a byte's two nibbles as lowercase hex digits.
 */
package com.quaredor.orbital.java.strings;

import java.io.UnsupportedEncodingException;

public class HexUtility
{
	public static String hexDump(byte[] bytes, int numBytesPerRow)
	{
		StringBuilder result = new StringBuilder();
		
		int rowStart = 0;
		int i = 0;
		while (rowStart < bytes.length)
		{
			i = rowStart;
			
			// Hex portion.
			int numInCurrentRow = 0;
			while (numInCurrentRow < numBytesPerRow && i < bytes.length)
			{
				byte currentRowByte = bytes[i++];
				toHexString(result, currentRowByte);
				result.append(" ");
				++numInCurrentRow;
			}
			
			// Pad.  3 characters per missing byte.
			result.append("  ");
			// Each missing byte in a short last row adds three spaces, keeping the character
			// column aligned; 16 per row with 10 bytes left adds 18.
			result.append(StringUtil.padLeft("", (numBytesPerRow - numInCurrentRow) * 3, " "));
			
			// Character portion.
			i = rowStart;
			numInCurrentRow = 0;
			while (numInCurrentRow < numBytesPerRow && i < bytes.length)
			{
				byte currentRowByte = bytes[i++];
				// Bytes are signed, so values above 127 are negative and print as a period, like
				// control characters.
				if (currentRowByte >= 32 && currentRowByte <= 126)
				{
					// Display the character.
					try
					{
						result.append(new String(new byte[] { currentRowByte }, "ASCII"));
					}
					catch (UnsupportedEncodingException e)
					{
						// Should not happen. If it does just substitute a period.
						result.append(".");
					}
				}
				else
				{
					// Non-readable character.
					result.append(".");
				}
				++numInCurrentRow;
			}
			result.append("\n");
			rowStart += numBytesPerRow;
		}
		
		return result.toString();
	}
	
	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}
	
	public static String toHexString(byte[] bytes, int startPos, int numBytes) {
		StringBuilder result = new StringBuilder();
		for (int i = startPos; i < startPos + numBytes; i++)
		{
			toHexString(result, bytes[i]);
		}
		return result.toString();
	}
	
	private static void toHexString(StringBuilder result, byte s) {
		// Masking with 0xF0 before the unsigned shift drops sign extension, so byte -1 gives "f"
		// then "f".
		result.append(Integer.toHexString((s & 0xF0) >>> 4));
		result.append(Integer.toHexString(s & 0x0F));
	}
}
