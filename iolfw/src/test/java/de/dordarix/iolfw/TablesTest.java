/*
 * Tests for the three table editors: firmware descriptions and info messages through describe(),
 * which runs the same script on either table, and hardware id keys. Each test opens the Add or
 * Edit dialog through base-class helpers, asserts the alert for each invalid entry, closes the
 * dialog left open after a refusal with Cancel, and compares table rows as pipe-joined strings.
 * Each finishes by packing the form and checking that the XML holds exactly the surviving rows.
 */
package de.dordarix.iolfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The firmware descriptions, info messages and hardware id keys, each through its dialog and
 * table into the package.
 */
class TablesTest extends FxTestBase {

    /**
     * Fills the rest of the form, creates the package and returns the XML it packed.
     */
    String createAndReadXml() throws IOException {
        fillForm();
        assertAlerts(run(), "Package created.");
        return packedXml();
    }

    /** Adds, refuses, edits and deletes descriptions of one table; returns the packed XML. */
    @SuppressWarnings("unchecked")
    String describe(String tableId, String title) throws IOException {
        // A null language leaves the language empty, which counts as a bad format; the refused
        // dialog stays open and is found again by its title.
        assertAlerts(description(tableId, "Add", title, null, "Hallo"), "Invalid language format! Required 2 letters.");
        Stage dialog = window(title);
        ComboBox<String> languages = fx(() -> (ComboBox<String>) dialog.getScene().lookup("#languageComboBox"));
        // Typing "d" into the editor narrows the suggestions to codes starting with "d", "de"
        // among them.
        fxRun(() -> languages.getEditor().setText("d"));
        List<String> shown = fx(() -> List.copyOf(languages.getItems()));
        assertTrue(shown.contains("de"), shown.toString());
        assertTrue(shown.stream().allMatch(code -> code.startsWith("d")), shown.toString());
        assertAlerts(press(dialog, "Cancel"));

        // After each refusal the dialog stays open, so it is cancelled before the next Add.
        assertAlerts(description(tableId, "Add", title, "de", ""), "Empty Description text!");
        assertAlerts(press(window(title), "Cancel"));
        assertAlerts(description(tableId, "Add", title, "deu", "Hallo"), "Invalid language format! Required 2 letters.");
        assertAlerts(press(window(title), "Cancel"));
        assertAlerts(description(tableId, "Add", title, "qq", "Hallo"), "Unknown language!");
        assertAlerts(press(window(title), "Cancel"));
        // Upper-case "DE" is accepted and stored as "de", as the rows below show.
        assertAlerts(description(tableId, "Add", title, "DE", "Hallo"));
        assertAlerts(description(tableId, "Add", title, "en", "Hello"));
        // A second "de" is refused and the table keeps just the two earlier rows.
        assertAlerts(description(tableId, "Add", title, "de", "Again"), "Unique language duplication!");
        assertEquals(List.of("de|Hallo", "en|Hello"), rows(tableId));

        select(tableId, 0);
        // The Edit dialog opens pre-filled from the selected row; only the text is changed, so the
        // row keeps its language.
        assertAlerts(dialog(tableId, "Edit", title, scene -> {
            assertEquals("de", ((ComboBox<String>) scene.lookup("#languageComboBox")).getValue());
            assertEquals("Hallo", ((TextArea) scene.lookup("#descriptionTextArea")).getText());
            ((TextArea) scene.lookup("#descriptionTextArea")).setText("Guten Tag");
        }));
        // Deleting row 1 removes "en|Hello", so "Hello" must be absent from the packed XML.
        select(tableId, 1);
        assertAlerts(click(tableId, "Delete"));
        assertEquals(List.of("de|Guten Tag"), rows(tableId));
        return createAndReadXml();
    }

    @Test
    void firmwareDescriptionsFollowTheDialog() throws IOException {
        String xml = describe("fwDescriptionCollectionTableView", "Firmware Description");
        assertTrue(xml.contains("<iolfw:FWDescription iolfw:lang=\"de\" iolfw:description=\"Guten Tag\"/>"), xml);
        assertFalse(xml.contains("Hello"), xml);
    }

    @Test
    void infoMessagesFollowTheDialog() throws IOException {
        String xml = describe("infoMessageCollectionTableView", "Information Message");
        assertTrue(xml.contains("<iolfw:InfoMessage iolfw:lang=\"de\" iolfw:description=\"Guten Tag\"/>"), xml);
        assertFalse(xml.contains("Hello"), xml);
    }

    @Test
    void hardwareIdKeysFollowTheDialog() throws IOException {
        // An empty id pattern is refused before the pattern's characters are checked.
        assertAlerts(hardwareKey("Add", "", "1", "A"), "Id pattern is mandatory!");
        assertAlerts(press(window("Hardware Id"), "Cancel"));
        // "1bad" starts with a digit, which the pattern's first character class forbids.
        assertAlerts(hardwareKey("Add", "1bad", "1", "A"),
                "Invalid symbols in Id pattern!\n Expected pattern: [A-Za-z][A-Za-z0-9 _-]*[A-Za-z0-9*]");
        assertAlerts(press(window("Hardware Id"), "Cancel"));
        assertAlerts(hardwareKey("Add", "Key B*", "2", "Device B"));
        assertAlerts(hardwareKey("Add", "Key B*", "3", "Device C"), "Unique hardware ID pattern duplication!");
        // Reusing an existing pattern as a product id raises no alert; only a duplicate pattern is
        // refused.
        assertAlerts(hardwareKey("Add", "Key C", "Key B*", "Device C"));
        select("hardwareIdTableView", 1);
        assertAlerts(click("hardwareIdTableView", "Delete"));
        assertEquals(List.of("Key B*|2|Device B"), rows("hardwareIdTableView"));

        select("hardwareIdTableView", 0);
        assertAlerts(dialog("hardwareIdTableView", "Edit", "Hardware Id", scene -> {
            TextField pattern = (TextField) scene.lookup("#idPatternTextField");
            assertEquals("Key B*", pattern.getText());
            // The pattern field is disabled in Edit, so a key keeps its pattern and only its other
            // fields change.
            assertTrue(pattern.isDisabled());
            ((TextField) scene.lookup("#productNameTextField")).setText("Device B2");
        }));
        assertEquals(List.of("Key B*|2|Device B2"), rows("hardwareIdTableView"));

        String xml = createAndReadXml();
        // Packing fills the form again, which appends the key "Dev A" after the edited key.
        assertEquals(List.of("Key B*|2|Device B2", "Dev A|1|Device A"), rows("hardwareIdTableView"));
        // The XML writes the id pattern, then the product name, then the product id.
        assertTrue(xml.contains("iolfw:idPattern=\"Key B*\" iolfw:productName=\"Device B2\" iolfw:productId=\"2\""), xml);
        select("hardwareIdTableView", 0);
        assertAlerts(click("hardwareIdTableView", "Delete"));
        assertEquals(List.of("Dev A|1|Device A"), rows("hardwareIdTableView"));
        // After the edited key is deleted, packing again must drop it from the XML.
        assertAlerts(run(), "Package created.");
        assertFalse(packedXml().contains("Key B*"));
    }
}
