/*
 * JAXB mapping of one Resource entry that pairs a required id with a required fileName, both
 * namespace-qualified attributes stored as plain strings.
 */
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceT")
public class ResourceT{

    /**
     * Nothing here checks that ids are unique within an AdditionalResourceCollectionT; duplicates
     * are kept as given.
     */
    @XmlAttribute(name = "id", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected String id;
    @XmlAttribute(name = "fileName", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected String fileName;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }
}
