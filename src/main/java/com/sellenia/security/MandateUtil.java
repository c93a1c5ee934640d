/*
 * Reads a mandate from an Avalon configuration: the license-mandate child supplies a checksum
 * attribute, and each of its children adds one name/value property.
 */
package com.sellenia.security;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class MandateUtil {
    public static Mandate getMandate(Configuration configuration) throws ConfigurationException {
        Configuration mandateC = configuration.getChild("license-mandate");
        String mandateHash = mandateC.getAttribute("checksum", null);
        // A missing checksum attribute yields an empty mandate, and any child properties are then
        // not read.
        if (mandateHash == null) {
            // No mandate specified
            return new Mandate();
        }
        Configuration[] mandateProperties = mandateC.getChildren();
        Mandate mandate = new Mandate();
        mandate.setCheckSum(mandateHash);
        for (int i = 0; i < mandateProperties.length; i++) {
            // getAttribute without a default throws ConfigurationException when name or value is
            // absent, which aborts the whole read.
            String name = mandateProperties[i].getAttribute("name");
            String value = mandateProperties[i].getAttribute("value");
            mandate.setProperty(name, value);
        }
        return mandate;
    }

}
