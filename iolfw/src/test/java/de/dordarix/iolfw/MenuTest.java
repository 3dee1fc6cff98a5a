/*
 * Tests that drive the menu bar and the help link of the running form through the controller and
 * stage held by the base class. menu() finds an item by its text across every menu, fires it and
 * returns the alert texts, so each test asserts exactly which alerts a command raised. The two
 * close tests share imported(), which packs and imports a package; the import leaves no file at
 * the package path, and closing by window or by menu must put it back there. The help items are
 * checked only by the address each hands to the mocked host services.
 */
package de.dordarix.iolfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/**
 * File → New and Close, closing the window, and the help menu and link.
 */
class MenuTest extends FxTestBase {

    /** Chooses the menu item with the text; returns the alerts shown. */
    List<String> menu(String itemText) {
        // The menu bar must be child 0 of the controller's parent; findFirst().get() throws when
        // no item carries the text, so a renamed item fails the test instead of firing nothing.
        MenuItem item = fx(() -> ((MenuBar) ctrl.parent.getChildren().get(0)).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> itemText.equals(i.getText())).findFirst().get());
        // Firing through alerts collects the texts of any alerts the item's handler shows.
        return alerts(item::fire);
    }

    @Test
    void newEmptiesTheFormAndTables() throws IOException {
        // Every part of the form is filled, a resource and both description tables included, so
        // New has something to clear in each field and table.
        File resource = file("a.txt", "first");
        fxRun(() -> ctrl.addResourceFiles(List.of(resource)));
        enter("releaseDateTexField_MT", "2026-01-31");
        fillForm();
        description("fwDescriptionCollectionTableView", "Add", "Firmware Description", "en", "Update");
        description("infoMessageCollectionTableView", "Add", "Information Message", "de", "Neu");

        // New must clear everything without raising a single alert.
        assertAlerts(menu("New"));
        for (String id : List.of("versionIdTextField_MT", "copyrightTextField_MT", "metaVendorIdTextFiled_MT",
                "metaVendorNameTextField_MT", "metaFwDescriptorTextField_MT", "metaFwRevisionTextField_MT",
                "blobFilenameTextField_MT", "blobPathTextField")) {
            assertEquals("", text(id), id);
        }
        // The release date is reset to today's date, not blanked like the other fields.
        assertEquals(LocalDate.now().toString(), text("releaseDateTexField_MT"));
        for (String id : List.of("fwDescriptionCollectionTableView", "infoMessageCollectionTableView",
                "hardwareIdTableView", "additionalResourcesTableView")) {
            assertTrue(fx(() -> ((TableView<?>) node(id)).getItems().isEmpty()), id);
        }
        // The firmware selection is cleared too: entering only a file name is accepted silently,
        // yet creating still reports that no firmware file is selected.
        assertAlerts(enter("blobFilenameTextField_MT", "app.bin"));
        assertAlerts(run(), "No firmware file selected!");
    }

    /** Creates a package and imports it; returns its path, which is held under another name now. */
    Path imported() throws IOException {
        fillForm();
        run();
        Path pack = packagePath();
        fxRun(() -> ctrl.importPackage(pack.toFile()));
        // The import moves the package away from its path, which is the state the close tests
        // start from.
        assertFalse(Files.exists(pack));
        return pack;
    }

    @Test
    void closingTheWindowEndsTheProgramAndGivesTheImportItsName() throws IOException {
        Path pack = imported();
        fxRun(() -> {
            // Stage.close() alone fires no close request, so the request is fired first to run the
            // handler that restores the package's name.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.close();
        });
        assertTrue(Files.exists(pack));
        // The moved copy, held under the path plus "__", must be gone once its name is restored.
        assertFalse(Files.exists(Path.of(pack + "__")));
    }

    @Test
    void closeMenuEndsTheProgramAndGivesTheImportItsName() throws IOException {
        Path pack = imported();
        assertAlerts(menu("Close"));
        // Close hides the stage itself as well as restoring the package.
        assertFalse(fx(stage::isShowing));
        assertTrue(Files.exists(pack));
    }

    @Test
    void helpShowsAboutAndHandsLinksToTheBrowser() {
        assertAlerts(menu("About"), "IO-Link firmware packing tool. \nVersion (V1.2.3 / 2019-09-20)");
        // Only the hand-off to the host services is checked here; the returned alerts are ignored.
        menu("Documentation");
        verify(hostServices).showDocument("https://wiki.vendor.example/display/DOCS/Using+Packager");
        menu("Firmware profile");
        verify(hostServices).showDocument("http://download.vendor.example/IOL-Profile_Firmware-Update_V10_10082_Jun16.pdf");
        // The hyperlink is taken as the parent's last child; firing it through alerts keeps any
        // alert from going unseen.
        alerts(((Hyperlink) ctrl.parent.getChildren().get(ctrl.parent.getChildren().size() - 1))::fire);
        verify(hostServices).showDocument("https://www.vendor.example/");
    }
}
