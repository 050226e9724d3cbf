package kr.co.jallalor.swift.common.profile;

import java.util.List;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : 수신 메시지 검증 (발급자 EntityID 등록 여부, 유효 시간)
 */
public final class MessageValidator {

    private static final Logger LOG = LoggerFactory.getLogger(MessageValidator.class);

    private MessageValidator() {
    }

    /** @return true when issuer is the entityID of a SwiftIDP in the configuration */
    public static boolean checkEntityID(ConfigurationManager configurationManager, String issuer) {
        List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
        boolean registered = issuer != null && agentIDList != null && agentIDList.contains(issuer);
        if (!registered) {
            LOG.warn("Issuer " + issuer + " is not a configured SwiftIDP");
        }
        return registered;
    }

    /** @return true when now lies inside the NotBefore / NotOnOrAfter of every Conditions the response's assertions carry */
    public static boolean validateMessageTime(Response response) {
        DateTime now = new DateTime();
        for (Assertion assertion : response.getAssertions()) {
            Conditions conditions = assertion.getConditions();
            if (conditions != null && !inside(now, conditions.getNotBefore(), conditions.getNotOnOrAfter())) {
                return false;
            }
        }
        return true;
    }

    /** @return true when now is before the request's NotOnOrAfter (a request without one does not expire) */
    public static boolean validateMessageTime(LogoutRequest logoutRequest) {
        return inside(new DateTime(), null, logoutRequest.getNotOnOrAfter());
    }

    private static boolean inside(DateTime now, DateTime notBefore, DateTime notOnOrAfter) {
        if (notBefore != null && now.isBefore(notBefore)) {
            LOG.warn("Message not valid before " + notBefore + " (now " + now + ")");
            return false;
        }
        if (notOnOrAfter != null && !now.isBefore(notOnOrAfter)) {
            LOG.warn("Message expired at " + notOnOrAfter + " (now " + now + ")");
            return false;
        }
        return true;
    }
}
