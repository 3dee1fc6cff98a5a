/*
 * Imports an .iolfw firmware package. It checks the package checksum through IolfwChecker and
 * every zip entry's CRC, then opens the listed entries as streams and passes the descriptor XML to
 * FirmwareData. load leaves the package renamed and its ZipFile open in these fields, and clean
 * later closes it and restores the name. Streams returned by load come from that ZipFile, so they
 * must be read before clean runs.
 */
package de.dordarix.iolfw;

import com.zallafen.iolfw.IOLinkFWData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.util.Pair;

import javax.xml.bind.JAXBException;

public class ImportController {

    /**
     * Group 1 captures the hyphen-free segment just before the eight-digit block, e.g.
     * "x-12345678-IOLFW1.1.iolfw" gives "x".
     */
    private Pattern FW_DESCRIPTOR_PATTERN = Pattern.compile("([^-]*?)-\\d{8}-IOLFW(?:[0-9].[0-9]).iolfw$");

    private File importedFile;
    private Controller mainCtrl;
    private FirmwareData fwData;

    private InputStream xmlStream;
    private ZipFile firmwareZip;
    private String importedPackName;


    ImportController(Controller ctrl, FirmwareData fwData) {
        mainCtrl = ctrl;
        this.fwData = fwData;
    }

    Map<String, InputStream> load(File source) throws IOException {
        List<String> entries = new ArrayList<>();
        // checkCrc fills entries with the XML name, the blob name and each resource name, and its
        // result picks which of the two errors below is thrown.
        Pair<Boolean, Optional<String>> crc = IolfwChecker.checkCrc(source.toPath(), entries);

        if (!crc.getKey() && !crc.getValue().isPresent()) {
            throw new IOException("Corrupted package!\n Impossible to calculate crc!");
        }

        if (!crc.getKey() && crc.getValue().isPresent()) {
            throw new IOException("Corrupted package!\n Invalid crc, should be - " + crc.getValue().orElse("-"));
        }

        // the package is renamed while in use; clean() restores the original name
        importedPackName = source.getPath().concat("__");
        importedFile = new File(importedPackName);
        source.renameTo(importedFile);

        firmwareZip = new ZipFile(importedFile);
        Map<String, InputStream> items = new LinkedHashMap<>();
        try {
            checkZip(firmwareZip);
        } catch (Exception ex) {
            throw new IOException("Corrupted package!\n Invalid crc for zip entry: " + ex.getMessage());
        }

        // Names come from checkCrc's list, not from the zip directory, so only files the XML
        // refers to are returned, and a referenced but absent entry aborts the import.
        for (String name : entries) {
            ZipEntry item = firmwareZip.getEntry(name);
            if (Objects.isNull(item)) throw new IOException(String.format("Specified file is missing - %s", name));

            if (item.getName().contains(".xml") && item.getName().contains("IOLFW")) {
                xmlStream = firmwareZip.getInputStream(item);
            } else {
                // The key drops everything up to the first '/', e.g. "fw/blob.bin" becomes
                // "blob.bin", and a name without '/' stays whole since indexOf gives -1.
                items.put(name.substring(name.indexOf('/') + 1), new BufferedInputStream(firmwareZip.getInputStream(item)));
            }
        }

        // source still holds the original name after renameTo, so the pattern sees it without the
        // "__" suffix.
        Matcher m = FW_DESCRIPTOR_PATTERN.matcher(source.getName());
        if (!m.find()) {
            throw new IOException("Corrupted package!\n Firmware descriptor is absent in filename");
        }
        try {
            fwData.update(m.group(1), (IOLinkFWData) fwData.unmarshal(xmlStream));
        } catch (JAXBException | IllegalArgumentException e) {
            mainCtrl.onError("Invalid package: corrupted xml-file!\n Try again.");
            return null;
        } finally {
            if (Objects.nonNull(xmlStream)) {
                xmlStream.close();
            }
        }

        return items;
    }

    /**
     * Reads every entry in full and compares its recorded CRC with Utils.crc of the data; a
     * mismatch throws a RuntimeException named after the entry, which load rewraps as IOException.
     */
    private void checkZip(ZipFile zip) throws IOException {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        InputStream inStream = null;

        try {
            while (entries.hasMoreElements()) {
                ZipEntry item = entries.nextElement();
                inStream = zip.getInputStream(item);

                if (item.getCrc() != Utils.crc(inStream)) {
                    throw new RuntimeException(item.getName());
                }
                inStream.close();

            }
        } finally {
            if (Objects.nonNull(inStream)) {
                try {
                    inStream.close();
                } catch (IOException ex) { }
            }
        }
    }

    /**
     * Returns at once if load never reached the rename; closing firmwareZip also closes every
     * stream load handed out.
     */
    void clean() {
        if (Objects.isNull(importedPackName)) {
            return;
        }

        try {
            firmwareZip.close();
            // Cutting the two-character "__" suffix recovers the original path; if a file already
            // exists there, the renamed copy is deleted instead.
            File file = new File(importedPackName.substring(0, importedPackName.length() - 2));
            if (!file.exists()) {
                importedFile.renameTo(file);
            } else {
                importedFile.delete();
            }
        } catch (IOException ex) {
        }
    }

    private void extractZip(Path path) throws IOException {
        try(final FileInputStream fis = new FileInputStream(path.toFile());
            final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis), StandardCharsets.UTF_8)){
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                try (final FileOutputStream out = new FileOutputStream(path.getParent().resolve(entry.getName()).toFile())) {
                    out.getChannel().transferFrom(Channels.newChannel(zis), 0, Long.MAX_VALUE);
                }
            }
        }
    }

}
