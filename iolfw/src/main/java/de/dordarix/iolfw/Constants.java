package de.dordarix.iolfw;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains texts using in the application.
 */
public final class Constants {

    /**
     * Version identifier.
     */
    public static final String VERSION = "(V1.2.3 / 2019-09-20)";

    /**
     * Vendor id error message.
     */
    public static final String VENDOR_ID_ERROR = "Required range 1 .. 65535";

    /**
     * Empty table hint message.
     */
    public static final String EMPTY_TABLE = "No content in a table.";

    /**
     * Link to the company site.
     */
    public static final String LINK = "https://www.vendor.example/";

    /**
     * Link to the tool Documentation.
     */
    public static final String DOCS = "https://docs.vendor.example/";

    /**
     * Link to the iolfw documentation.
     */
    public static final String FIRMWARE_PROFILE = "http://download.vendor.example/IOL-Profile_Firmware-Update_V10_10082_Jun16.pdf";

    /**
     * Import dialog label.
     */
    public static final String IMPORT_LABEL = "Firmware Package (*.iolfw)";

    /**
     * Import dialog file extension.
     */
    public static final String IMPORT_EXTENSION = "*.iolfw";

    /**
     * Dialogs Type enum.
     */
    public enum DialogType {
        /**
         * Used as the key of dialogLabel and to pick a collection in FirmwareData; addDescription
         * and updateDescription have no case for HARDWARE_KEY, so that constant changes nothing
         * there.
         */
        FIRMWARE_DESCRIPTION, HARDWARE_KEY, INFO_MESSAGE
    }

    /**
     * Defines dialog title by enum type.
     */
    public static Map<DialogType, String> dialogLabel = new HashMap<DialogType, String>() {{
        // Every DialogType needs an entry here, otherwise looking up its title returns null.
        put(DialogType.FIRMWARE_DESCRIPTION, "Firmware Description");
        put(DialogType.INFO_MESSAGE, "Information Message");
        put(DialogType.HARDWARE_KEY, "Hardware Id");
    }};
}
