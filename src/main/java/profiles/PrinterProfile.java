/*
 * Pairs a width with a model's further values, so a model can pick the profile for a given width.
 */
package profiles;

/** A print profile of a model, found by its width. */
public class PrinterProfile
{
    public final int width;
    /** The profile's other values, in the order the model lists them. */
    public final int[] settings;

    public PrinterProfile(int width, int... settings)
    {
        this.width = width;
        // A varargs call that passes an existing array stores that same array, so later changes to
        // it show here.
        this.settings = settings;
    }
}
