/*
 * Base for dialogs that capture a language-tagged text. The language combo box narrows its list as
 * the user types. OK validates the text and language, has the subclass build the description, and
 * hands it to the main controller. init uses the injected controls, so it runs after FXML loading
 * and before show.
 */
package de.dordarix.iolfw.dialogs;

import com.zallafen.iolfw.DescriptionT;

import de.dordarix.iolfw.Constants;
import de.dordarix.iolfw.ContentChecker;
import de.dordarix.iolfw.Controller;
import de.dordarix.iolfw.LanguageCodes;
import de.dordarix.iolfw.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;
import javafx.util.Pair;

public abstract class TextDialogController implements DialogController, Initializable {

    @FXML public ComboBox<String> languageComboBox;
    @FXML public TextArea descriptionTextArea;

    public Stage dialogStage;
    public Controller mainCtrl;
    public ContentChecker checker;
    /**
     * setEditData pairs these controls with the edit data via Utils.wrap, so the add order in init
     * decides which value each control receives.
     */
    private List<Control> fields = new ArrayList<>();

    @Override
    public void init(Controller controller, Stage stage, ContentChecker ch) {
        this.mainCtrl = controller;
        this.checker = ch;
        this.dialogStage = stage;
        this.languageComboBox.setTooltip(new Tooltip("Language format according to ISO 639-1."));
        this.fields.add(this.descriptionTextArea);
        this.fields.add(this.languageComboBox);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        final FilteredList<String>[] coll = new FilteredList[1];
        // Starts with all language codes, sorted, behind a pass-all predicate that the editor
        // listener replaces.
        coll[0] = FXCollections.observableArrayList(LanguageCodes.lang.keySet()).sorted().filtered(str -> true);
        //Filter language list by the typed prefix unless the text is the current selection
        this.languageComboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            // No filtering happens when the text equals the selected item, so picking a code from
            // the list does not narrow the list to that code.
            if(this.languageComboBox.getSelectionModel().getSelectedItem() == null ||
                    !this.languageComboBox.getSelectionModel().getSelectedItem().equals(newValue))
                coll[0].setPredicate(s -> Objects.isNull(this.languageComboBox.getEditor().getText()) || s.toLowerCase().startsWith(this.languageComboBox.getEditor().getText().toLowerCase()));
        }));
        this.languageComboBox.setItems(coll[0]);
    }

    @Override
    public void setEditData(List<String> data) {
        try {
            for(Pair<Control, String> p : Utils.wrap(this.fields, data)) {
                // Each control's setter is found by reflection and called with its paired string;
                // any failure is rethrown unchecked.
                Utils.getSetterMethod(p.getKey()).invoke(p.getKey(), p.getValue());
            }
        }
        catch(Exception ex) {
            throw new RuntimeException("Dialog fields aren't initialized!" + "\n" + ex.getMessage());
        }
    }

    @Override
    public void show() {
        this.dialogStage.showAndWait();
    }

    @FXML void onOKButton() {
        String desc = this.descriptionTextArea.getText();
        String lang = this.languageComboBox.getValue();
        // The language is lowercased for both validation and makeDescription, so "EN" and "en"
        // give the same result.
        if (!this.checker.validateDescription(desc) || !this.checker.validateLang(lang.toLowerCase()))
            return;
        Pair<Constants.DialogType, DescriptionT> data = this.makeDescription(desc, lang.toLowerCase());
        this.mainCtrl.addDescription(data.getKey(), data.getValue());
        this.mainCtrl.cancelDescriptionEdit();
        this.close();
    }

    @FXML void onCancelButton() {
        this.mainCtrl.cancelDescriptionEdit();
        this.close();
    }

    @Override
    public void close() {
        // Clearing the selection as well as the text means the next typing is filtered again; with
        // empty text the predicate matches every code.
        this.languageComboBox.setValue("");
        this.languageComboBox.getEditor().setText("");
        this.languageComboBox.getSelectionModel().clearSelection();
        this.descriptionTextArea.setText("");
        this.dialogStage.close();
    }

    protected abstract Pair<Constants.DialogType, DescriptionT> makeDescription(String text, String lang);
}
