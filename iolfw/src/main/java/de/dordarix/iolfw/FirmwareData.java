package de.dordarix.iolfw;

import com.zallafen.iolfw.AdditionalResourceCollectionT;
import com.zallafen.iolfw.BlobT;
import com.zallafen.iolfw.DescriptionT;
import com.zallafen.iolfw.DocumentInfoT;
import com.zallafen.iolfw.FWDescriptionCollectionT;
import com.zallafen.iolfw.HardwareIdKeyCollectionT;
import com.zallafen.iolfw.HardwareIdKeyT;
import com.zallafen.iolfw.IOLinkFWData;
import com.zallafen.iolfw.InfoMessageCollectionT;
import com.zallafen.iolfw.MetaInfoT;
import com.zallafen.iolfw.ResourceT;

import de.dordarix.iolfw.dialogs.Description;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Represents iOLFW entity. Defines all properties and methods.
 * Implements additional functionality for GUI operations.
 */
public class FirmwareData {

    /**
     * Controller.
     */
    public Controller controller;

    /**
     * Blob filename connected to the iOLFW package.
     */
    public SimpleStringProperty blobFilename;

    /**
     * The vendor Id.
     */
    public SimpleStringProperty vendorId;

    /**
     * The vendor Name.
     */
    public SimpleStringProperty vendorName;

    /**
     * The firmware description.
     */
    public SimpleStringProperty fwDescriptor;

    /**
     * The firmware revision.
     */
    public SimpleStringProperty fwRevision;

    /**
     * The firmware retry counter.
     */
    public SimpleObjectProperty<Integer> fwRetryCounter;

    /**
     * The version Id of Documentation.
     */
    public SimpleStringProperty versionId;

    /**
     * The timestamp of the creation and release of iOLFW.
     */
    public SimpleStringProperty releaseDate;

    /**
     * The copyright information of iOLFW creation and release.
     */
    public SimpleStringProperty copyright;

    /**
     * Defines the password presence.
     */
    public SimpleBooleanProperty fwPasswordFlag;

    /**
     * This is the object that gets marshalled. The public JavaFX properties are separate from it
     * and are only copied from it in update.
     */
    private IOLinkFWData fwData;

    private Set<String> resourcesIds;

    /**
     * Produces resource ids "id0", "id1", and so on, skipping ids already in resourcesIds. Only
     * init resets it, so deleting a resource never frees its number.
     */
    private int additionalResourceCounter;

    public FirmwareData(Controller ctrl) {
        controller = ctrl;
        blobFilename = new SimpleStringProperty();
        vendorId = new SimpleStringProperty();
        vendorName = new SimpleStringProperty();
        fwDescriptor = new SimpleStringProperty();
        fwRevision = new SimpleStringProperty();
        // The default retry count of 3 matches the value that reset restores.
        fwRetryCounter = new SimpleObjectProperty<>(3);
        versionId = new SimpleStringProperty();
        releaseDate = new SimpleStringProperty();
        copyright = new SimpleStringProperty();
        fwPasswordFlag = new SimpleBooleanProperty();
        // Runs last, after every property exists, so fwData and its collections are never null
        // once construction ends.
        init();
    }

    /**
     * Allocates base context objects and initializes additional resource counter.
     */
    public void init() {
        // Replaces the whole model with fresh, empty collections. Lists obtained earlier from the
        // getters no longer belong to fwData.
        fwData = new IOLinkFWData();

        additionalResourceCounter = 0;
        resourcesIds = new HashSet<>();

        fwData.setDocumentInfo(new DocumentInfoT());
        fwData.setMetaInfo(new MetaInfoT());

        fwData.getMetaInfo().setFWDescriptionCollection(new FWDescriptionCollectionT());
        fwData.getMetaInfo().setInfoMessageCollection(new InfoMessageCollectionT());
        fwData.getMetaInfo().setHardwareIdKeyCollection(new HardwareIdKeyCollectionT());
        fwData.getMetaInfo().setAdditionalResourceCollection(new AdditionalResourceCollectionT());
        fwData.setBlob(new BlobT());
    }

    /**
     * Updates Content objects.
     *
     * @param data       - iOLFW.
     * @param descriptor - fwDescriptor.
     */
    public void update(String descriptor, IOLinkFWData data) {

        // Adopts the given object itself rather than a copy, so later edits change that object.
        fwData = data;

        MetaInfoT metaInfo = data.getMetaInfo();
        DocumentInfoT docInfo = data.getDocumentInfo();

        // The package must carry a blob, meta info, document info and a release date. If any is
        // missing this throws NullPointerException, and fwData has already been replaced by then.
        this.blobFilename.set(data.getBlob().getFileName());
        this.vendorId.set(Integer.toString(metaInfo.getVendorId()));
        this.vendorName.set(metaInfo.getVendorName());
        // A null descriptor throws after some properties were already set.
        this.fwDescriptor.set(Objects.requireNonNull(descriptor));
        this.fwRevision.set(metaInfo.getFwRevision());
        this.fwRetryCounter.set(metaInfo.getFwActivationRetryCount());
        this.versionId.set(docInfo.getVersion());
        this.releaseDate.set(docInfo.getReleaseDate().toString());
        this.copyright.set(docInfo.getCopyright());

        this.fwData.getMetaInfo().setAdditionalResourceCollection(metaInfo.getAdditionalResourceCollection());
        // The ids of the imported resources count as in use.
        if (Objects.nonNull(metaInfo.getAdditionalResourceCollection())) {
            metaInfo.getAdditionalResourceCollection().getResource().forEach(it -> resourcesIds.add(it.getId()));
        }
        this.fwData.getMetaInfo().setFWDescriptionCollection(metaInfo.getFWDescriptionCollection());
        this.fwData.getMetaInfo().setInfoMessageCollection(metaInfo.getInfoMessageCollection());
        this.fwData.getMetaInfo().setHardwareIdKeyCollection(metaInfo.getHardwareIdKeyCollection());
    }

    /**
     * Resets iOLFW data and user interface.
     */
    public void reset() {
        // Runs init first so the model is empty before the UI properties are cleared; the resource
        // counter restarts at 0.
        init();

        this.blobFilename.set("");
        this.vendorId.set("");
        this.vendorName.set("");
        this.fwDescriptor.set("");
        this.fwRevision.set("");
        this.fwRetryCounter.set(3);
        this.versionId.set("");
        this.releaseDate.set("");
        this.copyright.set("");
        this.fwPasswordFlag.set(false);
    }

    /**
     * Marshalls IOLinkFWData object into a string iolfw representation.
     *
     * @return iolfw text.
     */
    public String getFwContent() throws JAXBException {
        // Fragment mode stops JAXB writing its own XML declaration. One is appended by hand below,
        // and it must match jaxb.encoding.
        Marshaller m = JAXBContext.newInstance(IOLinkFWData.class).createMarshaller();
        m.setProperty("jaxb.encoding", "UTF-8");
        m.setProperty("jaxb.fragment", true);
        m.setProperty("jaxb.formatted.output", true);
        //Sets custom namespace prefix mapper
        m.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespaceMapper());
        StringWriter writer = new StringWriter();
        writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        m.marshal(fwData, writer);
        return writer.toString();
    }

    /**
     * Marshalls IOLinkFWData into an xml file.
     *
     * @param path - destination directory.
     * @return saved xml file.
     * @throws JAXBException - if marshalling failed.
     * @throws IOException   - if writing failed.
     */
    public File marshal(String path) throws JAXBException, IOException {
        // Uses the same marshaller settings as getFwContent; keep both in step so the file and the
        // string agree.
        Marshaller m = JAXBContext.newInstance(IOLinkFWData.class).createMarshaller();
        m.setProperty("jaxb.encoding", "UTF-8");
        m.setProperty("jaxb.fragment", true);
        m.setProperty("jaxb.formatted.output", true);
        //Sets custom namespace prefix mapper
        m.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespaceMapper());
        // Written in UTF-8, as its header says, into the directory path as getFileName() plus
        // ".xml". An existing file of that name is overwritten.
        File xml = Paths.get(path, getFileName().concat(".xml")).toFile();
        // Closing flushes the writer; it is closed also when marshalling fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(xml), StandardCharsets.UTF_8)) {
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            m.marshal(fwData, writer);
        }

        return xml;
    }

    /**
     * Unmarshalls IOLinkFWData from an xml stream.
     *
     * @param xmlData  - source xml stream.
     * @return unmarshalled object.
     * @throws JAXBException - If unmarshalling failed.
     */
    public Object unmarshal(InputStream xmlData) throws JAXBException {
        Unmarshaller unmarshaller = JAXBContext.newInstance(IOLinkFWData.class).createUnmarshaller();
        // Reject DTDs and external entities in imported packages
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try {
            return unmarshaller.unmarshal(inputFactory.createXMLStreamReader(xmlData));
        } catch (XMLStreamException e) {
            // XMLStreamException is wrapped so callers only need to handle JAXBException.
            throw new JAXBException(e);
        }
    }

    /**
     * Sets CRC value for iOLFW object.
     *
     * @param crc - crc value.
     */
    public void setCRC(CRC32 crc) {
        // getValue() returns the unsigned 32-bit checksum as a long, from 0 to 4294967295.
        fwData.setCrc(crc.getValue());
    }

    /**
     * Adds a description into the according collection.
     *
     * @param description - description value.
     * @param type        - enum dialog type selecting the collection.
     */
    public void addDescription(DescriptionT description, Constants.DialogType type) {
        // Hardware keys are not handled here; they go through addHardwareIdKey.
        switch (type) {
            case FIRMWARE_DESCRIPTION:
                getFirmwareDescriptionList().add(description);
                break;
            case INFO_MESSAGE:
                getInfoMessageList().add(description);
                break;
        }
    }

    /**
     * Updates a description in the according collection.
     *
     * @param oldValue  - old value description object.
     * @param newValue  - new value description object.
     * @param type      - enum dialog type to update.
     */
    public void updateDescription(DescriptionT oldValue, DescriptionT newValue, Constants.DialogType type) {
        switch (type) {
            case FIRMWARE_DESCRIPTION:
                // An entry matches only when both its text and its language equal oldValue's.
                // Every match is rewritten, and if nothing matches nothing changes.
                getFirmwareDescriptionList().stream()
                    .filter(it -> Objects.equals(it.getDescription(), oldValue.getDescription()) && Objects.equals(it.getLang(), oldValue.getLang()))
                    .forEach(it -> {
                        it.setDescription(newValue.getDescription());
                        it.setLang(newValue.getLang());
                    });
                break;
            case INFO_MESSAGE:
                getInfoMessageList().stream()
                    .filter(it -> Objects.equals(it.getDescription(), oldValue.getDescription()) && Objects.equals(it.getLang(), oldValue.getLang()))
                    .forEach(it -> {
                        it.setDescription(newValue.getDescription());
                        it.setLang(newValue.getLang());
                    });
                break;
        }
    }

    /**
     * Removes a description from collection by description inner content value text.
     *
     * @param descText    - description content value.
     * @param type        - enum dialog type should we remove.
     */
    public void removeDescription(String descText, Constants.DialogType type) {
        switch (type) {
            case FIRMWARE_DESCRIPTION:
                // Matches by text only, whatever the language, and removes every entry with that
                // text. An entry with a null description throws.
                getFirmwareDescriptionList().removeIf(it -> it.getDescription().equals(descText));
                break;
            case INFO_MESSAGE:
                getInfoMessageList().removeIf(it -> it.getDescription().equals(descText));
                break;
        }
    }

    /**
     * Adds a new hardware Id key into the FirmwareData object.
     *
     * @param key - hardware Id key object.
     */
    public void addHardwareIdKey(HardwareIdKeyT key) {
        getHardwareIdKeyList().add(key);
    }

    /**
     * Updates a key text value.
     *
     * @param key - hardware Id key object.
     */
    public void updateHardwareIdKey(HardwareIdKeyT key) {
        // Entries are found by idPattern, which itself is never changed. Only the product id and
        // name are copied onto every match.
        getHardwareIdKeyList().stream()
            .filter(it -> it.getIdPattern().equals(key.getIdPattern()))
            .forEach(it -> {
                it.setProductId(key.getProductId());
                it.setProductName(key.getProductName());
            });
    }

    /**
     * Removes a hardware Id key from collection by {@code keyText} content.
     *
     * @param keyText - hardware Id key object inner content string value.
     */
    public void removeHardwareIdKey(String keyText) {
        // Removes every key with that pattern; a key with a null pattern throws.
        getHardwareIdKeyList().removeIf(it -> it.getIdPattern().equals(keyText));
    }

    /**
     * Creates new additional resource object.
     *
     * @param fileName - resource file name.
     * @return new additional resource object.
     */
    public ResourceT addAdditionalResource(String fileName) {
        ResourceT resource = new ResourceT();
        // Example: with a counter of 2 the id is "id2", or "id3" if "id2" is in use. The id is
        // registered in resourcesIds below.
        String id;
        do {
            id = "id".concat(Integer.toString(additionalResourceCounter++));
        } while (!isUniqueId(id));
        resource.setFileName(fileName);
        resource.setId(id);

        // File names are not checked for duplicates, so getAdditionalResource returns only the
        // first one.
        fwData.getMetaInfo().getAdditionalResourceCollection().getResource().add(resource);
        resourcesIds.add(id);
        return resource;
    }

    /**
     * Gets the additional resource object by {@code fileName}.
     *
     * @param name - the resource file name.
     * @return found resource object.
     */
    public ResourceT getAdditionalResource(String name) {
        List<ResourceT> resources = fwData.getMetaInfo().getAdditionalResourceCollection().getResource();
        for (ResourceT res : resources) {
            // Returns the first match, or null if there is none. A resource with a null file name
            // throws.
            if (res.getFileName().equals(name))
                return res;
        }
        return null;
    }

    /**
     * Deletes additional resources from collection by list of {@code files}.
     *
     * @param files - list of resource description objects.
     */
    public void deleteAdditionalResource(List<ResourceT> files) {
        // Removal uses ResourceT equality. The ids stay in resourcesIds until removeResourceId is
        // called for them.
        fwData.getMetaInfo().getAdditionalResourceCollection().getResource().removeAll(files);
    }

    /**
     * @return list of descriptions.
     */
    public List<DescriptionT> getFirmwareDescriptionList() {
        // After update the package may lack this collection, so it is created on demand. The
        // returned list belongs to fwData, so adding to it changes the model.
        if (Objects.isNull(fwData.getMetaInfo().getFWDescriptionCollection())) {
            fwData.getMetaInfo().setFWDescriptionCollection(new FWDescriptionCollectionT());
        }
        return fwData.getMetaInfo().getFWDescriptionCollection().getFWDescription();
    }

    /**
     * @return list of informationtext descriptions.
     */
    public List<DescriptionT> getInfoMessageList() {
        if (Objects.isNull(fwData.getMetaInfo().getInfoMessageCollection())) {
            fwData.getMetaInfo().setInfoMessageCollection(new InfoMessageCollectionT());
        }
        return fwData.getMetaInfo().getInfoMessageCollection().getInfoMessage();
    }

    /**
     * @return list of hardware key objects.
     */
    public List<HardwareIdKeyT> getHardwareIdKeyList() {
        if (Objects.isNull(fwData.getMetaInfo().getHardwareIdKeyCollection())) {
            fwData.getMetaInfo().setHardwareIdKeyCollection(new HardwareIdKeyCollectionT());
        }
        return fwData.getMetaInfo().getHardwareIdKeyCollection().getHardwareIdKey();
    }

    /**
     * Sets documentation version.
     */
    public void setVersion(String version) {
        fwData.getDocumentInfo().setVersion(version);
    }

    /**
     * Sets iOLFW release timestamp.
     *
     * @param releaseDate -timestamp
     */
    public void setReleaseDate(XMLGregorianCalendar releaseDate) {
        fwData.getDocumentInfo().setReleaseDate(releaseDate);
    }

    /**
     * Sets documentation copyright.
     *
     * @param copyright
     */
    public void setCopyright(String copyright) {
        fwData.getDocumentInfo().setCopyright(copyright);
    }

    /**
     * Sets vendor identifier.
     *
     * @param vendorId
     */
    public void setVendorId(Integer vendorId) {
        fwData.getMetaInfo().setVendorId(vendorId);
    }

    /**
     * Sets vendor name.
     *
     * @param name
     */
    public void setVendorName(String name) {
        fwData.getMetaInfo().setVendorName(name);
    }

    /**
     * Sets descriptor name.
     *
     * @param descriptor
     */
    public void setFwDescriptor(String descriptor) {
        // Unlike the other setters this writes the JavaFX property, not fwData. getFileName reads
        // the descriptor from here.
        fwDescriptor.set(Objects.requireNonNull(descriptor));
    }

    /**
     * Sets firmware revision Id..
     *
     * @param fwRevision
     */
    public void setFwRevision(String fwRevision) {
        fwData.getMetaInfo().setFwRevision(fwRevision);
    }

    /**
     * Sets firmware transfer retry counter.
     *
     * @param counter
     */
    public void setFwRetryCounter(int counter) {
        fwData.getMetaInfo().setFwActivationRetryCount(counter);
    }

    /**
     * @return password flag.
     */
    public boolean getFwPasswordFlag() {
        // Reads from fwData, not from the fwPasswordFlag property.
        return fwData.getMetaInfo().isFwPasswordRequired();
    }

    /**
     * Sets password presence flag.
     *
     * @param flag
     */
    public void setFwPasswordFlag(Boolean flag) {
        fwData.getMetaInfo().setFwPasswordRequired(flag);
    }

    /**
     * @return blob filename.
     */
    public String getBlobName() {
        return fwData.getBlob().getFileName();
    }

    /**
     * Sets blob filename.
     *
     * @param blobname
     */
    public void setBlobName(String blobname) {
        fwData.getBlob().setFileName(blobname);
    }

    /**
     * Contracts tokens into a file name.
     *
     * @return contructed filename.
     */
    public String getFileName() {
        // Only the digits of the release date are kept and hyphens are removed from the
        // descriptor. For example, vendor "V", descriptor "FW-2" and a date text "12:30:05" give
        // "V-FW2-123005-IOLFW1.0". A null vendor name, descriptor or release date throws.
        return fwData.getMetaInfo().getVendorName()
            .concat("-")
            .concat(fwDescriptor.get().replaceAll("-", ""))
            .concat("-")
            .concat(fwData.getDocumentInfo().getReleaseDate().toString().replaceAll("[^0-9]", ""))
            .concat("-" + "IOLFW" + "1" + "." + "0");
    }

    /**
     * Checks resource id uniqueness.
     *
     * @param id
     * @return uniquity status.
     */
    public boolean isUniqueId(String id) {
        // Ids created by the counter, ids added through addResourceId and the ids of an imported
        // package share this one set.
        return !resourcesIds.contains(id);
    }

    /**
     * Adds id into collection.
     *
     * @param id
     */
    public void addResourceId(String id) {
        resourcesIds.add(id);
    }

    /**
     * Deletes id.
     *
     * @param id
     */
    public void removeResourceId(String id) {
        resourcesIds.remove(id);
    }

    /**
     * Additional JavaFx property resource wrapper.
     * Wraps ResourceT.
     */
    public static class AdditionalResourceWrapper {

        /**
         * The setters write through to both the property and the wrapped ResourceT. The path
         * exists only in the wrapper.
         */
        private final SimpleStringProperty id;
        private final SimpleStringProperty fileName;
        private final SimpleStringProperty path;

        private ResourceT resource;

        public AdditionalResourceWrapper(ResourceT resource, String path) {
            this.id = new SimpleStringProperty(resource.getId());
            this.fileName = new SimpleStringProperty(resource.getFileName());
            this.path = new SimpleStringProperty(path);
            this.resource = resource;
        }

        public ResourceT getResource() {
            return resource;
        }

        public String getId() {
            return id.get();
        }

        /**
         * resourcesIds is not updated here, so the caller must adjust it when the id changes.
         */
        public void setId(String id) {
            this.id.set(id);
            resource.setId(id);
        }

        public String getFileName() {
            return fileName.get();
        }

        public void setFileName(String fileName) {
            this.fileName.set(fileName);
            resource.setFileName(fileName);
        }

        public String getPath() {
            return path.get();
        }

        public SimpleStringProperty pathProperty() {
            return path;
        }
    }

    /**
     * Additional JavaFx property hardwareId wrapper.
     */
    public static class HardwareIdWrapper {

        private final SimpleStringProperty idPattern;
        private final SimpleStringProperty productId;
        private final SimpleStringProperty productName;
        private HardwareIdKeyT hwKey;

        public HardwareIdWrapper(HardwareIdKeyT hwKey) {
            this.idPattern = new SimpleStringProperty(hwKey.getIdPattern());
            this.productId = new SimpleStringProperty(hwKey.getProductId());
            this.productName = new SimpleStringProperty(hwKey.getProductName());
            this.hwKey = hwKey;
        }

        public String getIdPattern() {
            return idPattern.get();
        }

        public String getProductId() {
            return productId.get();
        }

        /**
         * Changes only the displayed value; hwKey keeps its old product id.
         */
        public void setProductId(String productId) {
            this.productId.set(productId);
        }

        public String getProductName() {
            return productName.get();
        }

        public void setProductName(String productName) {
            this.productName.set(productName);
        }

        public HardwareIdKeyT getHardwareKey() {
            return hwKey;
        }

        @Override
        public final boolean equals(Object obj) {
            if (Objects.isNull(obj)) {
                return false;
            }
            if (!Objects.equals(getClass(), obj.getClass())) {
                return false;
            }
            HardwareIdWrapper other = (HardwareIdWrapper) obj;
            return Objects.equals(getIdPattern(), other.getIdPattern()) &&
                Objects.equals(getProductId(), other.getProductId()) &&
                Objects.equals(getProductName(), other.getProductName());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass(), getIdPattern(), getProductName(), getProductId());
        }
    }

    /**
     * Additional JavaFx property description wrapper.
     */
    public static class DescriptionWrapper extends Description {
        /**
         * Copies the text and language into new properties, so later edits do not reach origin.
         */
        public DescriptionWrapper(DescriptionT origin) {
            this.text = new SimpleStringProperty(origin.getDescription());
            this.language = new SimpleStringProperty(origin.getLang());
        }

        /**
         * Builds a new DescriptionT on every call. updateDescription and removeDescription
         * therefore find entries by value, not by identity.
         */
        public DescriptionT asOrigin() {
            DescriptionT descriptionT = new DescriptionT();
            descriptionT.setDescription(text.get());
            descriptionT.setLang(language.get());
            return descriptionT;
        }

        @Override
        public final boolean equals(Object obj) {
            if (Objects.isNull(obj)) {
                return false;
            }
            if (!Objects.equals(getClass(), obj.getClass())) {
                return false;
            }
            DescriptionWrapper other = (DescriptionWrapper) obj;
            // Compares the language and text values; either being null throws
            // NullPointerException.
            return language.get().equals(other.language.get()) && text.get().equals(other.text.get());
        }
    }
}
