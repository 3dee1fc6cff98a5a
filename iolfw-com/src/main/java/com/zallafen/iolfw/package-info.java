/**
 * Binds every type in this package to one XML namespace, and QUALIFIED makes child elements carry
 * that namespace too.
 */
@XmlSchema(namespace = "http://www.io-link.com/iolfw/2016", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zallafen.iolfw;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
