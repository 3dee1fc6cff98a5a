package de.dordarix.iolfw.dialogs;

import de.dordarix.iolfw.Constants;

/** This class controls the behaviour of the Firmware description dialog*/
public class FwDescriptionDialogController extends TextDialogController
{
    /**
     * Tells the main controller to file descriptions from this dialog under the firmware
     * description type.
     */
    @Override
    protected Constants.DialogType getType()
    {
        return Constants.DialogType.FIRMWARE_DESCRIPTION;
    }
}
