/*
 * Text dialog for firmware descriptions: it checks that the chosen language is not already used by
 * another firmware description, then tags the description as FIRMWARE_DESCRIPTION.
 */
package de.dordarix.iolfw.dialogs;

import com.zallafen.iolfw.DescriptionT;

import de.dordarix.iolfw.Constants;

import javafx.fxml.FXML;
import javafx.util.Pair;

public class FwDescriptionDialogController extends TextDialogController {
    @Override
    protected Pair<Constants.DialogType, DescriptionT> makeDescription(String text, String lang) {
        DescriptionT description = new DescriptionT();
        description.setLang(lang.toLowerCase());
        description.setDescription(text);
        return new Pair<>(Constants.DialogType.FIRMWARE_DESCRIPTION, description);
    }

    @Override
    @FXML void onOKButton() {
        // Returning skips the base OK handling, so the dialog stays open with its input.
        if (! this.checker.validateUniqueFwDescriptionLanguages((String) this.languageComboBox.getValue()))
            return;
        super.onOKButton();
    }

}
