/*
 * Makes the JAXB marshaller write the firmware namespace with the prefix "iolfw" and declare it up
 * front, while any other namespace keeps the suggested prefix.
 */
package de.dordarix.iolfw;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

public class NamespaceMapper extends NamespacePrefixMapper {

    private static final String PREFIX = "iolfw";
    private static final String URI = "http://www.io-link.com/iolfw/2016";

    @Override
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
        if (URI.equals(namespaceUri)){
            return PREFIX;
        }else {
            return suggestion;
        }
    }

    @Override
    public String[] getPreDeclaredNamespaceUris() {
        return new String[] { URI };
    }
}
