package de.dordarix.iolfw.dialogs;

import de.dordarix.iolfw.Constants;

/** This class controls the behaviour of the Info Message dialog*/
public class InfoMessageDialogController extends TextDialogController
{
    /**
     * Tells the main controller to file descriptions from this dialog under the info message type.
     */
    @Override
    protected Constants.DialogType getType()
    {
        return Constants.DialogType.INFO_MESSAGE;
    }
}
