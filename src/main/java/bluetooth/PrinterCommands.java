/*
 * Holds fixed printer command sequences as public static int arrays whose values all fit in one
 * unsigned byte. UsbConnection turns the escape sequences into bytes with ByteUtil.toBytes before
 * calling write, passes the three-element ID_REQUEST arrays to readControl as the request, value
 * and index of a control transfer, and takes CANCEL[0] as its keep-alive byte. The arrays are
 * public and mutable, so a change to any element is seen by every caller that shares them.
 */
package bluetooth;

public class PrinterCommands {
    /**
     * The keep-alive thread casts CANCEL[0] to byte and sends it after 20 s without activity, and
     * readPrinterId's retry sends this array ahead of the ID request.
     */
    public static final int CANCEL[] = {0x18};
    public static final int LINE_FEED[] = {0x0A};
    public static final int NULL_BYTE[] = {0x00};
    /**
     * UsbConnection always writes this immediately before GET_PRINTER_ID_MODEL or
     * GET_PRINTER_ID_VERSION on its bulk path.
     */
    public static final int GET_EPOS_ID[] = {0x1C, 0x3C, 0x45, 0x50, 0x4F, 0x53, 0x3E, 0x18}; // FS <EPOS> CAN
    public static final int GET_PRINTER_ID_MODEL[] = {0x1D, 0x49, 0x01};
    public static final int GET_PRINTER_ID_VERSION[] = {0x1D, 0x49, 0x35};
    /**
     * Written by readPrinterIdFF; a two-byte reply is combined high byte first, so 0x01,0x2C gives
     * 300.
     */
    public static final int GET_PRINTER_ID_ALL[] = {0x1D, 0x49, 0xff};
    public static final int GET_PRINTER_ID_SERIAL[] = {0x1D, 0x49, 0x03};
    public static final int REAL_TIME_STATUS_PAPER[] = {0x10, 0x04, 0x14};
    public static final int PAPER_SENSOR_STATUS[] = {0x1B, 0x76};
    public static final int LOGO_PRINT[] = {0x1C, 0xDD, 0x01, 0xff, 0x00};
    public static final int GET_IMAGE_STATUS[] = {0x1C, 0x49, 0x31};
    public static final int SELF_TEST_RESULT[] = {
            0x1B, 0x73, 0x52,
            0x00,
            0x00
    };
    /**
     * Each of the two transaction arrays is two five-byte sequences placed back to back; all four
     * share the prefix 0x1B,0x2A,0x72,0x30 and differ only in their final byte.
     */
    public static final int BEGIN_TRANSACTION[] = {0x1B, 0x2A, 0x72, 0x30, 0x44, 0x1B, 0x2A, 0x72, 0x30, 0x45};
    public static final int END_TRANSACTION[] = {0x1B, 0x2A, 0x72, 0x30, 0x64, 0x1B, 0x2A, 0x72, 0x30, 0x65};
    /**
     * The two calibration arrays are identical except for their last byte.
     */
    public static final int CALIBRATE_SENSOR_26[] = {0x1C, 0xC0, 0x18, 0x10, 0x14, 0x1A};
    public static final int CALIBRATE_SENSOR_23[] = {0x1C, 0xC0, 0x18, 0x10, 0x14, 0x17};
    /**
     * readControl unpacks each ID_REQUEST triple into the request, value and index of a vendor
     * control transfer, so element 0 selects the query and the two zeros fill value and index.
     */
    public static final int ID_REQUEST_PRINTER_TYPE[] = {0x01, 0x00, 0x00};
    public static final int ID_REQUEST_MODEL_CODE[] = {0x20, 0x00, 0x00};
    public static final int ID_REQUEST_FIRMWARE[] = {0x21, 0x00, 0x00};
    public static final int ID_REQUEST_PRINTER_NAME[] = {0x25, 0x00, 0x00};
    public static final int ID_REQUEST_FEATURES[] = {0x10, 0x00, 0x00};
    public static final int ID_REQUEST_EXT_A0[] = {0xA0, 0x00, 0x00};
    public static final int ID_REQUEST_EXT_A1[] = {0xA1, 0x00, 0x00};
    /**
     * Each ID_CODE array repeats, on its own, the first element of the matching ID_REQUEST triple,
     * and the number in its name is that byte in decimal; for example, ID_CODE_33 holds 0x21, the
     * same byte as in ID_REQUEST_FIRMWARE.
     */
    public static final int ID_CODE_1[] = {0x01};
    public static final int ID_CODE_32[] = {0x20};
    public static final int ID_CODE_33[] = {0x21};
    public static final int ID_CODE_37[] = {0x25};
    public static final int ID_CODE_16[] = {0x10};
    public static final int ID_CODE_160[] = {0xA0};
    public static final int ID_CODE_161[] = {0xA1};
    /**
     * SELECT_PRINT_MODE and SELECT_CHAR_SIZE are two-byte prefixes, and their _0 variants are the
     * same prefixes followed by a 0x00 byte.
     */
    public static final int SELECT_PRINT_MODE[] = {0x1b, 0x21};
    public static final int SELECT_PRINT_MODE_0[] = {0x1b, 0x21, 0x00};
    /**
     * SELECT_ALIGN further down holds exactly the same two bytes.
     */
    public static final int SELECT_JUSTIFICATION[] = {0x1b, 0x61};
    public static final int SELECT_CHAR_SIZE[] = {0x1d, 0x21};
    public static final int SELECT_CHAR_SIZE_0[] = {0x1d, 0x21, 0x00};
    public static final int SET_LEFT_MARGIN[] = {0x1d, 0x4c};
    public static final int SET_PRINT_WIDTH[] = {0x1d, 0x57};
    public static final int SET_LINE_SPACING[] = {0x1b, 0x33};
    public static final int RESET_LINE_SPACING[] = {0x1b, 0x33, 0x40};
    public static final int SELECT_FONT_A[] = {0x1B, 0x4D, 0x00};
    public static final int SELECT_FONT_B[] = {0x1B, 0x4D, 0x01};
    /**
     * The (char) 0xc1 cast widens back to the int 193, so the stored value is unchanged; the three
     * ALT_MODE arrays differ only in their last byte.
     */
    public static final int SET_ALT_MODE_0[] = {0x1b, (char) 0xc1, 0x00};
    public static final int SET_ALT_MODE_1[] = {0x1b, (char) 0xc1, 0x01};
    public static final int SET_ALT_MODE_2[] = {0x1b, (char) 0xc1, 0x02};
    public static final int SELECT_CODE_TABLE_0[] = {0x1c, 0x74, 0x00};
    public static final int SELECT_CODE_TABLE_1[] = {0x1c, 0x74, 0x01};
    public static final int SELECT_ALIGN[] = {0x1B, 0x61};
    public static final int SET_BARCODE_HEIGHT[] = {0x1D, 0x68};
    public static final int SET_BARCODE_WIDTH[] = {0x1D, 0x77};
    public static final int SET_BARCODE_HRI_POSITION[] = {0x1D, 0x48};
    public static final int PRINT_BARCODE_CODE_E[] = {0x1F, 0x6b, 0x45};
    public static final int PRINT_BARCODE_CODE_I[] = {0x1F, 0x6b, 0x49};
    public static final int REAL_TIME_STATUS_REQUEST[] = {0x10, 0x01, 0x01};
    public static final int SET_HRI_FONT[] = {0x1f, 0x48};
    /**
     * The four SET_SYMBOL arrays share the prefix 0x1f,0x46 and end in 0 to 3; they are declared
     * out of numeric order.
     */
    public static final int SET_SYMBOL_1[] = {0x1f, 0x46, 0x01};
    public static final int SET_SYMBOL_0[] = {0x1f, 0x46, 0x00};
    public static final int SET_SYMBOL_3[] = {0x1f, 0x46, 0x03};
    public static final int SET_SYMBOL_2[] = {0x1f, 0x46, 0x02};
    public static final int SET_BUZZER[] = {0x1f, 0x62};
    public static final int SET_BUZZER_PATTERN[] = {0x1f, 0x42};
    /**
     * 0xff is stored as the int 255 and becomes -1 when narrowed to a byte, which is the same bit
     * pattern.
     */
    public static final int SET_OUTPUT_FF[] = {0x1f, 0x6f, 0xff};
    public static final int SET_OUTPUT_FF_ALT[] = {0x1f, 0x4f, 0xff};
    public static final int FEED_DOTS[] = {0x1f, 0x6a};
    public static final int GET_STATUS_A[] = {0x1f, 0x41};
    public static final int GET_STATUS_E[] = {0x1f, 0x45};
    public static final int GET_STATUS_W[] = {0x1f, 0x57};
    public static final int GET_STATUS_U[] = {0x1f, 0x55};
    public static final int GET_STATUS_G0[] = {0x1f, 0x47, 0x00};
    public static final int GET_STATUS_Q[] = {0x1f, 0x51};
    public static final int GET_STATUS_P[] = {0x1f, 0x50};
    public static final int GET_STATUS_LOWER_P[] = {0x1f, 0x70};
    public static final int GET_STATUS_I[] = {0x1f, 0x49};
    /**
     * Each R/W pair shares its first two bytes and differs only in the final byte.
     */
    public static final int SET_HEAD_R[] = {0x1f, 0x68, 0x52};
    public static final int SET_HEAD_W[] = {0x1f, 0x68, 0x57};
    public static final int SET_SENSE_R[] = {0x1f, 0x73, 0x52};
    public static final int SET_SENSE_W[] = {0x1f, 0x73, 0x57};
    public static final int SET_SPECIAL_E0[] = {0x1f, 0xe0};
    public static final int SET_SPECIAL_E3[] = {0x1f, 0xe3};
}
