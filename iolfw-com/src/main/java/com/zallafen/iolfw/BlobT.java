/*
 * JAXB mapping of a Blob element that carries only a required, namespace-qualified fileName
 * attribute.
 */
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BlobT")
public class BlobT {

    /**
     * The required flag only shapes the schema; JAXB itself still leaves this null if the
     * attribute is absent.
     */
    @XmlAttribute(name = "fileName", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }
}
