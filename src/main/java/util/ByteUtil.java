/*
 * Static helpers that turn the int command tables into byte arrays for writing, and turn reply
 * bytes back into numbers and text.
 */
package util;

import java.nio.charset.StandardCharsets;

/** Conversions between the int command tables, bytes and text. */
public final class ByteUtil
{
    private ByteUtil()
    {
    }

    /** Each value becomes one byte (its low eight bits). */
    public static byte[] toBytes(int[] values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    public static byte[] toByteArray(int[] values)
    {
        // Same result as toBytes.
        return toBytes(values);
    }

    public static int toUnsigned(byte value)
    {
        // The mask undoes sign extension: byte -1 becomes 255.
        return value & 0xFF;
    }

    /** The first length bytes as text, one character a byte. */
    public static String toAscii(byte[] data, int length)
    {
        // ISO-8859-1 maps each byte to the character of the same value, so no byte is lost or
        // replaced.
        return new String(data, 0, length, StandardCharsets.ISO_8859_1);
    }

    /** A 16-bit value as four hex digits, e.g. 0DD4. */
    public static String toHexString(int value)
    {
        // Values above 0xFFFF give more than four digits.
        return String.format("%04X", value);
    }

    public static String toHex(byte value)
    {
        // Masking first keeps negative bytes to two digits: -1 prints as FF.
        return String.format("%02X", value & 0xFF);
    }
}
