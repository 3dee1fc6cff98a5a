/*
 * JAXB holder for InfoMessage entries, each a DescriptionT written as a repeated InfoMessage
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
@XmlType(name="InfoMessageCollectionT", propOrder = { "infoMessage" })
public class InfoMessageCollectionT {

    @XmlElement(name = "InfoMessage", required = true)
    protected List<DescriptionT> infoMessage;

    // Creates the list on first call so callers never see null and add entries through the
    // returned list.
    public List<DescriptionT> getInfoMessage() {
        if (infoMessage == null) {
            infoMessage = new ArrayList<>();
        }
        return this.infoMessage;
    }
}
