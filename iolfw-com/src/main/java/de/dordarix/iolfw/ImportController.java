package de.dordarix.iolfw;

import com.zallafen.iolfw.IOLinkFWData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

/**
 * Controller to load firmware packages.
 */
public class ImportController {

    /**
     * Pattern to extract firmware descriptor.
     */
    private Pattern FW_DESCRIPTOR_PATTERN = Pattern.compile("([^-]*?)-\\d{8}-IOLFW(?:[0-9].[0-9]).iolfw$");

    private File importedFile;
    private Controller mainCtrl; //Main application controller
    private FirmwareData fwData; //Data object where all application data stored
    private InputStream xmlStream; //Input stream for .xml 'IOLFW' file
    private ZipFile firmwareZip;
    private String importedPackName;

    ImportController(Controller ctrl, FirmwareData fwData) {
        this.mainCtrl = ctrl;
        this.fwData = fwData;
    }

    /**
     * Imports chosen firmware zip package, validates and loads it in memory.
     *
     * @param source selected by user zip package.
     * @throws IOException corrupted package or unable to load zip file.
     * @return all input streams from the package or null on error(catched by internal method).
     */
    Map<String, InputStream> load(File source) throws IOException {

        // The "__" suffix is two characters long, and clean() strips exactly two characters to get
        // the original path back, so both places must change together.
        this.importedPackName = source.getPath().concat("__");
        this.importedFile = new File(this.importedPackName);
        // The package is held under the suffixed name while its zip is open; clean() later renames
        // it back or deletes it.
        source.renameTo(this.importedFile);

        this.firmwareZip = new ZipFile(this.importedFile);
        Map<String, InputStream> items = new LinkedHashMap<>();
        for(Enumeration<? extends ZipEntry> entries = this.firmwareZip.entries(); entries.hasMoreElements(); ) {
            ZipEntry item = entries.nextElement();
            String name = item.getName();

            //Validating package: check crc of all entries
            try {
                this.checkZip(this.firmwareZip);
            }
            catch(Exception ex) {
                // On a crc mismatch checkZip throws a RuntimeException carrying the entry name,
                // which becomes the message detail here.
                throw new IOException("Corrupted package!\n Invalid crc for zip entry: " + ex.getMessage());
            }

            //Separating application`s data from given package
            if(item.getName().contains(".xml") && item.getName().contains("IOLFW")) {
                //Getting input streams and extracting iolink-module descriptor
                this.xmlStream = this.firmwareZip.getInputStream(item);
            }
            else items.put(name.substring(name.indexOf('/') + 1, name.length()), new BufferedInputStream(this.firmwareZip.getInputStream(item)));
        }

        // The name must end in "-", eight digits, "-IOLFW", a digit, any character, a digit and
        // ".iolfw". For example, "Sensor-12345678-IOLFW1.1.iolfw" gives "Sensor" as group 1.
        Matcher m = this.FW_DESCRIPTOR_PATTERN.matcher(source.getName());
        if (!m.find())
            throw new IOException("Corrupted package!\n Firmware descriptor is absent in filename");
        try {
            // If several entries match the xml test, only the stream of the last one is
            // unmarshalled.
            this.fwData.update(m.group(1), (IOLinkFWData) this.fwData.unmarshal(this.xmlStream));
        }
        catch(JAXBException | IllegalArgumentException e) {
            //Path is invalid or xml is corrupted
            mainCtrl.onError("Invalid package: corrupted xml-file!\n Try again.");
            // Callers must handle null here: the error has already been reported.
            return null;
        }
        finally {
            // Only the xml stream is closed. The returned streams stay open until clean() closes
            // the zip, which also closes them, so they must be read first.
            if(this.xmlStream != null)
                this.xmlStream.close();
        }

        return items;
    }

    /**
     * Validate entries crc.
     *
     * @param zip specified opened zip file.
     * @throws IOException unable to read an entry.
     * @throws RuntimeException with invalid entry name on crc mismatch.
     */
    private void checkZip(ZipFile zip) throws IOException {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        InputStream inStream = null;
        try {
            while(entries.hasMoreElements()) {
                ZipEntry item = entries.nextElement();
                inStream = zip.getInputStream(item);
                if(item.getCrc() != Utils.crc(inStream))
                    throw new RuntimeException(item.getName());
                inStream.close();
            }
        }
        finally {
            if(Objects.nonNull(inStream))
                try {
                    inStream.close();
                } catch(IOException ignored) {
                }
        }
    }

    void clean() {

        // Nothing to undo if load() never started.
        if (Objects.isNull(this.importedPackName))
            return;

        try {
            this.firmwareZip.close();
            // Strips the "__" suffix. If a file already exists under the original name, the
            // suffixed copy is deleted instead of being renamed back.
            File file = new File(this.importedPackName.substring(0, this.importedPackName.length() - 2));
            if (!file.exists()) {
                this.importedFile.renameTo(file);
            } else {
                this.importedFile.delete();
            }
        }
        catch (IOException e) {
            return;
        }
    }

}
