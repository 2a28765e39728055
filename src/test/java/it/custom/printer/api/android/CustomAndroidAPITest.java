/*
 * Checks CustomAndroidAPI without any connection: the version string, SetVariable and GetVariable,
 * and the texts CustomException builds from its codes. SetVariable writes to the variables object
 * of its own instance, so a second instance keeps its defaults.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Calls.errorOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAndroidAPITest
{
    @Test
    public void versionString()
    {
        assertEquals("3.14", CustomAndroidAPI.getAPIVersion());
    }

    @Test
    public void setVariableStoresEachNameOnItsOwnInstance() throws CustomException
    {
        CustomAndroidAPI api = new CustomAndroidAPI();
        CustomAndroidAPI other = new CustomAndroidAPI();
        // A known name returns true. Each name takes one exact type: Boolean for the two sync
        // flags and Integer for the sleep time.
        assertTrue(api.SetVariable("PRINT_IMAGE_SYNC", Boolean.TRUE));
        assertTrue(api.SetVariable("PRINT_BARCODE_SYNC", Boolean.TRUE));
        assertTrue(api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 250));
        assertTrue(api.variables.printImageSync);
        assertTrue(api.variables.printBarcodeSync);
        assertEquals(250, api.variables.sleepMsAfterOpenPort);
        assertFalse(other.variables.printImageSync);
        assertFalse(other.variables.printBarcodeSync);
        assertEquals(0, other.variables.sleepMsAfterOpenPort);
    }

    @Test
    public void setVariableRefusesBadNamesAndValues() throws CustomException
    {
        final CustomAndroidAPI api = new CustomAndroidAPI();
        // An unknown name returns false. A null name, or a value of the wrong type such as the
        // Long 250L or the String "true", is refused with code 2 and leaves the stored values at
        // their defaults. GetVariable of the sleep name also gives code 2.
        assertFalse(api.SetVariable("NO_SUCH_VARIABLE", 1));
        assertEquals(2, errorOf(() -> api.SetVariable(null, 1)));
        assertEquals(2, errorOf(() -> api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 250L)));
        assertEquals(2, errorOf(() -> api.SetVariable("PRINT_IMAGE_SYNC", "true")));
        assertEquals(0, api.variables.sleepMsAfterOpenPort);
        assertFalse(api.variables.printImageSync);
        assertEquals(2, errorOf(() -> api.GetVariable("SLEEP_MS_AFTER_OPEN_PORT")));
    }

    @Test
    public void exceptionCodesAndTexts()
    {
        // The message is built from the code and its description, and the extra text is kept apart
        // in getAddMessage. The one-argument constructor gives code 0 with an empty description.
        // describeError gives an empty string for 14 but a text for 13.
        CustomException e = new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "extra");
        assertEquals(8, e.GetErrorCode());
        assertEquals("Function failed: Error 8 (Init Communication Error)", e.getMessage());
        assertEquals(e.getMessage(), e.toString());
        assertEquals("extra", e.getAddMessage());
        assertEquals("Function failed: Error 0 ()", new CustomException("message").getMessage());
        assertEquals("", e.describeError(14));
        assertEquals("Small Buffer", e.describeError(13));
    }
}
