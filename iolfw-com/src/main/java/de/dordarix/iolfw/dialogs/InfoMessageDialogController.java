/*
 * Text dialog for info messages: it checks that the chosen language is not already used by another
 * info message, then tags the message as INFO_MESSAGE.
 */
package de.dordarix.iolfw.dialogs;

import com.zallafen.iolfw.DescriptionT;

import de.dordarix.iolfw.Constants;

import javafx.fxml.FXML;
import javafx.util.Pair;

public class InfoMessageDialogController extends TextDialogController {
    @Override
    protected Pair<Constants.DialogType, DescriptionT> makeDescription(String text, String lang) {
        DescriptionT message = new DescriptionT();
        message.setLang(lang.toLowerCase());
        message.setDescription(text);
        return new Pair<>(Constants.DialogType.INFO_MESSAGE, message);
    }

    @Override
    @FXML void onOKButton() {
        // Returning skips the base OK handling, so the dialog stays open.
        if(!this.checker.validateUniqueInfoDescriptionLanguages((String)this.languageComboBox.getValue()))
            return;
        super.onOKButton();
    }

}
