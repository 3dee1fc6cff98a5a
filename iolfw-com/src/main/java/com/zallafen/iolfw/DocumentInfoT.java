package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentInfoT")
public class DocumentInfoT {

    /**
     * Stored as free text; nothing here parses or compares versions.
     */
    @XmlAttribute(name = "version", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected String version;
    /**
     * XMLGregorianCalendar keeps the lexical date from the XML, including any time zone, and
     * leaves fields that the text omits undefined instead of converting to a java.util date.
     */
    @XmlAttribute(name = "releaseDate", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected XMLGregorianCalendar releaseDate;
    @XmlAttribute(name = "copyright", namespace = "http://www.io-link.com/iolfw/2016", required = true)
    protected String copyright;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public XMLGregorianCalendar getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(XMLGregorianCalendar value) {
        this.releaseDate = value;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String value) {
        this.copyright = value;
    }

}
