/*
 * JAXB-bound holder for a list of ResourceT entries, each written as a repeated Resource child
 * element.
 */
package com.zallafen.iolfw;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="AdditionalResourceCollectionT", propOrder = {"resource"})
public class AdditionalResourceCollectionT{

    @XmlElement(name = "Resource", required = true)
    protected List<ResourceT> resource;

    // Creates the list on first call so the result is never null; with no setter, callers add
    // entries by changing the returned live list.
    public List<ResourceT> getResource() {
        if (resource == null) {
            resource = new ArrayList<>();
        }
        return resource;
    }
}
