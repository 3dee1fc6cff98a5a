/*
 * Dialog that collects an id pattern, product id and product name and passes a new hardware key to
 * the main controller. The pattern must be non-empty, must match ID_PATTERN and must be unique
 * according to the checker. init must be called before show or any button handler. setEditData
 * fills the fields and locks the id pattern, and close clears and unlocks them for the next use.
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

public class HardwareKeyDialogController implements Initializable, DialogController {

    /**
     * Needs at least two characters: a leading letter and a last character that is a letter, digit
     * or asterisk. Spaces, underscores and hyphens may appear only in between, so "a-1" passes but
     * "a" and "a-" fail.
     */
    private static Pattern ID_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9 _-]*[A-Za-z0-9*]");

    private Stage dialogStage;
    private ContentChecker checker;
    @FXML private TextField idPatternTextField;
    @FXML private TextField productIDTextField;
    @FXML private TextField productNameTextField;

    private Controller mainCtrl;

    private boolean checkIdPattern() {
        // The whole text must match, so "ab$" fails.
        return ID_PATTERN.matcher(idPatternTextField.getText()).matches();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    @FXML
    void onOKButton() {

        // The empty case is tested first, so it gets its own message instead of the pattern error.
        if(this.idPatternTextField.getText().isEmpty()) {
            this.mainCtrl.onError("Id pattern is mandatory!");
            return;
        }

        if(!this.checkIdPattern()) {
            this.mainCtrl.onError("Invalid symbols in Id pattern!" +
                    "\n Expected pattern: [A-Za-z][A-Za-z0-9 _-]*[A-Za-z0-9*]");
            return;
        }
        // Uniqueness is checked only after the format is valid; on failure the dialog stays open
        // with the text kept.
        if (!this.checker.validateUniqueHardwareIdKey(this.idPatternTextField.getText()))
            return;

        HardwareIdKeyT key = new HardwareIdKeyT();
        key.setIdPattern(this.idPatternTextField.getText());
        key.setProductId(this.productIDTextField.getText());
        key.setProductName(this.productNameTextField.getText());
        this.mainCtrl.addHardwareKey(key);
        this.mainCtrl.cancelHardwareKeyEdit();
        this.close();

    }

    @FXML
    void onCancelButton() {
        this.mainCtrl.cancelHardwareKeyEdit();
        this.close();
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
        // The same dialog instance is reused, so clearing the fields and re-enabling the id field
        // undoes what setEditData set.
        this.idPatternTextField.clear();
        this.productIDTextField.clear();
        this.productNameTextField.clear();
        this.idPatternTextField.setDisable(false);
        this.dialogStage.close();
    }

    @Override
    public void setEditData(List<String> data) {
        // Expects exactly the order id pattern, product id, product name; a list with fewer than
        // three elements throws IndexOutOfBoundsException.
        this.idPatternTextField.setText(data.get(0));
        this.productIDTextField.setText(data.get(1));
        this.productNameTextField.setText(data.get(2));
        this.idPatternTextField.setDisable(true);
    }
}
