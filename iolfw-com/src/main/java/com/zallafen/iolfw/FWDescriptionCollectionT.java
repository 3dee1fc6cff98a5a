/*
 * JAXB holder for the FWDescription entries, each a DescriptionT written as a repeated
 * FWDescription element.
 */
package com.zallafen.iolfw;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="FWDescriptionCollectionT", propOrder = { "fwDescription" })
public class FWDescriptionCollectionT {

    @XmlElement(name = "FWDescription", required = true)
    protected List<DescriptionT> fwDescription;

    // Lazily creates the list so the result is never null; callers add to the returned list
    // directly, and JAXB fills the same field when reading.
    public List<DescriptionT> getFWDescription() {
        if (fwDescription == null) {
            fwDescription = new ArrayList<>();
        }
        return this.fwDescription;
    }
}
