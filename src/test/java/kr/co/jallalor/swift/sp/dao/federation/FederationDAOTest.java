/*
 * Checks the federation DAO against an in-memory H2 database chosen through a system property.
 * Lookups find a user ID by federation ID and identity provider, while updates and deletes are
 * keyed by user and provider. Both tests share the same named database, so they use different user
 * IDs.
 */
package kr.co.jallalor.swift.sp.dao.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FederationDAOTest {

    private static final String IDP = "https://idp.example.com";

    @BeforeClass
    public static void useMemoryDB() {
        // Must be set before any DAO is created. DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive between connections, so rows survive from one DAO instance to the next.
        System.setProperty("SwiftFederationDBUrl", "jdbc:h2:mem:federationTest;DB_CLOSE_DELAY=-1");
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("SwiftFederationDBUrl");
    }

    @Test
    public void insertUpdateDelete() throws SQLException {
        FederationDAO dao = new FederationDAO();
        assertNull(dao.getUserID("F1", IDP));

        dao.insertFederation("alice", "F1", IDP);
        dao.insertFederation("bob", "F2", IDP);
        dao.insertFederation("alice", "F9", "https://other-idp.example.com");
        assertEquals("alice", dao.getUserID("F1", IDP));
        assertEquals("bob", dao.getUserID("F2", IDP));
        // The same federation ID under a different provider is not found, so the provider is part
        // of the lookup key.
        assertNull(dao.getUserID("F9", IDP));

        dao.updateFederation("F1-new", "alice", IDP);
        assertNull(dao.getUserID("F1", IDP));
        assertEquals("alice", new FederationDAO().getUserID("F1-new", IDP));

        dao.deleteFederation("alice", IDP);
        assertNull(dao.getUserID("F1-new", IDP));
        // Deleting for one provider leaves in place both the user's rows for other providers and
        // other users' rows.
        assertEquals("alice", dao.getUserID("F9", "https://other-idp.example.com"));
        assertEquals("bob", dao.getUserID("F2", IDP));
    }

    @Test(expected = SQLException.class)
    public void secondFederationOfAUserWithTheSameIdpIsRefused() throws SQLException {
        FederationDAO dao = new FederationDAO();
        dao.insertFederation("dave", "F3", IDP);
        // A second row for the same user and provider must throw SQLException.
        dao.insertFederation("dave", "F4", IDP);
    }
}
