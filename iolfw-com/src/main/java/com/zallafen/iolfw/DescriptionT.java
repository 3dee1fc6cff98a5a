/*
 * JAXB mapping of a language-tagged text entry held in two namespace-qualified attributes, lang
 * and description. FWDescriptionCollectionT and InfoMessageCollectionT both keep lists of it.
 */
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescriptionT")
public class DescriptionT {

    /**
     * CollapsedStringAdapter trims both ends and folds inner whitespace runs to one space when
     * reading, so " en  US " is stored as "en US".
     */
    @XmlAttribute(name = "lang", namespace = "http://www.io-link.com/iolfw/2016")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String lang;
    /**
     * With no adapter, the description text keeps its whitespace exactly as read.
     */
    @XmlAttribute(name = "description", namespace = "http://www.io-link.com/iolfw/2016")
    protected String description;

    public String getLang() {
        return lang;
    }

    public void setLang(String value) {
        this.lang = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }
}
