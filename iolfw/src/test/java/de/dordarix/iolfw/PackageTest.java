/*
 * Round-trip tests that create packages and import them, inspecting the zip directly. entries()
 * reads a package into an insertion-ordered map and crc() recomputes the checksum the tool must
 * write: the XML with its crc attribute blanked, followed by every non-XML entry in zip order.
 * rezip() builds damaged copies of a good package for the import refusals. createFullPackage()
 * fills every part of the form and form() snapshots it as text, so an imported package can be
 * compared field by field with what was packed, and a repack compared entry by entry with the
 * first package.
 */
package de.dordarix.iolfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;

/**
 * Creating a package and importing it back.
 */
class PackageTest extends FxTestBase {

    /** @return the package's entries by name, in zip order. */
    static Map<String, byte[]> entries(Path zip) throws IOException {
        // A LinkedHashMap keeps the zip's entry order, which both crc() and the order assertion on
        // the entry names depend on.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                // Each entry is read whole; its stream ends with the ZipFile closed by the try
                // block.
                entries.put(entry.getName(), file.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    /** @return the crc over the XML with an empty crc, then the other entries in zip order. */
    static long crc(Map<String, byte[]> entries, String xml) {
        CRC32 crc = new CRC32();
        // Only the first attribute of the form crc="digits" is blanked, also when prefixed as
        // iolfw:crc; for example iolfw:crc="12345" is hashed as iolfw:crc="". Without such an
        // attribute the XML is hashed unchanged.
        crc.update(xml.replaceFirst("crc=\"\\d+\"", "crc=\"\"").getBytes(StandardCharsets.UTF_8));
        entries.forEach((name, data) -> {
            // XML entries are skipped because the XML was already hashed first from the argument,
            // so it counts once and at the front whatever its place in the zip.
            if (!name.endsWith(".xml")) {
                crc.update(data);
            }
        });
        return crc.getValue();
    }

    /** Writes the source's entries to the target, the XML edited and, if asked, stamped with its new crc. */
    static void rezip(Path source, Path target, UnaryOperator<String> edit, boolean stamp) throws IOException {
        Map<String, byte[]> entries = entries(source);
        // Takes the first entry ending in .xml; get() throws if the package has none.
        String name = entries.keySet().stream().filter(n -> n.endsWith(".xml")).findFirst().get();
        String xml = edit.apply(new String(entries.get(name), StandardCharsets.UTF_8));
        // Putting under an existing key keeps the XML at its old place in the map, so the
        // rewritten zip has the same order the stamp was computed over. Without stamping, an edit
        // that touches the crc leaves a mismatch on purpose.
        entries.put(name, (stamp ? xml.replaceFirst("crc=\"\\d+\"", "crc=\"" + crc(entries, xml) + "\"") : xml)
                .getBytes(StandardCharsets.UTF_8));
        // Both streams close in reverse order, so the zip's central directory is written before
        // the file closes.
        try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
    }

    /** Fills every part of the form, two resources among them, the first renamed, and creates the package. */
    void createFullPackage() throws IOException {
        File first = file("a.txt", "first");
        File second = file("b.txt", "second");
        fxRun(() -> ctrl.addResourceFiles(List.of(first, second)));
        // The first resource is renamed before packing, so the package must hold its content under
        // the new name.
        assertAlerts(editResource(0, "fileNameColumn", "renamed.txt"));
        fillForm();
        description("fwDescriptionCollectionTableView", "Add", "Firmware Description", "en", "Update");
        description("infoMessageCollectionTableView", "Add", "Information Message", "de", "Neu");
        // Raising the retry count by two steps and toggling the password flag moves both off their
        // defaults, so a round trip shows whether they are carried.
        fxRun(() -> {
            ((Spinner<Integer>) node("metaFwRetryCountSpinner")).increment(2);
            ((CheckBox) node("fwPasswordFlagCheckBox")).fire();
        });
        assertAlerts(run(), "Package created.");
    }

    /** @return every field, the flag, the retry count and all four tables as the form shows them. */
    String form() {
        // All fields and tables are read in one call on the FX thread, giving one line per field,
        // then the flag, the retry count and one line per table.
        return fx(() -> {
            StringBuilder form = new StringBuilder();
            for (String id : List.of("versionIdTextField_MT", "releaseDateTexField_MT", "copyrightTextField_MT",
                    "metaVendorIdTextFiled_MT", "metaVendorNameTextField_MT", "metaFwDescriptorTextField_MT",
                    "metaFwRevisionTextField_MT", "blobFilenameTextField_MT")) {
                form.append(text(id)).append('\n');
            }
            form.append(((CheckBox) node("fwPasswordFlagCheckBox")).isSelected()).append('\n');
            form.append(((Spinner<?>) node("metaFwRetryCountSpinner")).getValue()).append('\n');
            for (String id : List.of("fwDescriptionCollectionTableView", "infoMessageCollectionTableView",
                    "hardwareIdTableView", "additionalResourcesTableView")) {
                form.append(rows(id)).append('\n');
            }
            return form.toString();
        });
    }

    @Test
    void createPackageWritesFilesXmlAndCrc() throws IOException {
        createFullPackage();
        Path pack = packagePath();
        Map<String, byte[]> entries = entries(pack);
        // Expected order: the firmware file, the resources in table order with the rename applied,
        // and the XML last.
        assertEquals(List.of("app.bin", "renamed.txt", "b.txt", xmlName()), List.copyOf(entries.keySet()));
        assertEquals("first", new String(entries.get("renamed.txt"), StandardCharsets.UTF_8));
        assertEquals("second", new String(entries.get("b.txt"), StandardCharsets.UTF_8));
        String xml = new String(entries.get(xmlName()), StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iolfw:IOLinkFWData "), xml);
        assertTrue(xml.contains(" xmlns:iolfw=\"http://www.io-link.com/iolfw/2016\">"), xml);
        // The crc the tool stamped must equal the one recomputed here from the entries as packed.
        assertTrue(xml.contains("iolfw:crc=\"" + crc(entries, xml) + "\""), xml);

        // Creating again over the existing package must leave it as the only file in its
        // directory.
        assertAlerts(run(), "Package created.");
        assertEquals(List.of(pack), Files.list(pack.getParent()).collect(Collectors.toList()));
    }

    @Test
    void createPackageRefusesMissingParts() throws IOException {
        Path out = dir.resolve("out");
        // With nothing entered, the missing firmware is reported first and its pane is flagged.
        assertAlerts(run(), "No firmware file selected!");
        assertTrue(marked(node("firmwareTitledPane"), "pane-error"));

        // The fields are filled but no hardware id key exists, so only the hardware pane stays
        // flagged and the vendor name is not.
        fillFields();
        assertAlerts(run(), "Highlighted fields must be filled!");
        assertTrue(marked(node("hardwareIdTitledPane"), "pane-error"));
        assertFalse(marked(node("metaVendorNameTextField_MT"), "error"));

        // Adding one key clears the pane flag; blanking the vendor name then flags that field
        // alone.
        hardwareKey("Add", "Dev A", "1", "Device A");
        assertFalse(marked(node("hardwareIdTitledPane"), "pane-error"));
        enter("metaVendorNameTextField_MT", "");
        assertAlerts(run(), "Highlighted fields must be filled!");
        assertTrue(marked(node("metaVendorNameTextField_MT"), "error"));
        // None of the refused runs may create the output directory.
        assertFalse(Files.exists(out));
    }

    @Test
    void importFillsTheFormAndPacksAgainUnchanged() throws IOException {
        createFullPackage();
        Path pack = packagePath();
        Map<String, byte[]> created = entries(pack);
        // The descriptor comes back without its '-', and imported resources have no source path.
        String form = form().replace("FW-A", "FWA").replace(dir + "/a.txt", "").replace(dir + "/b.txt", "");

        // New clears the form first, so every matching value after the import must come from the
        // package.
        fxRun(ctrl::onMenuNew);
        assertAlerts(alerts(() -> ctrl.importPackage(pack.toFile())));
        assertFalse(Files.exists(pack));
        // After the import the package is gone from its path and held under the path plus "__".
        assertTrue(Files.exists(Path.of(pack + "__")));
        assertEquals(form, form());

        // Repacking writes to the same path; every entry, the XML and its crc included, must match
        // the first package as text.
        assertAlerts(run(), "Package created.");
        Map<String, byte[]> again = entries(pack);
        assertEquals(created.keySet(), again.keySet());
        created.forEach((name, data) -> assertEquals(new String(data, StandardCharsets.UTF_8),
                new String(again.get(name), StandardCharsets.UTF_8)));

        // The imported ids id0 and id1 are in use, so a new resource gets id2 and cannot take id1.
        File extra = file("extra.txt", "extra");
        fxRun(() -> ctrl.addResourceFiles(List.of(extra)));
        // A resources row reads id|file name|source path.
        assertEquals("id2|extra.txt|" + extra.getPath(), rows("additionalResourcesTableView").get(2));
        assertAlerts(editResource(2, "idColumn", "id1"), "Resource id must be unique!");
    }

    @Test
    void importRefusesBrokenPackages() throws IOException {
        fillForm();
        run();
        Path pack = packagePath();
        // Same file name in another directory, so only the content differs from the good package.
        Path wrongCrc = dir.resolve(pack.getFileName());
        // The crc is replaced by 1 without restamping, so the check must fail and the alert starts
        // with the expected crc.
        rezip(pack, wrongCrc, xml -> xml.replaceFirst("crc=\"\\d+\"", "crc=\"1\""), false);
        List<String> texts = alerts(() -> ctrl.importPackage(wrongCrc.toFile()));
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).startsWith("Import error!Corrupted package!\n Invalid crc, should be - "), texts.get(0));

        // Unchanged content under a name with no version part; the import cannot compute the crc.
        Path noVersion = Files.copy(pack, dir.resolve("Vendor-FWA-20261201.iolfw"));
        assertAlerts(alerts(() -> ctrl.importPackage(noVersion.toFile())),
                "Import error!Corrupted package!\n Impossible to calculate crc!");
        // A name without a descriptor is refused before the package is moved, so it stays in place
        // and no "__" copy appears.
        Path noDescriptor = Files.copy(pack, dir.resolve("Vendor-IOLFW1.0.iolfw"));
        assertAlerts(alerts(() -> ctrl.importPackage(noDescriptor.toFile())),
                "Import error!Corrupted package!\n Firmware descriptor is absent in filename");
        assertTrue(Files.exists(noDescriptor));
        assertFalse(Files.exists(Path.of(noDescriptor + "__")));
        Path brokenXml = dir.resolve("Other-FWB-20261201-IOLFW1.0.iolfw");
        // Dropping the closing root tag but restamping the crc lets the crc check pass, so the
        // failure comes from reading the XML.
        rezip(pack, brokenXml, xml -> xml.replace("</iolfw:IOLinkFWData>", ""), true);
        assertAlerts(alerts(() -> ctrl.importPackage(brokenXml.toFile())),
                "Invalid package: corrupted xml-file!\n Try again.");
    }
}
