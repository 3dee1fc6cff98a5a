/*
 * JAXB holder for HardwareIdKeyT entries, each written as a repeated HardwareIdKey element.
 */
package com.zallafen.iolfw;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="HardwareIdKeyCollectionT", propOrder = { "hardwareIdKey" })
public class HardwareIdKeyCollectionT {

    @XmlElement(name = "HardwareIdKey", required = true)
    protected List<HardwareIdKeyT> hardwareIdKey;

    // Creates the list on first call so it is never null; entries are added by changing the
    // returned list, since there is no setter.
    public List<HardwareIdKeyT> getHardwareIdKey() {
        if (hardwareIdKey == null) {
            hardwareIdKey = new ArrayList<>();
        }
        return this.hardwareIdKey;
    }
}
