package de.dordarix.iolfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import de.dordarix.iolfw.FirmwareData.AdditionalResourceWrapper;
import de.dordarix.iolfw.FirmwareData.HardwareIdWrapper;
import de.dordarix.iolfw.dialogs.Description;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joins the main view and its Controller as Main does, on the JavaFX thread, and drives it the way
 * a user would: typing, ENTER, buttons, dialogs and the alerts they show.
 */
abstract class FxTestBase {

    @TempDir
    Path dir;

    Stage stage;
    Controller ctrl;
    HostServices hostServices = mock(HostServices.class);

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openMainWindow() {
        fx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/fxml/main.fxml"));
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(Main.class.getResource("/css/main.css").toExternalForm());
            ctrl = loader.getController();
            stage = new Stage();
            stage.setScene(scene);
            stage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> ctrl.onExit());
            stage.show();
            ctrl.set(stage, hostServices);
            ctrl.postInit();
            return null;
        });
    }

    @AfterEach
    void closeWindows() {
        fxRun(() -> {
            ctrl.onExit();
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
        });
    }

    /** Runs the call on the JavaFX thread, or at once when already there, and returns its result. */
    static <T> T fx(Callable<T> call) {
        try {
            return Platform.isFxApplicationThread() ? call.call() : async(call).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the action on the JavaFX thread and waits for it. */
    static void fxRun(Runnable action) {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Starts the call on the JavaFX thread without waiting for it. */
    static <T> CompletableFuture<T> async(Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    /** Runs the action on the JavaFX thread; returns the texts of the alerts it showed, each closed with OK. */
    static List<String> alerts(Runnable action) {
        CompletableFuture<Object> done = async(() -> {
            action.run();
            return null;
        });
        List<String> texts = new ArrayList<>();
        while (!done.isDone() || fx(() -> alertPane().isPresent())) {
            fxRun(() -> alertPane().ifPresent(pane -> {
                texts.add(pane.getContentText());
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            }));
            pause();
        }
        done.join();
        return texts;
    }

    private static Optional<DialogPane> alertPane() {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .findFirst();
    }

    /** Waits until a stage with the title is showing. */
    static Stage window(String title) {
        for (int i = 0; i < 500; i++) {
            Optional<Stage> shown = fx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
                    .map(w -> (Stage) w).findFirst());
            if (shown.isPresent()) {
                return shown.get();
            }
            pause();
        }
        throw new AssertionError("No window " + title);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the text into the main window's field and presses ENTER; returns the alerts shown. */
    List<String> enter(String fieldId, String text) {
        TextField field = node(fieldId);
        return alerts(() -> {
            field.setText(text);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    String text(String fieldId) {
        return fx(() -> ((TextField) node(fieldId)).getText());
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        return (T) fx(() -> stage.getScene().lookup("#" + id));
    }

    /** Clicks the button with the text below the given table; returns the alerts shown. */
    List<String> click(String tableId, String buttonText) {
        return alerts(button(tableId, buttonText)::fire);
    }

    Button button(String tableId, String buttonText) {
        return fx(() -> (Button) node(tableId).getParent().lookupAll(".button").stream()
                .filter(b -> buttonText.equals(((Labeled) b).getText())).findFirst().get());
    }

    /** Clicks the dialog's button with the text; returns the alerts shown. */
    static List<String> press(Stage dialog, String buttonText) {
        Button button = fx(() -> (Button) dialog.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> buttonText.equals(((Labeled) b).getText())).findFirst().get());
        return alerts(button::fire);
    }

    /**
     * Opens the table's dialog with the button, fills it and presses OK; returns the alerts. A
     * dialog that refuses the input stays open for the next call of {@link #window}.
     */
    List<String> dialog(String tableId, String buttonText, String title, Consumer<Scene> fill) {
        Button button = button(tableId, buttonText);
        CompletableFuture<Object> open = async(() -> {
            button.fire();
            return null;
        });
        Stage dialog = window(title);
        fxRun(() -> fill.accept(dialog.getScene()));
        List<String> texts = press(dialog, "OK");
        if (texts.isEmpty()) {
            open.join();
        }
        return texts;
    }

    /** Adds or edits (by the button) a description in the table's dialog; a null language is left alone. */
    @SuppressWarnings("unchecked")
    List<String> description(String tableId, String buttonText, String title, String lang, String text) {
        return dialog(tableId, buttonText, title, scene -> {
            if (lang != null) {
                ((ComboBox<String>) scene.lookup("#languageComboBox")).setValue(lang);
            }
            ((TextArea) scene.lookup("#descriptionTextArea")).setText(text);
        });
    }

    /** Adds or edits (by the button) a hardware id; a null pattern leaves the locked field alone. */
    List<String> hardwareKey(String buttonText, String pattern, String productId, String productName) {
        return dialog("hardwareIdTableView", buttonText, "Hardware Id", scene -> {
            if (pattern != null) {
                ((TextField) scene.lookup("#idPatternTextField")).setText(pattern);
            }
            ((TextField) scene.lookup("#productIDTextField")).setText(productId);
            ((TextField) scene.lookup("#productNameTextField")).setText(productName);
        });
    }

    /** @return the table's rows, each as its cells joined by "|". */
    List<String> rows(String tableId) {
        return fx(() -> ((TableView<?>) node(tableId)).getItems().stream().map(row -> {
            if (row instanceof HardwareIdWrapper) {
                HardwareIdWrapper key = (HardwareIdWrapper) row;
                return key.getIdPattern() + "|" + key.getProductId() + "|" + key.getProductName();
            }
            if (row instanceof AdditionalResourceWrapper) {
                AdditionalResourceWrapper resource = (AdditionalResourceWrapper) row;
                return resource.getId() + "|" + resource.getFileName() + "|" + resource.getPath();
            }
            return ((Description) row).getLanguage() + "|" + ((Description) row).getText();
        }).collect(Collectors.toList()));
    }

    /** Commits an edit of the resource table's cell as the table does on ENTER. */
    @SuppressWarnings("unchecked")
    List<String> editResource(int row, String columnId, String value) {
        TableView<AdditionalResourceWrapper> table = node("additionalResourcesTableView");
        TableColumn<AdditionalResourceWrapper, String> column = (TableColumn<AdditionalResourceWrapper, String>)
                fx(() -> table.getColumns().stream().filter(c -> columnId.equals(c.getId())).findFirst().get());
        return alerts(() -> Event.fireEvent(column, new TableColumn.CellEditEvent<>(table,
                new TablePosition<>(table, row, column), TableColumn.editCommitEvent(), value)));
    }

    /** Selects the table's row. */
    void select(String tableId, int row) {
        fxRun(() -> ((TableView<?>) node(tableId)).getSelectionModel().select(row));
    }

    /** Fills every mandatory field, adds a firmware file and one hardware id. */
    void fillForm() throws IOException {
        fillFields();
        hardwareKey("Add", "Dev A", "1", "Device A");
    }

    /** Fills every mandatory field, adds a firmware file and sets the destination. */
    void fillFields() throws IOException {
        enter("versionIdTextField_MT", "V1.0");
        enter("copyrightTextField_MT", "© Vendor");
        enter("metaVendorIdTextFiled_MT", "310");
        enter("metaVendorNameTextField_MT", "Vendor");
        enter("metaFwDescriptorTextField_MT", "FW-A");
        enter("metaFwRevisionTextField_MT", "V2.1");
        File blob = file("app.bin", "firmware");
        fxRun(() -> ctrl.addBlobFile(blob));
        fxRun(() -> ((TextField) node("destinationTextField")).setText(dir.resolve("out").toString()));
    }

    File file(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    /** Runs the package creation; returns the alerts shown. */
    List<String> run() {
        return alerts(ctrl::onRunButton);
    }

    /** @return whether the node carries the pseudo-class. */
    static boolean marked(Node node, String pseudoClass) {
        return fx(() -> node.getPseudoClassStates().contains(PseudoClass.getPseudoClass(pseudoClass)));
    }

    String xmlName() {
        return packagePath().getFileName().toString().replace(".iolfw", ".xml");
    }

    /** @return the XML descriptor of the created package. */
    String packedXml() throws IOException {
        return entry(packagePath(), xmlName());
    }

    Path packagePath() {
        return dir.resolve("out").resolve("Vendor-FWA-" + fx(() -> ((TextField) node("releaseDateTexField_MT")).getText())
                .replace("-", "") + "-IOLFW1.0.iolfw");
    }

    /** @return the text of the package's entry. */
    String entry(Path zip, String name) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            assertTrue(file.getEntry(name) != null, name);
            return new String(file.getInputStream(file.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void assertAlerts(List<String> actual, String... expected) {
        assertEquals(List.of(expected), actual);
    }
}
