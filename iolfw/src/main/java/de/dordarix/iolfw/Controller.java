/*
 * Runs the main window of a form that gathers firmware package metadata, descriptions, info
 * messages, hardware id keys, one firmware file and extra resource files, and writes them as a zip
 * ending in ".iolfw". FXMLLoader calls initialize to wire the widgets and create the FirmwareData
 * model, and postInit must then run before any handler, because it creates the alert and import
 * controllers, the ContentChecker, the bindings and the default release date. Text fields commit
 * on ENTER, or on focus loss through a simulated ENTER; their handlers validate through the
 * checker and store the value in the model. onRunButton checks completeness, streams the firmware
 * and resource files into the zip while building a CRC32, and then marshals the content XML into
 * the zip. The model, the firmware stream pair, the resource stream map and the checker are shared
 * by all handlers, and reset, import and the New menu rebuild them.
 */
package de.dordarix.iolfw;

import com.zallafen.iolfw.DescriptionT;
import com.zallafen.iolfw.HardwareIdKeyT;

import de.dordarix.iolfw.Constants.DialogType;
import de.dordarix.iolfw.FirmwareData.AdditionalResourceWrapper;
import de.dordarix.iolfw.FirmwareData.DescriptionWrapper;
import de.dordarix.iolfw.FirmwareData.HardwareIdWrapper;
import de.dordarix.iolfw.dialogs.Description;
import de.dordarix.iolfw.dialogs.DialogController;
import de.dordarix.iolfw.dialogs.TextDialogController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Beyond the FXML injection, postInit reads the public fields by reflection, so any public field
 * whose name ends in "_MT" counts as a mandatory text field. Such a field must be a TextField
 * whose fx:id equals the field name, because it is looked up and cast by that name.
 */
@SuppressWarnings("Duplicates")
public class Controller implements Initializable {
    @FXML
    public VBox parent;
    /**
     * Every public field name must be at least three characters long, because postInit compares
     * the last three characters of each name with "_MT".
     */
    @FXML
    public TextField blobFilenameTextField_MT;
    @FXML
    public TextField metaVendorIdTextFiled_MT;
    @FXML
    public TextField metaVendorNameTextField_MT;
    @FXML
    public TextField metaFwDescriptorTextField_MT;
    @FXML
    public TextField metaFwRevisionTextField_MT;
    /**
     * Has no "_MT" suffix, so it stays out of the mandatory checks; its value reaches the model
     * through a listener and a binding.
     */
    @FXML
    public Spinner<Integer> metaFwRetryCountSpinner;

    @FXML
    public TextField versionIdTextField_MT;
    @FXML
    public TextField releaseDateTexField_MT;
    @FXML
    public TextField copyrightTextField_MT;
    @FXML
    public TextField destinationTextField;

    @FXML
    public TitledPane hardwareIdTitledPane;
    @FXML
    public Button editHardwareButton;
    @FXML
    public Button deleteHardwareButton;
    @FXML
    public Button editFwDescriptionButton;
    @FXML
    public Button deleteFwDescriptionButton;
    @FXML
    public Button editInfoMessageButton;
    @FXML
    public Button deleteInfoMessageButton;
    @FXML
    public Button deleteFileButton;

    @FXML
    public TitledPane firmwareTitledPane;

    @FXML
    public CheckBox fwPasswordFlagCheckBox;

    /**
     * Rows are DescriptionWrapper objects, and the two columns read their "text" and "language"
     * properties.
     */
    @FXML
    public TableView<DescriptionWrapper> fwDescriptionCollectionTableView; //firmwareDescription Collection
    @FXML
    public TableColumn<DescriptionWrapper, String> descTextColumn;
    @FXML
    public TableColumn<DescriptionWrapper, String> descLangColumn;

    @FXML
    public TableView<DescriptionWrapper> infoMessageCollectionTableView; //infoMessage Collection
    @FXML
    public TableColumn<DescriptionWrapper, String> infoMessColumn;
    @FXML
    public TableColumn<DescriptionWrapper, String> infoLangColumn;

    /**
     * Its item list is watched in createBindings, and whether it is empty drives the checker's
     * hardwareIdCompleted flag.
     */
    @FXML
    public TableView<HardwareIdWrapper> hardwareIdTableView;
    @FXML
    public TableColumn<HardwareIdWrapper, String> idPatternColumn;
    @FXML
    public TableColumn<HardwareIdWrapper, String> productNameColumn;
    @FXML
    public TableColumn<HardwareIdWrapper, String> productIdColumn;

    /**
     * The same list instance, resourcesData, is set as its items whenever rows are added, so edits
     * and deletions act on that list.
     */
    @FXML
    public TableView<AdditionalResourceWrapper> additionalResourcesTableView;
    @FXML
    public TableColumn<AdditionalResourceWrapper, String> idColumn;
    @FXML
    public TableColumn<AdditionalResourceWrapper, String> fileNameColumn;
    @FXML
    public TableColumn<AdditionalResourceWrapper, String> resourcePathColumn;
    /**
     * Only shows the path of the chosen firmware file; it takes part in no validation.
     */
    @FXML
    public TextField blobPathTextField;

    /**
     * Owns the file choosers and the modal dialogs, and set() fills it in. It must be present
     * before a chooser, a dialog or onRunButton's cursor changes are used.
     */
    private Stage primaryStage;
    /**
     * Set by importPackage, even when its chooser was cancelled, and cleared by reset; onExit
     * cleans up the import only while it is true.
     */
    private boolean isImport = false;
    private FirmwareData fwData;
    /**
     * Pairs the zip entry name of the firmware with its open stream, and is null until a firmware
     * file is chosen or imported. onRunButton fails in checkBlob while it is null.
     */
    private Pair<String, InputStream> blobFileData;
    /**
     * Maps the bare file name of each resource to its open stream. The LinkedHashMap keeps
     * insertion order, so the zip entries and the CRC follow the order in which the files were
     * added.
     */
    private ObservableMap<String, InputStream> resourceFilesData = FXCollections.observableMap(new LinkedHashMap<>());
    private ObservableList<AdditionalResourceWrapper> resourcesData = FXCollections.observableArrayList();
    /**
     * Caches one dialog controller per dialog type, loaded on first use by getDialogController.
     */
    private HashMap<DialogType, DialogController> dialogControllers = new HashMap<>();

    private AlertController alertController;
    /**
     * Non-null while a description row is being edited, and addDescription then updates that row
     * instead of adding a new one. cancelDescriptionEdit sets it back to null.
     */
    private DescriptionWrapper descriptionEditSelected;
    /**
     * Plays the same role for hardware keys: while it is non-null, addHardwareKey changes this row
     * instead of adding one.
     */
    private HardwareIdWrapper idKeyEditSelected;
    /**
     * Replaced by a new instance on each postInit; the listeners read this field when they fire,
     * so they reach the current checker.
     */
    private ContentChecker checker;
    private HostServices hostServices;
    private ImportController importCtrl;
    /**
     * Null until the first postInit, which uses that to add the per-field listeners only once.
     */
    private List<Field> mandatoryFields;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The model is built here, before postInit, because postInit's bindings and
        // ImportController both need it.
        fwData = new FirmwareData(this);
        // Typed text in the spinner's editor is committed only when the spinner loses focus.
        metaFwRetryCountSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                metaFwRetryCountSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        // Each committed spinner value is pushed into the model; createBindings also binds the
        // same value bidirectionally.
        metaFwRetryCountSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            fwData.setFwRetryCounter(newValue);
        });

        fwDescriptionCollectionTableView.setPlaceholder(new Text(Constants.EMPTY_TABLE));
        infoMessageCollectionTableView.setPlaceholder(new Text(Constants.EMPTY_TABLE));
        hardwareIdTableView.setPlaceholder(new Text(Constants.EMPTY_TABLE));
        additionalResourcesTableView.setPlaceholder(new Text(Constants.EMPTY_TABLE));

        // Each edit or delete button is enabled only while its table has a selected row, so the
        // edit and delete handlers normally find a selection.
        editHardwareButton.disableProperty().bind(hardwareIdTableView.getSelectionModel().selectedItemProperty().isNull());
        deleteHardwareButton.disableProperty().bind(hardwareIdTableView.getSelectionModel().selectedItemProperty().isNull());
        editFwDescriptionButton.disableProperty().bind(fwDescriptionCollectionTableView.getSelectionModel().selectedItemProperty().isNull());
        deleteFwDescriptionButton.disableProperty().bind(fwDescriptionCollectionTableView.getSelectionModel().selectedItemProperty().isNull());
        editInfoMessageButton.disableProperty().bind(infoMessageCollectionTableView.getSelectionModel().selectedItemProperty().isNull());
        deleteInfoMessageButton.disableProperty().bind(infoMessageCollectionTableView.getSelectionModel().selectedItemProperty().isNull());
        deleteFileButton.disableProperty().bind(additionalResourcesTableView.getSelectionModel().selectedItemProperty().isNull());

        // PropertyValueFactory finds the value by property name, for example "text" leads to
        // textProperty() or getText() on the wrapper.
        descTextColumn.setCellValueFactory(new PropertyValueFactory<>("text"));
        descLangColumn.setCellValueFactory(new PropertyValueFactory<>("language"));
        infoMessColumn.setCellValueFactory(new PropertyValueFactory<>("text"));
        infoLangColumn.setCellValueFactory(new PropertyValueFactory<>("language"));
        idPatternColumn.setCellValueFactory(new PropertyValueFactory<>("IdPattern"));
        productNameColumn.setCellValueFactory(new PropertyValueFactory<>("productName"));
        productIdColumn.setCellValueFactory(new PropertyValueFactory<>("productId"));
        // Only the resource id and file name columns get text-field cells, so these are the only
        // cells that can be edited; the path column is read-only.
        idColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        fileNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        fileNameColumn.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        resourcePathColumn.setCellValueFactory(new PropertyValueFactory<>("path"));
        // A new id is accepted only if the model reports it unique; it is registered before the
        // old id is removed, and then the row takes it.
        idColumn.setOnEditCommit(event -> {
            if (fwData.isUniqueId(event.getNewValue())) {
                fwData.addResourceId(event.getNewValue());
                fwData.removeResourceId(event.getOldValue());
                event.getTableView().getItems()
                        .get(event.getTablePosition().getRow())
                        .setId(event.getNewValue());
            } else {
                // Hiding and showing the column again makes its cells redraw from the unchanged
                // row, so the rejected text disappears.
                onError("Resource id must be unique!");
                idColumn.setVisible(false);
                idColumn.setVisible(true);
            }
        });
        fileNameColumn.setOnEditCommit(event -> {
            // The empty check runs first; otherwise the name must pass the checker's file name
            // pattern.
            if (event.getNewValue().isEmpty() || !checker.validateAdditionalResFilename(event.getNewValue())) {
                onError("Empty or invalid file name! Required pattern “([a-zA-Z\\d_\\.-]+)”");
                fileNameColumn.setVisible(false);
                fileNameColumn.setVisible(true);
            } else {
                assert resourceFilesData.containsKey(event.getOldValue());
                // The stream is filed under the new name at its old position, because the crc runs
                // over the resources in the map's order.
                Map<String, InputStream> renamed = new LinkedHashMap<>();
                resourceFilesData.forEach((name, stream) ->
                        renamed.put(name.equals(event.getOldValue()) ? event.getNewValue() : name, stream));
                // The map is rebuilt in place, so the same observable map keeps its identity for
                // the rest of the code.
                resourceFilesData.clear();
                resourceFilesData.putAll(renamed);
                // The row is renamed only after the stream map, so the table and the map agree on
                // the new name.
                event.getTableView().getItems()
                        .get(event.getTablePosition().getRow())
                        .setFileName(event.getNewValue());
            }
        });

        // The destination starts as the user's home directory, as an absolute path.
        destinationTextField.setText(Paths.get(System.getProperty("user.home")).toAbsolutePath().toString());

        // Deferred because the table has no width yet while the FXML is being initialized. The
        // text column then takes a fifth of the width, e.g. 0.2 * 600 = 120 pixels; resizeColumn
        // takes the change of width.
        Platform.runLater(() -> fwDescriptionCollectionTableView.resizeColumn(descTextColumn, 0.2 * fwDescriptionCollectionTableView.getWidth() - descTextColumn.getWidth()));
        // Same sizing as the line above, applied to the info message table and its text column.
        Platform.runLater(() -> infoMessageCollectionTableView.resizeColumn(infoMessColumn, 0.2 * infoMessageCollectionTableView.getWidth() - infoMessColumn.getWidth()));
    }

    /**
     * Must follow initialize, and onMenuNew runs it again to get a fresh checker, alert controller
     * and import controller.
     */
    void postInit() {
        alertController = new AlertController();
        importCtrl = new ImportController(this, fwData);
        // getFields returns only public fields, so only public "_MT" fields count as mandatory.
        // The field listeners are added on the first run only; they read the checker when they
        // fire, so they use the checker of the latest run.
        boolean firstRun = Objects.isNull(mandatoryFields);
        List<Field> fields = Arrays.asList(this.getClass().getFields());
        // On the first run each mandatory field also gets the focus-loss listener;
        // setTextFieldFocusOut returns its argument, so it can sit inside this map.
        mandatoryFields = fields.stream()
                .filter(f -> f.getName().substring(f.getName().length() - 3, f.getName().length())
                    .equals("_MT"))
                .map(f -> firstRun ? setTextFieldFocusOut(f) : f)
                .collect(Collectors.toList()); //set virtual focus out on MT fields

        /**
         * pass every text change of the mandatory fields to the checker
         */
        fields.stream()
                .filter(f -> firstRun && f.getName().substring(f.getName().length() - 3, f.getName().length())
                    .equals("_MT"))
                .forEach(mandatoryField -> {
                    // The cast assumes the node found by the field's name is a TextField.
                    TextField textField = (TextField) parent.lookup("#" + mandatoryField.getName());
                    textField.textProperty().addListener((observable, oldValue, newValue) ->
                            checker.onAction(textField, newValue));
                });


        // The checker has to exist before createBindings and initReleaseDate, which both call into
        // it.
        checker = new ContentChecker(alertController);
        // The new checker is given the list of mandatory fields found above.
        checker.initializeTargets(mandatoryFields);

        // Runs after the checker is created, because the bindings push the table lists into it.
        createBindings();
        initReleaseDate();
    }

    /**
     * Must be called before any chooser, dialog, link or run action, since those use the stage or
     * the host services.
     */
    void set(Stage primaryStage, HostServices services) {
        this.primaryStage = primaryStage;
        hostServices = services;
    }

    /**
     * The table listeners are attached to the current item list instances, so reset and
     * importPackage, which install new lists, call this again. The model's text properties follow
     * the fields in both directions.
     */
    private void createBindings() {
        blobFilenameTextField_MT.textProperty().bindBidirectional(fwData.blobFilename);
        metaVendorIdTextFiled_MT.textProperty().bindBidirectional(fwData.vendorId);
        metaVendorNameTextField_MT.textProperty().bindBidirectional(fwData.vendorName);
        metaFwDescriptorTextField_MT.textProperty().bindBidirectional(fwData.fwDescriptor);
        metaFwRevisionTextField_MT.textProperty().bindBidirectional(fwData.fwRevision);
        metaFwRetryCountSpinner.getValueFactory().valueProperty().bindBidirectional(fwData.fwRetryCounter);
        versionIdTextField_MT.textProperty().bindBidirectional(fwData.versionId);
        releaseDateTexField_MT.textProperty().bindBidirectional(fwData.releaseDate);
        copyrightTextField_MT.textProperty().bindBidirectional(fwData.copyright);
        fwPasswordFlagCheckBox.selectedProperty().bindBidirectional(fwData.fwPasswordFlag);
        // Every change to a list pushes the whole current list to the checker again, so the
        // checker always sees the full set of languages or keys.
        fwDescriptionCollectionTableView.getItems().addListener((ListChangeListener<DescriptionWrapper>) c ->
                checker.fwDescriptionLanguages.set(fwDescriptionCollectionTableView.getItems()));
        hardwareIdTableView.getItems().addListener((ListChangeListener<HardwareIdWrapper>) c ->
                checker.hardwareIds.set(hardwareIdTableView.getItems()));
        infoMessageCollectionTableView.getItems().addListener((ListChangeListener<DescriptionWrapper>) c ->
                checker.infoMessageLanguages.set(infoMessageCollectionTableView.getItems()));
        // Pushes the lists once now, because the listeners fire only on later changes.
        checker.fwDescriptionLanguages.set(fwDescriptionCollectionTableView.getItems());
        checker.hardwareIds.set(hardwareIdTableView.getItems());
        checker.infoMessageLanguages.set(infoMessageCollectionTableView.getItems());
        // bind replaces any earlier binding of this property, so calling this again moves the flag
        // to the new hardware id list.
        checker.hardwareIdCompleted.bind(Bindings.isNotEmpty(hardwareIdTableView.getItems()));
    }


    /**
     * Makes losing focus act like pressing ENTER, so a value typed in and left without ENTER still
     * goes through the field's key handler.
     */
    private Field setTextFieldFocusOut(Field target) {
        TextField targetField = (TextField) parent.lookup("#" + target.getName());
        targetField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // oldValue true means the field has just lost focus; empty or null text is
                // skipped, so nothing empty is committed this way.
                if (oldValue && (targetField.getText() != null && !targetField.getText().isEmpty())) {
                    // simulates an ENTER key press on the text field when it loses focus
                    targetField.fireEvent(new KeyEvent(this, targetField, KeyEvent.KEY_PRESSED, null, null, KeyCode.ENTER, false, false, false, false));
                }
            }
        });
        // Returns the same Field, so it can be used inside the stream map in postInit.
        return target;
    }

    /**
     * Fills in today's date as the default release date, marks it as filled in the checker, and
     * stores it in the model.
     */
    private void initReleaseDate() { //today default
        try {
            // The pattern yyyy-MM-dd matches the format that onKeyReleaseDate requires and the
            // lexical form newXMLGregorianCalendar accepts.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = dateFormat.format(new Date());
            releaseDateTexField_MT.setText(date);
            // DatatypeFactory.newInstance can throw DatatypeConfigurationException, which is
            // caught below and shown as an error.
            fwData.setReleaseDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(date));
            // Marks the release date target as filled in the checker, so the default date counts
            // as complete without ENTER.
            checker.setTarget(releaseDateTexField_MT.getId(), true);
        } catch (DatatypeConfigurationException e) {
            onError(e.getMessage());
        }
    }

    // ========================== utility buttons =========================

    @FXML
    void onHyperLink() {
        hostServices.showDocument(Constants.LINK);
    }

    // ========================== checkbox =======================

    @FXML
    void onActionFwPasswordFlag(ActionEvent event) {
        // The checkbox is also bound bidirectionally to fwPasswordFlag; this call stores the same
        // value through the setter.
        fwData.setFwPasswordFlag(fwPasswordFlagCheckBox.isSelected());
    }

    // ========================== textFields ==============================
    @FXML
    void onKeyVersion(KeyEvent e) {
        // The key handlers that follow share one pattern: only ENTER with non-empty text acts, the
        // checker is told of the text first, and then the value is checked and stored. Here a
        // version that validateVersion rejects empties the field (null text) and shows an example
        // of the expected form.
        String version = versionIdTextField_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(version) && !version.isEmpty()) {
                checker.onAction(versionIdTextField_MT, version);
                if (checker.validateVersion(version)) {
                    fwData.setVersion(version);
                } else {
                    versionIdTextField_MT.setText(null);
                    onError("Invalid version format! \nEx.: V1.01 (max 7 digit groups).");
                }
            }
        }
    }

    @FXML
    void onKeyReleaseDate(KeyEvent e) {
        String text = releaseDateTexField_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(text) && !text.isEmpty()) {
                checker.onAction(releaseDateTexField_MT, text);
                try {
                    // Any exception, from parse or from building the calendar, clears the field
                    // and reports the required YYYY-MM-DD form; only a date that passes both is
                    // stored.
                    new SimpleDateFormat("yyyy-MM-dd").parse(text);
                    fwData.setReleaseDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(text));
                } catch (Exception exception) {
                    releaseDateTexField_MT.clear();
                    onError("Date format mismatch!\n Required YYYY-MM-DD.");
                }
            }
        }
    }

    @FXML
    void onKeyCopyright(KeyEvent e) {
        String text = copyrightTextField_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(text) && !text.isEmpty()) {
                checker.onAction(copyrightTextField_MT, text);
                fwData.setCopyright(text);
            }
        }
    }

    @FXML
    void onKeyVendorId(KeyEvent e) {
        String text = metaVendorIdTextFiled_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(text) && !text.isEmpty()) {
                checker.onAction(metaVendorIdTextFiled_MT, text);
                try {
                    // Non-numeric text throws NumberFormatException, a RuntimeException, so it
                    // takes the same clear-and-report branch as any runtime exception thrown by
                    // validateVendorID.
                    int value = Integer.parseInt(text);
                    // Only an exception from validateVendorID rejects the value; the value is
                    // stored only if the call returns normally.
                    checker.validateVendorID(value);
                    fwData.setVendorId(value);
                } catch (RuntimeException ex) {
                    metaVendorIdTextFiled_MT.clear();
                    onError(Constants.VENDOR_ID_ERROR);
                }
            }
        }
    }

    @FXML
    void onKeyVendorName(KeyEvent e) {
        String text = metaVendorNameTextField_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(text) && !text.isEmpty()) {
                checker.onAction(metaVendorNameTextField_MT, text);
                try {
                    // A rejected name is reported with the exception's own message, and the field
                    // is then cleared.
                    checker.validateVendorName(text);
                    fwData.setVendorName(text);
                } catch (RuntimeException ex) {
                    onError(ex.getMessage());
                    metaVendorNameTextField_MT.clear();
                }
            }
        }
    }

    @FXML
    void onKeyFwDescriptor(KeyEvent e) {
        String text = metaFwDescriptorTextField_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(text) && !text.isEmpty()) {
                checker.onAction(metaFwDescriptorTextField_MT, text);
                // Like the revision handler below, the descriptor is stored without a format
                // check.
                fwData.setFwDescriptor(text);
            }
        }
    }

    @FXML
    void onKeyFwRevision(KeyEvent e) {
        String text = metaFwRevisionTextField_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(text) && !text.isEmpty()) {
                checker.onAction(metaFwRevisionTextField_MT, text);
                fwData.setFwRevision(text);
            }
        }
    }

    @FXML
    void onKeyBlobname(KeyEvent e) {
        // Renames only the zip entry used for the firmware file; the stream already held in
        // blobFileData is reused. Before a firmware file is chosen only the name is stored.
        String text = blobFilenameTextField_MT.getText();
        if (e.getCode().equals(KeyCode.ENTER)) {
            if (Objects.nonNull(text) && !text.isEmpty()) {
                // The checker is told of the new name before it goes into the model and into the
                // firmware pair.
                checker.onAction(blobFilenameTextField_MT, text);
                fwData.setBlobName(text);
                if (Objects.nonNull(blobFileData))
                    blobFileData = new Pair<>(text, blobFileData.getValue());
            }
        }
    }

    // ======================= addition resources =====================

    private File lastAdditionalDir = null;

    @FXML
    void onAddResourceFileButton() {
        /** chooser for all resource files **/
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        // The chooser opens in the folder of the last resource file added, if there was one.
        if (Objects.nonNull(lastAdditionalDir))
            fileChooser.setInitialDirectory(lastAdditionalDir);
        // showOpenMultipleDialog returns null when cancelled, and addResourceFiles then does
        // nothing.
        addResourceFiles(fileChooser.showOpenMultipleDialog(primaryStage));
    }

    /**
     * Adds the files that the resource chooser returned, or nothing when it was cancelled.
     */
    void addResourceFiles(List<File> files) {
        if (Objects.isNull(files))
            return;
        for (File f : files) {
            // Updated for each file, so the folder of the last file in the list is remembered.
            lastAdditionalDir = f.getParentFile();
            try {
                // The map is keyed by bare file name. A second file with a name already in the map
                // replaces that entry's stream and keeps its position in the map.
                resourceFilesData.put(f.getName(), new BufferedInputStream(
                        new FileInputStream(f))
                );
                // The model registers the resource by file name and returns the object that the
                // table row wraps together with the full path.
                resourcesData.add(
                        new AdditionalResourceWrapper(fwData.addAdditionalResource(f.getName()),
                                f.getPath()));
            } catch (FileNotFoundException e) {
                // A file that cannot be opened is reported and skipped, and the remaining files
                // are still added.
                onError(e.getMessage());
            }
        }
        // Sets the same resourcesData list each time, so the table shows every resource added so
        // far.
        additionalResourcesTableView.setItems(resourcesData);
    }

    @FXML
    void onDeleteFileButton() {
        // The selected items are read from the rows, so the stream map and the model are updated
        // before the rows are removed from the table.
        ObservableList<AdditionalResourceWrapper> resources =
                additionalResourcesTableView.getSelectionModel().getSelectedItems();
        List<String> selectedFiles = resources.stream()
                .map(AdditionalResourceWrapper::getFileName)
                .collect(Collectors.toList());
        // Streams are dropped by file name, while the model below drops them by resource object.
        resourceFilesData.keySet().removeAll(
                resourceFilesData.keySet()
                        .stream()
                        .filter(selectedFiles::contains)
                        .collect(Collectors.toList()));
        fwData.deleteAdditionalResource(
                resources.stream()
                        .map(AdditionalResourceWrapper::getResource)
                        .collect(Collectors.toList()));
        additionalResourcesTableView.itemsProperty().get().removeAll(resources);
    }

    @FXML
    void onAddBlobButton() {
        /** chooser for blob file **/
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        // showOpenDialog returns null when cancelled, and addBlobFile then does nothing.
        addBlobFile(fileChooser.showOpenDialog(primaryStage));
    }

    /**
     * Takes the file that the firmware chooser returned, or nothing when it was cancelled.
     */
    void addBlobFile(File file) {
        if (Objects.isNull(file))
            return;
        try {
            // The old stream is kept aside and closed only after the new one has opened. If
            // opening fails, FileInputStream throws before blobFileData is replaced, so the
            // previous firmware file stays in place.
            InputStream previous = Objects.isNull(blobFileData) ? null : blobFileData.getValue();
            blobFileData = new Pair<>(file.getName(),
                    new BufferedInputStream(new FileInputStream(file)));
            // Setting the text also updates the bound model property; setBlobName below stores the
            // name explicitly.
            blobFilenameTextField_MT.setText(blobFileData.getKey());
            blobPathTextField.setText(file.getPath());
            fwData.setBlobName(blobFileData.getKey());
            // Marks the firmware name as filled and removes the error highlight that checkBlob may
            // have set.
            checker.setTarget(blobFilenameTextField_MT.getId(), true);
            firmwareTitledPane.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("pane-error"), false);
            if (Objects.nonNull(previous))
                previous.close();
        } catch (IOException e) {
            onError(e.getMessage());
        }
    }

    // ================ destination =====================

    @FXML
    void onBrowseDestinationButton() {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Browse a destination directory");
        File file = dirChooser.showDialog(primaryStage);
        // The destination changes only when a folder was chosen; cancelling keeps the old text.
        if (Objects.nonNull(file))
            destinationTextField.setText(file.getAbsolutePath());
    }

    @FXML
    public void onRunButton() {
        ZipOutputStream zos = null;
        InputStream xmlStream = null;
        File xml = null;

        // The wait cursor is set here, and every exit path in the blocks below sets it back to the
        // default.
        primaryStage.getScene().setCursor(Cursor.WAIT);

        try {
            // checkBlob and checkContent show their own error and highlight what is missing; the
            // bare Exception they throw only stops the run here.
            checkBlob();
            checkContent();
        } catch (Exception e) {
            primaryStage.getScene().setCursor(Cursor.DEFAULT);
            return;
        }

        // The package is named after the model's file name plus ".iolfw".
        String fileName = fwData.getFileName().concat(".iolfw");
        // A missing destination is created, and if that fails nothing is written. An existing
        // package with the same name is deleted first, and if that delete fails nothing is written.
        if (!Files.exists(Paths.get(destinationTextField.getText())))
            try {
                Files.createDirectories(Paths.get(destinationTextField.getText()));
            } catch (IOException e) {
                onError("Destination folder can't be created!\n" + e.getMessage());
                primaryStage.getScene().setCursor(Cursor.DEFAULT);
                return;
            }
        else if (Files.exists(Paths.get(getDestinationPath(), fileName))) //file already exists
            try {
                Files.delete(Paths.get(getDestinationPath(), fileName));
            } catch (IOException e) {
                onError("Firmware file already exists!");
                primaryStage.getScene().setCursor(Cursor.DEFAULT);
                return;
            }

        try {
            // The CRC runs over the content XML with its crc value blanked, then the firmware
            // bytes, then each resource in map order. The XML written into the zip afterwards is
            // not included in the CRC.
            CRC32 crc = new CRC32();
            byte[] buf = new byte[1024]; /** 1KB buffer **/

            // The destination text and the file name are joined with '/'.
            zos = new ZipOutputStream(new FileOutputStream(getDestinationPath() + '/' + fileName));

            // replaceFirst turns the first crc="digits" into crc="", for example crc="123" becomes
            // crc="". The checksum therefore never depends on a value stored earlier, such as one
            // from an imported package. The XML is hashed as UTF-8 bytes.
            crc.update(fwData.getFwContent().replaceFirst("crc=\"\\d+\"", "crc=\"\"").getBytes("UTF-8"));

            InputStream input = blobFileData.getValue();
            // For the BufferedInputStreams opened in this class, a mark limit of Integer.MAX_VALUE
            // lets the buffer grow to hold everything read. reset then rewinds to the start, so a
            // later run can write the same data again.
            input.mark(Integer.MAX_VALUE);
            zos.putNextEntry(new ZipEntry(blobFileData.getKey()));
            int readNum;
            // Each chunk read goes both into the CRC and into the zip entry, in the same order.
            while ((readNum = input.read(buf)) != -1) {
                crc.update(buf, 0, readNum);
                zos.write(buf, 0, readNum);
            }
            input.reset();
            zos.flush();
            zos.closeEntry();

            // Resources are written in the map's insertion order, the same order the CRC relies
            // on.
            for (Map.Entry<String, InputStream> data : resourceFilesData.entrySet()) {
                input = data.getValue();
                input.mark(Integer.MAX_VALUE);
                zos.putNextEntry(new ZipEntry(data.getKey()));
                while ((readNum = input.read(buf)) != -1) {
                    crc.update(buf, 0, readNum);
                    zos.write(buf, 0, readNum);
                }
                input.reset();
                zos.flush();
                zos.closeEntry();
            }

            // The CRC goes into the model before marshalling, so the XML written next carries it.
            fwData.setCRC(crc);
            // marshal writes the XML as a file in the destination folder. Its bytes are copied
            // into the zip under the file's own name and are not added to the CRC.
            xml = fwData.marshal(getDestinationPath());
            xmlStream = new FileInputStream(xml);
            zos.putNextEntry(new ZipEntry(xml.getName()));
            while ((readNum = xmlStream.read(buf)) != -1) {
                zos.write(buf, 0, readNum);
            }
            xmlStream.close();
            // The temporary XML file is deleted right after copying; the finally block deletes it
            // again if an error occurred earlier.
            xml.delete();
            zos.flush();
            zos.closeEntry();

            // Closed explicitly before the success message; closing it again in finally has no
            // further effect.
            zos.close();
            onInfo("Package created.");
            primaryStage.getScene().setCursor(Cursor.DEFAULT);

        } catch (RuntimeException | JAXBException | IOException e) {
            primaryStage.getScene().setCursor(Cursor.DEFAULT);
            onError(e.getMessage());
        } finally {
            // The streams are closed quietly here, so an error during cleanup never hides the
            // error already reported.
            if (Objects.nonNull(zos))
                try {
                    zos.close();
                } catch (IOException e) {
                }
            if (Objects.nonNull(xmlStream))
                try {
                    xmlStream.close();
                } catch (IOException e) {
                }
            if (Objects.nonNull(xml)) { //temp removed
                xml.delete();
            }
        }
    }

    /**
     * Checks each folder prefix of the destination in turn. For example "/home/u/out" splits into
     * "", "home", "u", "out", and the checks run on "/", "/home/", "/home/u/" and "/home/u/out/".
     * The first missing folder is named in the exception, and the path is returned unchanged. Text
     * with no '/' is checked as a single piece.
     */
    private String getDestinationPath() {
        String path = destinationTextField.getText();
        String[] pathFolders = path.split("/");
        String subPath = "";
        for (String folder : pathFolders) {
            subPath = subPath.concat(folder).concat("/");
            if (!Files.exists(FileSystems.getDefault().getPath(subPath)))
                throw new RuntimeException("Invalid destination path!\n Folder: \"" + folder + "\" doesn't exist.");
        }
        return path;
    }

    private void checkBlob() throws Exception {
        // The pane-error highlight set here is cleared again by addBlobFile and importPackage.
        if (Objects.isNull(blobFileData)) {
            onError("No firmware file selected!");
            firmwareTitledPane.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("pane-error"), true);
            throw new Exception();
        }
    }

    private void checkContent() throws Exception {
        if (checker.isCompleted())
            return;

        // The error dialog comes first, and then each incomplete field and the hardware pane get
        // their error highlight.
        onError("Highlighted fields must be filled!");

        for (String name : checker.getRequiredFields()) {
            // Required fields are found by their fx:id, and names with no matching node are
            // skipped.
            Node element = parent.lookup("#" + name);
            if (Objects.nonNull(element))
                element.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
        }
        // The hardware id pane is highlighted when the table is empty, since hardwareIdCompleted
        // tracks whether it has any rows.
        if (!checker.hardwareIdCompleted.getValue())
            hardwareIdTitledPane.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("pane-error"), true);
        throw new Exception();
    }

    public void onError(String content) {
        alertController.showErrorDialog(content);
    }

    private void onInfo(String content) {
        alertController.showInfoDialog(content);
    }

    /**
     * Loads each dialog's FXML once and caches its controller by type. If the load fails, the
     * error is shown, null is returned and nothing is cached, so the next call tries again.
     */
    private DialogController getDialogController(DialogType type) {
        DialogController controller = dialogControllers.get(type);
        if (Objects.nonNull(controller))
            return controller;
        FXMLLoader loader = new FXMLLoader();
        switch (type) {
            case FIRMWARE_DESCRIPTION:
                loader.setLocation(Main.class.getResource("/fxml/fwDescriptionDialog.fxml"));
                break;
            case INFO_MESSAGE:
                loader.setLocation(Main.class.getResource("/fxml/infoMessageDialog.fxml"));
                break;
            case HARDWARE_KEY:
                loader.setLocation(Main.class.getResource("/fxml/hardwareKeyDialog.fxml"));
                break;
        }
        AnchorPane page;
        try {
            page = loader.load();
        } catch (IOException e) {
            onError("Unable to load dialog: " + Constants.dialogLabel.get(type));
            return null;
        }
        Stage dialogStage = new Stage();
        dialogStage.setTitle(Constants.dialogLabel.get(type));
        // The dialog is window-modal and owned by the primary stage, so it blocks only the main
        // window.
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(primaryStage);
        dialogStage.setScene(new Scene(page));

        controller = loader.getController();
        dialogControllers.put(type, controller);
        // init gives the dialog this controller, for its callbacks, its stage and the checker that
        // is current at this first load.
        controller.init(this, dialogStage, checker);
        return controller;
    }

    public void cancelDescriptionEdit() {
        // Ends edit mode, so the next addDescription adds a row instead of changing one.
        descriptionEditSelected = null;
    }

    /**
     * Removes the selected rows of the description or info message table, depending on the type,
     * and removes each one from the model by its text and type.
     */
    private void deleteDescription(DialogType type) {
        ObservableList<? extends Description> descToRemove = null;
        ObservableList descriptions = null;

        switch (type) {
            case FIRMWARE_DESCRIPTION:
                descToRemove = fwDescriptionCollectionTableView.getSelectionModel().getSelectedItems();
                descriptions = fwDescriptionCollectionTableView.itemsProperty().getValue();
                break;
            case INFO_MESSAGE:
                descToRemove = infoMessageCollectionTableView.getSelectionModel().getSelectedItems();
                descriptions = infoMessageCollectionTableView.itemsProperty().getValue();
                break;
        }
        for (Description desc : descToRemove) {
            descriptions.remove(desc);
            fwData.removeDescription(desc.getText(), type);
        }
    }

    private void editDescription(DialogType type) {
        TextDialogController ctrl = null;

        switch (type) {
            case FIRMWARE_DESCRIPTION:
                ctrl = (TextDialogController) getDialogController(DialogType.FIRMWARE_DESCRIPTION);
                // The selected row becomes the edit target, which switches addDescription into
                // update mode until cancelDescriptionEdit runs.
                descriptionEditSelected = fwDescriptionCollectionTableView.getSelectionModel().getSelectedItem();
                break;
            case INFO_MESSAGE:
                ctrl = (TextDialogController) getDialogController(DialogType.INFO_MESSAGE);
                descriptionEditSelected = infoMessageCollectionTableView.getSelectionModel().getSelectedItem();
        }

        if (descriptionEditSelected != null) {
            try {
                // The dialog is filled with the text first and the language second.
                ctrl.setEditData(Arrays.asList(descriptionEditSelected.getText(),
                        descriptionEditSelected.getLanguage()));
                ctrl.show();
            } catch (RuntimeException ex) {
                onError(ex.getMessage());
            }
        }
    }

    /**
     * Receives a description from a dialog. With an edit target set it changes that row and the
     * model; otherwise it rejects a language that is already used in the same table, then adds a
     * row and a model entry.
     */
    public void addDescription(DialogType type, DescriptionT desc) {
        ObservableList<DescriptionWrapper> descriptions;
        Runnable refresh;

        switch (type) {
            case FIRMWARE_DESCRIPTION:
                descriptions = fwDescriptionCollectionTableView.getItems();
                refresh = () -> fwDescriptionCollectionTableView.refresh();
                break;
            case INFO_MESSAGE:
                descriptions = infoMessageCollectionTableView.getItems();
                refresh = () -> infoMessageCollectionTableView.refresh();
                break;
            default:
                throw new AssertionError();
        }

        if (descriptionEditSelected != null) {
            // asOrigin is read before the setters below change the row, so it reflects the row as
            // it was before this edit.
            fwData.updateDescription(descriptionEditSelected.asOrigin(), desc, type);
            descriptionEditSelected.setText(desc.getDescription());
            descriptionEditSelected.setLanguage(desc.getLang());
            // The changed row is redrawn by refreshing its table.
            refresh.run();
        } else { //add new
            switch (type) {
                case FIRMWARE_DESCRIPTION:
                    // A language already used in the same table is rejected with no row and no
                    // model entry added.
                    if (!checker.validateUniqueFwDescriptionLanguages(desc.getLang()))
                        return;
                    break;
                case INFO_MESSAGE:
                    if (!checker.validateUniqueInfoDescriptionLanguages(desc.getLang()))
                        return;
                    break;
                default:
                    throw new AssertionError();
            }
            // Adding the row fires the list listener, which pushes the updated list to the checker
            // before the model gets the entry.
            descriptions.add(new DescriptionWrapper(desc));
            fwData.addDescription(desc, type);
        }
    }

    // ========================= FW description collection ======================
    @FXML
    void onAddFwDescriptionButton() {
        // Opens the dialog without selecting a row; whether the result adds or edits is decided
        // later in addDescription by descriptionEditSelected.
        getDialogController(DialogType.FIRMWARE_DESCRIPTION).show();
    }

    @FXML
    void onEditFwDescriptionButton() {
        editDescription(DialogType.FIRMWARE_DESCRIPTION);
    }

    @FXML
    void onDeleteFwDescriptionButton() {
        deleteDescription(DialogType.FIRMWARE_DESCRIPTION);
    }

    // ========================= info message collection ======================

    @FXML
    void onAddInfoMessageButton() {
        getDialogController(DialogType.INFO_MESSAGE).show();
    }

    @FXML
    void onEditInfoMessageButton() {
        editDescription(DialogType.INFO_MESSAGE);
    }

    @FXML
    void onDeleteInfoMessageButton() {
        deleteDescription(DialogType.INFO_MESSAGE);
    }

    // ========================= hardware key ID collection ======================

    @FXML
    void onAddHardwareKeyButton() {
        getDialogController(DialogType.HARDWARE_KEY).show();
    }

    @FXML
    void onEditHardwareKeyButton() {
        // The dialog is loaded before the selection is checked, and it opens only when a row is
        // selected.
        DialogController ctrl = getDialogController(DialogType.HARDWARE_KEY);
        idKeyEditSelected = hardwareIdTableView.getSelectionModel().getSelectedItem();
        if (idKeyEditSelected != null) {
            // The dialog is filled in this order: id pattern, product id, product name.
            ctrl.setEditData(Arrays.asList(idKeyEditSelected.getIdPattern(), idKeyEditSelected.getProductId(),
                    idKeyEditSelected.getProductName()));
            ctrl.show();
        }
    }

    @FXML
    void onDeleteHardwareKeyButton() {
        // Each selected key is removed from the table and then from the model by its id pattern.
        for (HardwareIdWrapper idKey : hardwareIdTableView.getSelectionModel().getSelectedItems()) {
            hardwareIdTableView.getItems().remove(idKey);
            fwData.removeHardwareIdKey(idKey.getIdPattern());
        }
    }

    /**
     * Called by the hardware key dialog. In edit mode only the product id and name change on the
     * row. A new key is rejected when its id pattern is already in use.
     */
    public void addHardwareKey(HardwareIdKeyT key) {
        // Clears the error highlight that checkContent sets when no hardware key exists.
        hardwareIdTitledPane.pseudoClassStateChanged(
                PseudoClass.getPseudoClass("pane-error"), false);
        if (idKeyEditSelected != null) {
            idKeyEditSelected.setProductId(key.getProductId());
            idKeyEditSelected.setProductName(key.getProductName());
            hardwareIdTableView.refresh();
            // The model is updated with the whole key, while the row changes only its product id
            // and name and keeps its id pattern.
            fwData.updateHardwareIdKey(key);
        } else { /** add new **/
            // A duplicate id pattern is rejected with nothing added.
            if (!checker.validateUniqueHardwareIdKey(key.getIdPattern()))
                return;
            // Adding the row updates the checker, through the list listener and the
            // hardwareIdCompleted binding, before the model gets the key.
            hardwareIdTableView.getItems().add(new HardwareIdWrapper(key));
            fwData.addHardwareIdKey(key);
        }
    }

    public void cancelHardwareKeyEdit() {
        // Ends hardware key edit mode, so the next addHardwareKey adds a row.
        idKeyEditSelected = null;
    }


    // ======================== menu listeners ===========================
    @FXML
    public void onMenuNew() {
        // Any pending import is cleaned up first, then the form is emptied, and then postInit
        // builds a new checker and new alert and import controllers, and binds them again.
        importCtrl.clean();
        reset();
        postInit(); // fresh checker
    }

    @FXML
    public void onMenuClose() {
        // close() raises no close request, so the import is cleaned up here as onExit does it.
        onExit();
        primaryStage.close();
    }

    @FXML
    void onDocumentation(ActionEvent e) {
        hostServices.showDocument("https://wiki.vendor.example/display/DOCS/Using+Packager");
    }

    @FXML
    void onFirmwareProfile(ActionEvent e) throws URISyntaxException, IOException {
        // Opens Constants.FIRMWARE_PROFILE through the host services.
        hostServices.showDocument(Constants.FIRMWARE_PROFILE);
    }

    @FXML
    public void onMenuAbout() {
        // Shows the version number taken from Constants.VERSION.
        alertController.showInfoDialog("IO-Link firmware packing tool. \nVersion " + Constants.VERSION);
    }

    @FXML
    public void onMenuImport() {
        // The form is cleared before the chooser opens, so cancelling leaves an empty form.
        importCtrl.clean();
        reset();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import package");
        // Only files matching Constants.IMPORT_EXTENSION are offered.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                Constants.IMPORT_LABEL, Constants.IMPORT_EXTENSION));

        importPackage(fileChooser.showOpenDialog(primaryStage));
    }

    /**
     * Loads the package that the import chooser returned, or nothing when it was cancelled.
     * isImport makes onExit clean up the import later.
     */
    void importPackage(File importedFile) {
        // Set before the null check, so a cancelled import still makes onExit call clean.
        isImport = true;
        if (Objects.isNull(importedFile))
            return;

        try {
            // load returns the package entries as name-to-stream pairs, or null to stop the import
            // quietly.
            Map<String, InputStream> importedData = importCtrl.load(importedFile);
            if (Objects.isNull(importedData))
                return;

            // The firmware entry is picked by the blob name that fwData holds after the load, and
            // the other entries become resources. For example, entries fw.bin and a.txt with blob
            // name fw.bin give a firmware pair for fw.bin and one resource, a.txt.
            blobFileData = new Pair<>(fwData.getBlobName(), importedData.get(fwData.getBlobName()));
            importedData.remove(fwData.getBlobName());
            resourceFilesData.putAll(importedData);
            // Fields are refreshed before the tables, so the checker is told about the mandatory
            // values first.
            refreshFields();
            // The tables get new item lists here, so createBindings below attaches the listeners
            // to those lists.
            refreshTables(importedData);

            // Error highlights left from an earlier failed run are cleared.
            hardwareIdTitledPane.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("pane-error"), false);
            firmwareTitledPane.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("pane-error"), false);
            createBindings();

        } catch (IOException e) {
            // load may have renamed the package already, so it gets its own name back.
            importCtrl.clean();
            reset();
            onError("Import error!" + e.getMessage());
        }
    }

    /**
     * Restores an empty form: new item lists, no firmware file, no resources, bindings re-attached
     * to the new lists, and today's release date.
     */
    private void reset() {
        // Clears isImport; only importPackage sets it again.
        isImport = false;
        // The model is reset before new, empty lists are installed in the tables, and
        // createBindings then attaches the checker to those lists.
        fwData.reset();
        blobFileData = null;
        blobPathTextField.setText("");
        hardwareIdTableView.setItems(FXCollections.observableArrayList());
        fwDescriptionCollectionTableView.setItems(FXCollections.observableArrayList());
        infoMessageCollectionTableView.setItems(FXCollections.observableArrayList());
        additionalResourcesTableView.setItems(FXCollections.observableArrayList());
        // The map and the resource list are cleared in place, because the same instances are
        // reused by later adds and imports.
        resourceFilesData.clear();
        resourcesData.clear();
        createBindings();
        // Also marks the release date as filled in the current checker.
        initReleaseDate();
    }

    private void refreshFields() {
        // Each mandatory text field receives a synthetic ENTER, so its key handler checks the
        // value and stores it in the model, as it would for a typed value.
        List<TextField> fields = mandatoryFields.stream()
                .map(f -> ((TextField) parent.lookup("#" + f.getName())))
                .collect(Collectors.toList());
        // refresh fields
        fields.forEach(f -> f.fireEvent(new KeyEvent(this, f, KeyEvent.KEY_PRESSED, null, null, KeyCode.ENTER, false, false, false, false)));
        // The checkbox is not among the text fields, so it is set straight from the model.
        fwPasswordFlagCheckBox.setSelected(fwData.getFwPasswordFlag());
    }

    private void refreshTables(Map<String, InputStream> data) {
        // Imported resources get an empty path, since they come from the package and not from a
        // file on disk. They are added to the shared resourcesData list.
        resourcesData.addAll(data.keySet().stream()
                .map(name -> new AdditionalResourceWrapper(fwData.getAdditionalResource(name), ""))
                .collect(Collectors.toList()));
        additionalResourcesTableView.setItems(resourcesData);
        // Each table gets a new list that wraps the model's entries, so createBindings must run
        // afterwards to track the new lists.
        fwDescriptionCollectionTableView.setItems(FXCollections.observableList(
                fwData.getFirmwareDescriptionList().stream()
                        .map(DescriptionWrapper::new)
                        .collect(Collectors.toList())));
        infoMessageCollectionTableView.setItems(FXCollections.observableList(
                fwData.getInfoMessageList().stream()
                        .map(DescriptionWrapper::new)
                        .collect(Collectors.toList())));
        hardwareIdTableView.setItems(FXCollections.observableList(
                fwData.getHardwareIdKeyList().stream()
                        .map(HardwareIdWrapper::new)
                        .collect(Collectors.toList())));
    }

    /**
     * Cleans up only after an import was started; onMenuClose calls it before closing the stage.
     */
    void onExit() {
        if (!isImport)
            return;
        importCtrl.clean();
    }
}
