/*
 * Drives the main form through the FxTestBase helpers: typing values and pressing ENTER, firing
 * buttons and committing table edits, then comparing the alerts shown and the package that run()
 * writes. Most tests call fillForm first so that the mandatory fields, a firmware file and one
 * hardware id are set, and afterwards they read entries back from the created zip. Each test gets
 * a freshly loaded main window from openMainWindow, so table rows and field values do not carry
 * over between tests.
 */
package de.dordarix.iolfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The start, the document and meta fields, retry count and flag, the firmware file and the
 * additional resources.
 */
class FormTest extends FxTestBase {

    @Test
    void startShowsTheMainWindowWithItsPresets() {
        // Main.start builds a second window of its own, apart from the stage FxTestBase opens, so
        // the title, icon and presets are checked as the application itself sets them.
        Stage main = fx(() -> {
            Stage window = new Stage();
            new Main().start(window);
            return window;
        });
        fxRun(() -> {
            assertTrue(main.isShowing());
            assertEquals("iqPackager (V1.2.3 / 2019-09-20)", main.getTitle());
            assertEquals(1, main.getIcons().size());
            Scene scene = main.getScene();
            // The release date field is preset to today's date in ISO form, and the destination to
            // the user's home folder.
            assertEquals(LocalDate.now().toString(), ((TextField) scene.lookup("#releaseDateTexField_MT")).getText());
            assertEquals(System.getProperty("user.home"), ((TextField) scene.lookup("#destinationTextField")).getText());
            for (String table : List.of("#fwDescriptionCollectionTableView", "#infoMessageCollectionTableView",
                    "#hardwareIdTableView", "#additionalResourcesTableView")) {
                TableView<?> view = (TableView<?>) scene.lookup(table);
                assertTrue(view.getItems().isEmpty());
                assertEquals("No content in a table.", ((Text) view.getPlaceholder()).getText());
            }
        });
    }

    @Test
    void fieldsAreStoredAndWrongValuesRefused() throws IOException {
        // 65536 is one above the accepted maximum of 65535, and a refused value leaves the field
        // empty.
        assertAlerts(enter("metaVendorIdTextFiled_MT", "65536"), "Required range 1 .. 65535");
        assertEquals("", text("metaVendorIdTextFiled_MT"));
        assertAlerts(enter("metaVendorIdTextFiled_MT", "ten"), "Required range 1 .. 65535");
        assertAlerts(enter("metaVendorNameTextField_MT", "n".repeat(129)), "Required length: 128 symbols.");
        assertEquals("", text("metaVendorNameTextField_MT"));
        assertAlerts(enter("versionIdTextField_MT", "1.0"), "Invalid version format! \nEx.: V1.01 (max 7 digit groups).");
        // A refused version leaves the field's text null, whereas the other refused fields end up
        // empty.
        assertNull(text("versionIdTextField_MT"));
        assertAlerts(enter("releaseDateTexField_MT", "17.12.2026"), "Date format mismatch!\n Required YYYY-MM-DD.");
        assertEquals("", text("releaseDateTexField_MT"));
        // The error mark stays on the date field after a refusal, and a valid date then clears it
        // without any alert.
        assertTrue(marked(node("releaseDateTexField_MT"), "error"));

        assertAlerts(enter("releaseDateTexField_MT", "2026-12-01"));
        assertFalse(marked(node("releaseDateTexField_MT"), "error"));
        fillForm();
        assertAlerts(run(), "Package created.");
        // The descriptor name follows packagePath with ".xml" in place of ".iolfw", so the date
        // 2026-12-01 gives "Vendor-FWA-20261201-IOLFW1.0.xml".
        String xml = entry(packagePath(), "Vendor-FWA-20261201-IOLFW1.0.xml");
        for (String attribute : List.of("version=\"V1.0\"", "releaseDate=\"2026-12-01\"", "copyright=\"© Vendor\"",
                "vendorId=\"310\"", "vendorName=\"Vendor\"", "fwRevision=\"V2.1\"")) {
            assertTrue(xml.contains(attribute), attribute);
        }
    }

    @Test
    void retryCountAndPasswordFlagLandInMetaInfo() throws IOException {
        Spinner<Integer> spinner = node("metaFwRetryCountSpinner");
        // The spinner starts at 3, and incrementing it by 4 gives the retry count of 7 that is
        // checked in the XML.
        assertEquals(3, fx(spinner::getValue));
        fillForm();
        fxRun(() -> {
            spinner.increment(4);
            ((CheckBox) node("fwPasswordFlagCheckBox")).fire();
        });
        assertAlerts(run(), "Package created.");
        String xml = packedXml();
        assertTrue(xml.contains("fwPasswordRequired=\"true\""), xml);
        assertTrue(xml.contains("fwActivationRetryCount=\"7\""), xml);
    }

    @Test
    void firmwareFileFillsItsFieldsAndIsPackedUnderItsBlobName() throws IOException {
        assertAlerts(enter("blobFilenameTextField_MT", "typed.bin"));
        fillForm();
        File blob = file("other.bin", "other firmware");
        Node pane = node("firmwareTitledPane");
        // The pane is marked with pane-error first, so the test can see that adding a firmware
        // file removes the mark.
        fxRun(() -> pane.pseudoClassStateChanged(PseudoClass.getPseudoClass("pane-error"), true));
        fxRun(() -> ctrl.addBlobFile(blob));
        // Adding the file sets the blob name to the file's own name, replacing the "typed.bin"
        // entered before.
        assertEquals("other.bin", text("blobFilenameTextField_MT"));
        assertEquals(blob.getPath(), text("blobPathTextField"));
        assertFalse(marked(pane, "pane-error"));

        // The blob name is changed after the file was added, so the zip entry is named "fw.bin"
        // while its content still comes from other.bin.
        enter("blobFilenameTextField_MT", "fw.bin");
        assertAlerts(run(), "Package created.");
        assertEquals("other firmware", entry(packagePath(), "fw.bin"));
        assertTrue(packedXml()
                .contains("Blob iolfw:fileName=\"fw.bin\""));
    }

    @Test
    void resourcesGetIdsAndRefuseDuplicateIdsAndBadNames() throws IOException {
        File first = file("a.txt", "first");
        File second = file("b.txt", "second");
        File third = file("c.txt", "third");
        fxRun(() -> ctrl.addResourceFiles(List.of(first, second, third)));
        // Resources get the ids id0, id1 and id2 in the order they were added.
        assertEquals(List.of("id0|a.txt|" + first.getPath(), "id1|b.txt|" + second.getPath(),
                "id2|c.txt|" + third.getPath()), rows("additionalResourcesTableView"));

        // The id id0 is already held by row 0 and is refused, while "extra" is accepted without an
        // alert.
        assertAlerts(editResource(1, "idColumn", "id0"), "Resource id must be unique!");
        assertAlerts(editResource(1, "idColumn", "extra"));
        // Both the empty name and one containing a space and '!' fail the file name pattern.
        assertAlerts(editResource(2, "fileNameColumn", ""), "Empty or invalid file name! Required pattern “([a-zA-Z\\d_\\.-]+)”");
        assertAlerts(editResource(2, "fileNameColumn", "my file!"), "Empty or invalid file name! Required pattern “([a-zA-Z\\d_\\.-]+)”");
        select("additionalResourcesTableView", 0);
        // Deleting row 0 shifts b.txt to row 0 and c.txt to row 1, so the next edit gives c.txt
        // the id id3.
        assertAlerts(click("additionalResourcesTableView", "Delete"));
        assertAlerts(editResource(1, "idColumn", "id3"));
        File fourth = file("d.txt", "fourth");
        // The new file gets id4 rather than id3, which c.txt now holds.
        fxRun(() -> ctrl.addResourceFiles(List.of(fourth)));
        assertEquals(List.of("extra|b.txt|" + second.getPath(), "id3|c.txt|" + third.getPath(),
                "id4|d.txt|" + fourth.getPath()), rows("additionalResourcesTableView"));

        fillForm();
        assertAlerts(run(), "Package created.");
        assertEquals("second", entry(packagePath(), "b.txt"));
        String xml = packedXml();
        assertTrue(xml.contains("iolfw:id=\"extra\" iolfw:fileName=\"b.txt\""), xml);
        // The deleted a.txt leaves no trace in the packed XML.
        assertFalse(xml.contains("a.txt"), xml);
    }
}
