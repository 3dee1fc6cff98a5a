/*
 * Base for dialogs that edit a language-tagged description through a language combo box and a text
 * area; subclasses only supply the dialog type. initialize builds a sorted list of language codes
 * that is filtered by prefix as the user types in the combo box editor. init stores the main
 * controller, checker and stage and registers the two controls in a fixed order that setEditData
 * relies on. When OK is pressed, the checker validates both values, a DescriptionT with a
 * lower-cased language is built, and it is passed to the main controller together with getType.
 * Every exit goes through close, which resets both controls.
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
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;
import javafx.util.Pair;

/** This class controls the behaviour of text dialogs which contain a combobox and text area.*/
public abstract class TextDialogController implements DialogController, Initializable
{
    @FXML public ComboBox<String> languageComboBox;
    @FXML public TextArea         descriptionTextArea;

    public Stage dialogStage;

    public Controller mainCtrl;
    public ContentChecker checker;

    /**
     * Order matters: setEditData pairs these controls with the incoming data by position.
     */
    private List<Control> fields = new ArrayList<>();

    @Override
    public void init( Controller controller, Stage stage, ContentChecker ch )
    {
        mainCtrl = controller;
        checker = ch;
        dialogStage = stage;
        languageComboBox.setTooltip( new Tooltip( "Language format according to ISO 639-1." ) );
        // The text area is registered first, so in setEditData data entry 0 is the description and
        // entry 1 the language.
        fields.add( descriptionTextArea );
        fields.add( languageComboBox );
    }

    public void initialize( URL location, ResourceBundle resources )
    {
        // Sorted view of the keys of LanguageCodes.lang; the predicate on the filtered list below
        // is what narrows it.
        ObservableList<String> list = FXCollections.observableArrayList( LanguageCodes.lang.keySet() ).sorted();
        // Starts with an accept-all predicate so the full list shows before anything is typed.
        FilteredList<String> coll = list.filtered( item -> true );
        // The predicate change is deferred with Platform.runLater, so it runs after the
        // text-change notification has finished rather than inside it.
        languageComboBox.getEditor().textProperty().addListener( ( observable, oldValue, newValue ) -> Platform.runLater
                ( () ->
                {
                    // Filtering is skipped when the editor text equals the selected item, so
                    // picking an entry does not re-filter the list.
                    if ( languageComboBox.getSelectionModel().getSelectedItem() == null ||
                         !languageComboBox.getSelectionModel().getSelectedItem().equals( newValue ) )
                    {
                        // Case-insensitive prefix match: typing "E" keeps every code starting with
                        // "e"; null editor text keeps all.
                        coll.setPredicate( s -> Objects.isNull( languageComboBox.getEditor().getText() ) || s
                                .toLowerCase().startsWith( languageComboBox.getEditor().getText().toLowerCase() ) );
                    }
                } ) );
        languageComboBox.setItems( coll );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void setEditData( List<String> data )
    {
        try
        {
            // Each pair holds a control and its string; the setter that Utils.getSetterMethod
            // finds for the control is invoked reflectively with that string.
            for ( Pair<Control, String> p : Utils.wrap( fields, data ) )
            {
                Utils.getSetterMethod( p.getKey() ).invoke( p.getKey(), p.getValue() );
            }
        }
        catch ( Exception ex )
        {
            // Any failure, including reflection errors, is rethrown unchecked with only the
            // original message.
            throw new RuntimeException( "Dialog fields aren't initialized!\n" + ex.getMessage() );
        }
    }

    @Override
    public void show()
    {
        dialogStage.showAndWait();
    }

    @FXML
    void onOKButton()
    {
        String desc = descriptionTextArea.getText();
        String lang = languageComboBox.getValue();
        // Both checks must pass, and the language is checked only if the description passes. On
        // failure nothing is sent and the dialog stays open.
        if ( checker.validateDescription( desc ) && checker.validateLang( lang.toLowerCase() ) )
        {
            mainCtrl.addDescription( getType(), makeDescription( desc, lang.toLowerCase() ) );
            mainCtrl.cancelDescriptionEdit();
            close();

        }
    }

    @FXML
    void onCancelButton()
    {
        mainCtrl.cancelDescriptionEdit();
        close();
    }

    @Override
    public void close()
    {
        // Value, editor text and selection are cleared separately so no text and no selected item
        // remain for the next use.
        languageComboBox.setValue( "" );
        languageComboBox.getEditor().setText( "" );
        languageComboBox.getSelectionModel().clearSelection();
        descriptionTextArea.setText( "" );
        dialogStage.close();
    }

    protected DescriptionT makeDescription( String text, String lang )
    {
        DescriptionT message = new DescriptionT();
        message.setLang( lang.toLowerCase() );
        message.setDescription( text );
        return message;
    }

    /** Descendants of this class should implement this method in order to returns their unique dialog type, which
     * is used to add description through the Controller object*/
    protected abstract Constants.DialogType getType();
}
