package kr.co.jallalor.swift.common.profile;

import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.schema.XSAny;

/**
 * @desc    : SAML AttributeQuery 생성
 */
public final class SAMLAttributeQueryManager {

    /** Name of the one Attribute the query carries; its values name the attributes asked for. */
    private static final String ATTRIBUTE_NAME = "SwiftAttributeNames";

    private static final SAMLAttributeQueryManager INSTANCE = new SAMLAttributeQueryManager();

    private SAMLAttributeQueryManager() {
    }

    public static SAMLAttributeQueryManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param nameID the user asked about (Subject NameID)
     * @param attributeValues AttributeValue elements, each naming one attribute wanted
     */
    public AttributeQuery createAttributeQuery(String issuer, String nameID, String id, String destination,
            List<XSAny> attributeValues) {

        AttributeQuery attributeQuery = SAMLMessageSupport.request(AttributeQuery.DEFAULT_ELEMENT_NAME, issuer, id,
                new DateTime());
        if (!SAMLMessageSupport.isEmpty(destination)) {
            attributeQuery.setDestination(destination);
        }

        NameID samlNameID = SAMLMessageSupport.build(NameID.DEFAULT_ELEMENT_NAME);
        samlNameID.setValue(nameID);
        Subject subject = SAMLMessageSupport.build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(samlNameID);
        attributeQuery.setSubject(subject);

        Attribute attribute = SAMLMessageSupport.build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(ATTRIBUTE_NAME);
        attribute.getAttributeValues().addAll(attributeValues);
        attributeQuery.getAttributes().add(attribute);
        return attributeQuery;
    }
}
