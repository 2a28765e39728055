/*
 * Checks discovery while no printer answers yet. EnumEthernetDevices with a 1000 ms window must
 * return null, not an empty array, and must not return before the window has passed.
 */
package bluetooth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.custom.printer.api.android.CustomAndroidAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs on the client test host of .ci/netns-tests before the stand-in printer starts. */
@RunWith(RobolectricTestRunner.class)
public class EthernetSilentNetworkIT
{
    @Test
    public void searchWithNothingAnsweringGivesNull() throws Exception
    {
        long start = System.currentTimeMillis();
        assertNull(CustomAndroidAPI.EnumEthernetDevices(1000, RuntimeEnvironment.getApplication()));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
