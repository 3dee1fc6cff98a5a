/*
 * JAXB mapping of one HardwareIdKey entry. It holds a required idPattern attribute plus optional
 * productName and productId, all namespace-qualified strings kept without parsing or validation.
 */
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HardwareIdKeyT")
public class HardwareIdKeyT {

    /**
     * Kept as raw text; this class does no matching against the pattern.
     */
    @XmlAttribute(name = "idPattern", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected String idPattern;
    /**
     * Optional attributes stay null when absent, and a null value is left out when marshalling.
     */
    @XmlAttribute(name = "productName", namespace = "http://www.io-link.com/iolfw/2016")
    protected String productName;
    @XmlAttribute(name = "productId", namespace = "http://www.io-link.com/iolfw/2016")
    protected String productId;

    public String getIdPattern() {
        return idPattern;
    }

    public void setIdPattern(String value) {
        this.idPattern = value;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String value) {
        this.productName = value;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String value) {
        this.productId = value;
    }
}
