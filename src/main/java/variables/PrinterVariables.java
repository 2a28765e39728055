/*
 * One object per API instance holds the values SetVariable may change; findType maps a name to its
 * enum constant, so the caller can choose which field to set.
 */
package variables;

/** The settings that CustomAndroidAPI.SetVariable changes, one set per API instance. */
public class PrinterVariables
{
    /** The names SetVariable takes; UNKNOWN stands for any other name. */
    public enum VariableType
    {
        PRINT_IMAGE_SYNC,
        PRINT_BARCODE_SYNC,
        SLEEP_MS_AFTER_OPEN_PORT,
        UNKNOWN
    }

    public boolean printImageSync = false;
    public boolean printBarcodeSync = false;
    /** Pause after a port opens, before the first query, in milliseconds. */
    public int sleepMsAfterOpenPort = 0;

    /** null for a null name, UNKNOWN for a name that is not a setting. */
    public VariableType findType(String name)
    {
        if (name == null) return null;
        for (VariableType type : VariableType.values())
        {
            // The match is exact and case-sensitive, and the constant UNKNOWN is skipped, so the
            // name "UNKNOWN" also falls through to the UNKNOWN result.
            if (type != VariableType.UNKNOWN && type.name().equals(name)) return type;
        }
        return VariableType.UNKNOWN;
    }
}
