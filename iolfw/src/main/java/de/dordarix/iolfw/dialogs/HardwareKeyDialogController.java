/*
 * Collects a hardware id key (id pattern, product id, product name) from three text fields and
 * hands it to the main controller. init must run before show or close, because it stores the stage
 * and controller they use. When the OK button is pressed, the id pattern is checked to be
 * non-empty and then checked against a regular expression. A failure is reported through the main
 * controller and the dialog stays open. setEditData pre-fills the fields and locks the id pattern,
 * and close clears all fields and unlocks the id pattern again.
 */
package de.dordarix.iolfw.dialogs;

import com.zallafen.iolfw.HardwareIdKeyT;

import de.dordarix.iolfw.ContentChecker;
import de.dordarix.iolfw.Controller;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** This class controls the behaviour of the Hardware Key dialog*/
public class HardwareKeyDialogController implements Initializable, DialogController {

    /**
     * First character a letter, last a letter, digit or '*', middle letters, digits, space, '_' or
     * '-'; so at least two characters: "Ab*" matches, "A" does not.
     */
    private static Pattern ID_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9 _-]*[A-Za-z0-9*]");

    /**
     * The whole text must match the pattern.
     */
    private boolean checkIdPattern() {
        // matches() tests the whole text, so "Ab!" fails although "Ab" is a valid prefix.
        return ID_PATTERN.matcher(idPatternTextField.getText()).matches();
    }

    public void initialize(URL location, ResourceBundle resources) {
        //special initialization of the Dialog components is done in init()
    }

    private Stage dialogStage;
    private ContentChecker checker;

    @FXML private TextField idPatternTextField;
    @FXML private TextField productIDTextField;
    @FXML private TextField productNameTextField;

    private Controller mainCtrl;

    @FXML
    void onOKButton() {
        // The empty case is tested first so it gets its own message instead of the pattern error.
        if (idPatternTextField.getText().isEmpty()) {
            mainCtrl.onError("Id pattern is mandatory!");
        }
        else if (!checkIdPattern()) {
            mainCtrl.onError("Invalid symbols in Id pattern!\n Expected pattern: [A-Za-z][A-Za-z0-9 _-]*[A-Za-z0-9*]");
        } else {

            // Product id and name are taken as typed, even when empty; only the id pattern is
            // validated.
            HardwareIdKeyT key = new HardwareIdKeyT();
            key.setIdPattern(idPatternTextField.getText());
            key.setProductId(productIDTextField.getText());
            key.setProductName(productNameTextField.getText());

            // The key is added before the edit is cancelled and the dialog closed, on the same
            // main controller.
            mainCtrl.addHardwareKey(key);
            mainCtrl.cancelHardwareKeyEdit();
            close();
        }
    }

    @FXML
    void onCancelButton() {
        mainCtrl.cancelHardwareKeyEdit();
        close();
    }

    @Override
    public void init(Controller controller, Stage dialogStage, ContentChecker checker) {
        this.mainCtrl = Objects.requireNonNull(controller);
        this.dialogStage = Objects.requireNonNull(dialogStage);
        this.checker = Objects.requireNonNull(checker);
    }

    @Override
    public void show() {
        dialogStage.showAndWait();
    }

    @Override
    public void close() {
        idPatternTextField.clear();
        productIDTextField.clear();
        productNameTextField.clear();
        idPatternTextField.setDisable(false);
        dialogStage.close();
    }

    @Override
    public void setEditData(List<String> data) {
        // Expects at least three entries in the order id pattern, product id, product name; a
        // shorter list makes List.get throw.
        idPatternTextField.setText(data.get(0));
        productIDTextField.setText(data.get(1));
        productNameTextField.setText(data.get(2));
        // The id pattern cannot be changed while editing; close re-enables it for the next use.
        idPatternTextField.setDisable(true);
    }

}
