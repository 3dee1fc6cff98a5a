/*
 * JAXB mapping of the MetaInfo block: four child collections written in propOrder sequence, plus
 * vendor and revision attributes. Among the children, only HardwareIdKeyCollection is required.
 * Two optional attributes are held as nullable wrappers so an absent value can be told from a set
 * one. Their getters substitute defaults: false for fwPasswordRequired and 3 for
 * fwActivationRetryCount.
 */
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetaInfoT", propOrder = { "fwDescriptionCollection", "hardwareIdKeyCollection", "additionalResourceCollection", "infoMessageCollection" })
public class MetaInfoT {

    // Optional child collections stay null when absent in the XML; unlike the lists inside them,
    // their getters do not create them on demand.
    @XmlElement(name = "FWDescriptionCollection")
    protected FWDescriptionCollectionT fwDescriptionCollection;
    @XmlElement(name = "HardwareIdKeyCollection", required = true)
    protected HardwareIdKeyCollectionT hardwareIdKeyCollection;
    @XmlElement(name = "AdditionalResourceCollection")
    protected AdditionalResourceCollectionT additionalResourceCollection;
    @XmlElement(name = "InfoMessageCollection")
    protected InfoMessageCollectionT infoMessageCollection;
    // unsignedShort spans 0 to 65535, which fits an int; as a primitive it reads 0 when the
    // attribute is missing.
    @XmlAttribute(name = "vendorId", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    @XmlSchemaType(name = "unsignedShort")
    protected int vendorId;
    @XmlAttribute(name = "vendorName", namespace = "http://www.io-link.com/iolfw/2016")
    protected String vendorName;
    @XmlAttribute(name = "fwRevision", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected String fwRevision;
    // The Boolean wrapper keeps null for an absent attribute, so marshalling omits it instead of
    // writing false.
    @XmlAttribute(name = "fwPasswordRequired", namespace = "http://www.io-link.com/iolfw/2016")
    protected Boolean fwPasswordRequired;
    // The Integer wrapper keeps null for an absent attribute so the getter can apply its default;
    // unsignedShort limits the range to 0 to 65535.
    @XmlAttribute(name = "fwActivationRetryCount", namespace = "http://www.io-link.com/iolfw/2016")
    @XmlSchemaType(name = "unsignedShort")
    protected Integer fwActivationRetryCount;

    public FWDescriptionCollectionT getFWDescriptionCollection() {
        return fwDescriptionCollection;
    }

    public void setFWDescriptionCollection(FWDescriptionCollectionT value) {
        this.fwDescriptionCollection = value;
    }

    public HardwareIdKeyCollectionT getHardwareIdKeyCollection() {
        return hardwareIdKeyCollection;
    }

    public void setHardwareIdKeyCollection(HardwareIdKeyCollectionT value) {
        this.hardwareIdKeyCollection = value;
    }

    public AdditionalResourceCollectionT getAdditionalResourceCollection() {
        return additionalResourceCollection;
    }

    public void setAdditionalResourceCollection(AdditionalResourceCollectionT value) {
        this.additionalResourceCollection = value;
    }

    public InfoMessageCollectionT getInfoMessageCollection() {
        return infoMessageCollection;
    }

    public void setInfoMessageCollection(InfoMessageCollectionT value) {
        this.infoMessageCollection = value;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int value) {
        this.vendorId = value;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String value) {
        this.vendorName = value;
    }

    public String getFwRevision() {
        return fwRevision;
    }

    public void setFwRevision(String value) {
        this.fwRevision = value;
    }

    // Reports false both when the attribute is absent and when it was set to null, so this getter
    // cannot tell those cases from an explicit false.
    public boolean isFwPasswordRequired() {
        if (fwPasswordRequired == null) {
            return false;
        } else {
            return fwPasswordRequired;
        }
    }

    public void setFwPasswordRequired(Boolean value) {
        this.fwPasswordRequired = value;
    }

    // Returns 3 when unset: after setFwActivationRetryCount(null) this yields 3, while after
    // setFwActivationRetryCount(0) it yields 0. Unboxing happens only on the non-null branch.
    public int getFwActivationRetryCount() {
        if (fwActivationRetryCount == null) {
            return 3;
        } else {
            return fwActivationRetryCount;
        }
    }

    // Passing null clears the value, so the attribute is dropped on marshal and the getter falls
    // back to 3.
    public void setFwActivationRetryCount(Integer value) {
        this.fwActivationRetryCount = value;
    }
}
