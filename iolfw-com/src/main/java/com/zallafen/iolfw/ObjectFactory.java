/*
 * Registry that JAXB looks up through @XmlRegistry to create instances of the bound types while
 * unmarshalling. Each factory method returns a new object with every field unset. Code building a
 * document by hand can use the same methods.
 */
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    /**
     * The new root has null DocumentInfo, MetaInfo and Blob and a crc of 0 until they are set.
     */
    public IOLinkFWData createIOLinkFWData() {
        return new IOLinkFWData();
    }

    public DocumentInfoT createDocumentInfoT() {
        return new DocumentInfoT();
    }

    public MetaInfoT createMetaInfoT() {
        return new MetaInfoT();
    }

    public BlobT createBlobT() {
        return new BlobT();
    }

    public HardwareIdKeyT createHardwareIdKeyT() {
        return new HardwareIdKeyT();
    }

    public InfoMessageCollectionT createInfoMessageCollectionT() {
        return new InfoMessageCollectionT();
    }

    public FWDescriptionCollectionT createFWDescriptionCollectionT() {
        return new FWDescriptionCollectionT();
    }

    public ResourceT createResourceT() {
        return new ResourceT();
    }

    public AdditionalResourceCollectionT createAdditionalResourceCollectionT() {
        return new AdditionalResourceCollectionT();
    }

    public HardwareIdKeyCollectionT createHardwareIdKeyCollectionT() {
        return new HardwareIdKeyCollectionT();
    }

    public DescriptionT createDescriptionT() {
        return new DescriptionT();
    }
}
