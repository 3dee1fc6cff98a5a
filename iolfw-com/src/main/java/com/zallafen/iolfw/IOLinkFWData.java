/*
 * Root element of the document: JAXB reads and writes an IOLinkFWData element with DocumentInfo,
 * MetaInfo and Blob children, in that propOrder sequence, plus a crc attribute. The empty type
 * name makes the type anonymous in the generated schema, so it appears only as this root element.
 * Children are plain references moved through getters and setters, and nothing here computes or
 * checks the crc.
 */
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "documentInfo", "metaInfo", "blob" })
@XmlRootElement(name = "IOLinkFWData")
public class IOLinkFWData {

    @XmlElement(name = "DocumentInfo", required = true)
    protected DocumentInfoT documentInfo;
    @XmlElement(name = "MetaInfo", required = true)
    protected MetaInfoT metaInfo;
    @XmlElement(name = "Blob", required = true)
    protected BlobT blob;
    // unsignedInt reaches 4294967295, beyond int range, hence the long field. Being primitive, it
    // reads 0 when the attribute is missing.
    @XmlAttribute(name = "crc", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long crc;

    public DocumentInfoT getDocumentInfo() {
        return documentInfo;
    }

    public void setDocumentInfo(DocumentInfoT value) {
        this.documentInfo = value;
    }

    public MetaInfoT getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(MetaInfoT value) {
        this.metaInfo = value;
    }

    public BlobT getBlob() {
        return blob;
    }

    public void setBlob(BlobT value) {
        this.blob = value;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long value) {
        this.crc = value;
    }
}
