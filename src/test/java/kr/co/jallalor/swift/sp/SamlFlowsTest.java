/*
 * Drives every SAML flow end to end with a scripted Browser against one TestServer. The server
 * hosts both the SP and an IdP under /idp/, reached through three entries that differ by binding:
 * artifact, redirect and post. Tests sign on through an entry, read results from table cells the
 * pages render, and trigger IdP-side actions through its /start and /testhook URLs. Federation
 * links are checked directly in the database through FederationDAO. The in-memory H2 database is
 * named in a system property before start and cleared after stop.
 */
package kr.co.jallalor.swift.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.sp.dao.federation.FederationDAO;
import kr.co.jallalor.swift.sp.support.Browser;
import kr.co.jallalor.swift.sp.support.Browser.Page;
import kr.co.jallalor.swift.sp.support.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every SAML flow end to end: a browser through the real SP and the Swift IDP stand-in (stubs/idp), in
 * each binding. Users: alice, bob, hong for sign-on; carol is the IdP user linked by the federation tests.
 */
public class SamlFlowsTest {

    /**
     * Entity IDs of the three IdP entries. IDPS[0] is where the SP sends a request that carries no
     * entity_id.
     */
    private static final String[] IDPS = { "swift-idp-artifact", "swift-idp-redirect", "swift-idp-post" };
    private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so FederationDAO in the tests sees what the SP wrote.
        System.setProperty("SwiftFederationDBUrl", "jdbc:h2:mem:saml-flows;DB_CLOSE_DELAY=-1");
        server = TestServer.start();
        // the redirect entry's metadata fails at the SP's first request: the SP must read it again later
        // (the mixed artifact path of name identifier management at that entry needs it)
        new Browser().fetch(idp("swift-idp-redirect", "/testhook?fault=metadata"));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("SwiftFederationDBUrl");
    }

    /**
     * Drops the "swift-idp-" prefix to find the entry's path. For example, "swift-idp-post" with
     * "/start" gives the server URL "/idp/post/start".
     */
    private static String idp(String entity, String path) {
        return server.url("/idp/" + entity.substring("swift-idp-".length()) + path);
    }

    /**
     * Recognizes the IdP's login form by its page text and an input named "user".
     */
    private static boolean isLoginForm(Page page) {
        return page.body.contains("Swift IDP stand-in") && page.body.contains("name=\"user\"");
    }

    /** Opens the protected page through the IdP entry and logs in there as user. */
    private static Page signOn(Browser browser, String entity, String user) throws Exception {
        // entity_id picks the IdP. The assert also checks that the SP sent the browser to that
        // entry's singleSignOn.
        Page page = browser.open(server.url("/app/?entity_id=" + entity));
        assertTrue(entity + ": " + page.url, isLoginForm(page) && page.url.startsWith(idp(entity, "/singleSignOn")));
        return browser.submit(page, Collections.singletonMap("user", user));
    }

    private static String cell(Page page, String id) {
        // Non-greedy, so only the first td with that id is read, up to its own closing tag. Gives
        // null when the page has no such cell.
        Matcher matcher = Pattern.compile("id=\"" + id + "\">(.*?)</td>").matcher(page.body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String errcode(Page page) {
        // Error codes are read from the final URL's errcode parameter, or null when there is none.
        Matcher matcher = Pattern.compile("errcode=(\\d+)").matcher(page.url);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String federationId(Page page) {
        // Takes the quoted value after "is '". It may be empty, as after termination, but it must
        // be present.
        Matcher matcher = Pattern.compile("is '([^']*)'").matcher(page.body);
        assertTrue(page.body, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void protectedPageGoesToTheIdpAndComesBack() throws Exception {
        Browser browser = new Browser();
        Page page = browser.open(server.url("/app/"));
        // The second page visited is the SP's singleSignOn, carrying the original path "app/"
        // URL-encoded as RelayState.
        assertTrue(browser.visited.toString(), browser.visited.get(1).contains("/SSO/singleSignOn?RelayState=app%2F"));
        assertTrue(isLoginForm(page) && page.url.startsWith(idp(IDPS[0], "/")));
        page = browser.submit(page, Collections.singletonMap("user", "alice"));
        assertEquals(server.url("/app/"), page.url);
        assertEquals("alice", cell(page, "SSO_USER_ID"));
        // With the session cookie, a second visit adds exactly one request, with no hops to the
        // IdP.
        int hops = browser.visited.size();
        assertEquals("alice", cell(browser.open(server.url("/app/")), "SSO_USER_ID"));
        assertEquals("with a session the page comes at once", hops + 1, browser.visited.size());
    }

    @Test
    public void singleSignOnInEachBinding() throws Exception {
        for (String entity : IDPS) {
            Page page = signOn(new Browser(), entity, "hong");
            assertEquals(entity, "hong", cell(page, "userID"));
            assertEquals("0", cell(page, "authnIndex"));
            // The user's info attributes must arrive intact in each binding. This includes
            // non-ASCII values and the '+' in carol's email, which must not turn into a space.
            assertEquals(entity, "{name=\ud64d\uae38\ub3d9, department=\uac1c\ubc1c\ud300, email=hong@example.com}",
                    cell(page, "info-hong"));
            page = signOn(new Browser(), entity, "carol");
            assertTrue(entity, cell(page, "info-carol").contains("email=carol+sso@example.com"));
        }
    }

    @Test
    public void signOnIssuesANewSessionIdInEachBinding() throws Exception {
        String cookie = ConfigurationManager.SP_SESSION_COOKIE_NAME;
        for (String entity : IDPS) {
            Browser browser = new Browser();
            Page form = browser.open(server.url("/app/?entity_id=" + entity));
            String before = browser.cookies.get(cookie);
            assertEquals("hong", cell(browser.submit(form, Collections.singletonMap("user", "hong")), "userID"));
            // Sign-on must replace the session cookie. A browser holding the ID from before
            // sign-on only gets the login form again.
            assertNotEquals(entity, before, browser.cookies.get(cookie));
            Browser earlier = new Browser();
            earlier.cookies.put(cookie, before);
            assertTrue(entity + ": the ID from before sign-on has no session", isLoginForm(earlier.open(server.url("/app/?entity_id=" + entity))));
        }
    }

    @Test
    public void singleSignOnErrorPaths() throws Exception {
        // Each fault is armed at the IdP through /testhook before signing on, and the SP must end
        // on the error page with the listed code. After one clean sign-on, the replay hook must
        // lead to 7218.
        String[][] faults = { { "tamper", "7204" }, { "issuer", "7002" }, { "expired", "7207" } };
        for (String entity : IDPS) {
            for (String[] fault : faults) {
                Browser browser = new Browser();
                browser.open(idp(entity, "/testhook?fault=" + fault[0]));
                assertEquals(entity + " " + fault[0], fault[1], errcode(signOn(browser, entity, "alice")));
            }
            Browser browser = new Browser();
            assertEquals("alice", cell(signOn(browser, entity, "alice"), "userID"));
            assertEquals(entity + " replay", "7218", errcode(browser.open(idp(entity, "/testhook?fault=replay"))));
        }
    }

    @Test
    public void federatedLoginMapsToTheLinkedLocalUser() throws Exception {
        Browser bob = new Browser();
        assertEquals("bob", cell(signOn(bob, IDPS[1], "bob"), "userID"));
        // bob is signed on at the SP. Linking the IdP user carol at IDPS[0] stores a federation ID
        // that maps to bob, so carol's later sign-on there yields bob. Termination removes the
        // row.
        Page linked = bob.open(idp(IDPS[0], "/start?action=nameIdInsert&user=carol"));
        assertTrue(linked.body, linked.body.contains(SUCCESS));
        String federationId = federationId(linked);
        assertEquals("bob", new FederationDAO().getUserID(federationId, IDPS[0]));

        Page page = signOn(new Browser(), IDPS[0], "carol");
        assertEquals("the IdP's carol is the SP's bob", "bob", cell(page, "userID"));

        assertTrue(bob.open(idp(IDPS[0], "/start?action=nameIdTerminate&user=carol")).body.contains(SUCCESS));
        assertNull(new FederationDAO().getUserID(federationId, IDPS[0]));
    }

    @Test
    public void spLogoutInEachBinding() throws Exception {
        for (String entity : IDPS) {
            Browser browser = new Browser();
            signOn(browser, entity, "alice");
            // RelayState login.jsp is where the browser must end. The hop before it must be the
            // SP's singleLogOutService.
            Page page = browser.open(server.url("/SSO/singleLogOutRequest?entity_id=" + entity + "&RelayState=login.jsp"));
            assertEquals(entity + " " + browser.visited, server.url("/login.jsp"), page.url);
            assertTrue(browser.visited.toString(), browser.visited.get(browser.visited.size() - 2).contains("/SSO/singleLogOutService"));
            assertTrue("SP and IdP sessions gone", isLoginForm(browser.open(server.url("/app/"))));
        }
    }

    @Test
    public void idpLogoutBySoap() throws Exception {
        for (String entity : IDPS) {
            Browser browser = new Browser();
            signOn(browser, entity, "alice");
            // The IdP sends the SOAP logout itself and shows the SP's LogoutResponse. Repeating it
            // with no SP session left must still answer with success.
            Page page = browser.open(idp(entity, "/start?action=logoutSoap&user=alice"));
            assertEquals(entity, "LogoutResponse " + SUCCESS + " from swift-sp for alice", page.body);
            assertTrue(isLoginForm(browser.open(server.url("/app/"))));
            page = browser.open(idp(entity, "/start?action=logoutSoap&user=alice"));
            assertEquals(entity + ", no session left", "LogoutResponse " + SUCCESS + " from swift-sp for alice", page.body);
        }
    }

    @Test
    public void idpLogoutByRedirect() throws Exception {
        for (String entity : IDPS) {
            Browser browser = new Browser();
            signOn(browser, entity, "alice");
            Page page = browser.open(idp(entity, "/start?action=logoutRedirect&user=alice"));
            // In redirect logout, the hop before the final page must be the SP's redirectSLO
            // endpoint.
            assertTrue(browser.visited.get(browser.visited.size() - 2).startsWith(server.url("/SSO/redirectSLO?")));
            assertEquals(entity, "LogoutResponse " + SUCCESS + " from swift-sp for alice", page.body);
            assertTrue(isLoginForm(browser.open(server.url("/app/"))));
        }
    }

    @Test
    public void localLogout() throws Exception {
        for (String entity : IDPS) {
            Browser browser = new Browser();
            signOn(browser, entity, "alice");
            Page page = browser.open(server.url("/SSO/sessionLogOut?entity_id=" + entity + "&RelayState=app/"));
            // Four hops back is the IdP's sessionLogOut with the relay state. The browser ends on
            // the IdP login form because app/ asks for a new sign-on.
            assertTrue(browser.visited.toString(), browser.visited.get(browser.visited.size() - 4)
                    .startsWith(idp(entity, "/sessionLogOut?RelayState=app/")));
            assertTrue("back on app/, which asks the IdP for a new login", isLoginForm(page));
        }
    }

    @Test
    public void attributeQueryInEachBinding() throws Exception {
        for (String entity : IDPS) {
            Browser browser = new Browser();
            signOn(browser, entity, "bob");
            // substring(10) drops "swift-idp-", giving for example "Dept post & Co". In the URL,
            // spaces become '+' and '&' becomes %26, while the rendered page shows '&' as &amp;.
            String department = "Dept " + entity.substring(10) + " & Co";
            browser.open(idp(entity, "/start?action=setAttribute&user=bob&attr=department&value="
                    + department.replace(" ", "+").replace("&", "%26")));
            Page page = browser.open(server.url("/SSO/attributeQuery?entity_id=" + entity + "&RelayState=app/"));
            assertEquals(entity + " " + browser.visited, server.url("/app/"), page.url);
            assertTrue(entity + " " + cell(page, "info-bob"),
                    cell(page, "info-bob").contains("department=" + department.replace("&", "&amp;")));
        }
    }

    @Test
    public void nameIdentifierManagementInEachBindingAndTheMixedOnes() throws Exception {
        Browser browser = new Browser();
        signOn(browser, IDPS[1], "bob");
        // Six paths, two per entry, including ones that mix artifact with post or redirect.
        String[][] paths = { { IDPS[0], "artifact" }, { IDPS[0], "post" }, { IDPS[1], "redirect" },
                { IDPS[1], "artifact" }, { IDPS[2], "post" }, { IDPS[2], "artifact" } };
        FederationDAO dao = new FederationDAO();
        for (String[] path : paths) {
            String start = idp(path[0], "/start?user=carol&binding=" + path[1] + "&action=");
            Page page = browser.open(start + "nameIdInsert");
            assertTrue(path[0] + " " + path[1] + " " + page.body, page.body.contains(SUCCESS));
            String first = federationId(page);
            assertEquals("bob", dao.getUserID(first, path[0]));

            // Update replaces the link: the first ID no longer resolves and the second does.
            // Terminate then returns an empty ID and removes the link.
            page = browser.open(start + "nameIdUpdate");
            assertTrue(page.body, page.body.contains(SUCCESS));
            String second = federationId(page);
            assertNull(dao.getUserID(first, path[0]));
            assertEquals("bob", dao.getUserID(second, path[0]));

            page = browser.open(start + "nameIdTerminate");
            assertTrue(page.body, page.body.contains(SUCCESS) && federationId(page).isEmpty());
            assertNull(dao.getUserID(second, path[0]));
        }
    }

    @Test
    public void twoUsersLinkingAtTheSameTimeKeepTheirOwnFederationIds() throws Exception {
        Browser first = new Browser();
        Browser second = new Browser();
        signOn(first, IDPS[1], "alice");
        signOn(second, IDPS[1], "hong");
        Map<String, String> request = first.fetch(idp(IDPS[0], "/start?user=alice&action=nameIdInsert")).formFields();
        // The form the IdP page would submit is posted by hand, with #action holding its target,
        // and the SP's answer is kept unfollowed. hong's whole link runs in between. Following
        // afterwards must still give alice her own ID, not one overwritten by hong's.
        Page pending = first.request("POST", request.remove("#action"), request); // the SP's answer, not yet sent on
        String secondId = federationId(second.open(idp(IDPS[0], "/start?user=hong&action=nameIdInsert")));
        String firstId = federationId(first.follow(pending));
        FederationDAO dao = new FederationDAO();
        assertEquals("alice", dao.getUserID(firstId, IDPS[0]));
        assertEquals("hong", dao.getUserID(secondId, IDPS[0]));
    }
}
