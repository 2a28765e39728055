/*
 * Helpers for the tests. errorOf runs a call and turns the CustomException it throws into its
 * code, concat builds expected byte arrays from a prefix plus ints, and device makes a named
 * Bluetooth device through Robolectric's shadow.
 */
package testsupport;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import it.custom.printer.api.android.CustomException;

/** Helpers shared by the tests. */
public final class Calls
{
    /** What cut, eject and present send before the model's own bytes. */
    public static final byte[] PREAMBLE = { 0x1b, 0x21, 0x00, 0x1d, 0x21, 0x00, 0x1b, 0x33, 0x40 };

    /**
     * Unlike Runnable, this lets a lambda throw checked exceptions.
     */
    public interface Call
    {
        void run() throws Exception;
    }

    private Calls()
    {
    }

    /** The code of the CustomException that call throws. */
    public static long errorOf(Call call)
    {
        try
        {
            call.run();
        }
        catch (CustomException e)
        {
            return e.GetErrorCode();
        }
        catch (Exception e)
        {
            // Any other exception fails the test, with the original as the cause, so a wrong
            // failure cannot pass as the expected code.
            throw new AssertionError("not a CustomException", e);
        }
        // fail throws, so the return below is never reached; it is there only because the method
        // must return a value.
        fail("no CustomException");
        return -1;
    }

    public static byte[] concat(byte[] a, int... b)
    {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        // Each int keeps only its low eight bits, so values such as 0xc0 or 248 need no (byte)
        // cast at the call site.
        for (int i = 0; i < b.length; i++) r[a.length + i] = (byte) b[i];
        return r;
    }

    /** A Bluetooth device of the default adapter, with its name. */
    public static BluetoothDevice device(String address, String name)
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }
}
