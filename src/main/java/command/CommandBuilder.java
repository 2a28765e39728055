/*
 * Accumulates command bytes in call order and hands them out as one array; build does not reset,
 * so a later build returns everything added so far.
 */
package command;

import java.io.ByteArrayOutputStream;

/** Collects the bytes of one printer command. */
public class CommandBuilder
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** Adds each value as one byte. */
    public void add(int[] values)
    {
        // ByteArrayOutputStream.write keeps only the low eight bits, so 256 adds 0 and 255 adds
        // 0xFF.
        for (int value : values)
            bytes.write(value);
    }

    public void addByte(int value)
    {
        bytes.write(value);
    }

    public byte[] build()
    {
        return bytes.toByteArray();
    }
}
