/*
 * Holds the compression choices a printer model can set; the class itself cannot be instantiated.
 */
package encoding;

/** Image encoding settings of the printer models. */
public final class Encoder
{
    private Encoder()
    {
    }

    /** How a model wants raster lines compressed. */
    public enum CompressionMode
    {
        FE_RLE,
        SINGLE_LINE
    }
}
