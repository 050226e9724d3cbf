/*
 * Stores and looks up links between an SP user ID, a federation ID and an agent ID in the
 * SWIFT_FEDERATION table over plain JDBC. The constructor resolves the URL, user and password from
 * system properties or the federation.properties classpath resource, expanding ${name}
 * placeholders from system properties, and loads the driver class if one is named. Every query or
 * update opens a new connection through getConnection. On the first use of each URL, getConnection
 * runs the statements in the federation.sql resource before returning the connection. The set of
 * prepared URLs is static and shared by all instances.
 */
package kr.co.jallalor.swift.sp.dao.federation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : 페더레이션(SP 사용자 ID ↔ IdP의 federation ID) 정보 DAO.
 *            설정: federation.properties (시스템 프로퍼티 SwiftFederationDBUrl/User/Password 우선),
 *            테이블: federation.sql (처음 사용할 때 CREATE TABLE IF NOT EXISTS)
 */
public class FederationDAO {

    private static final Logger LOG = LoggerFactory.getLogger(FederationDAO.class);

    /**
     * Holds the URLs whose setup script has run to completion. Code synchronizes on the set
     * itself, so only one thread at a time can run the script.
     */
    private static final Set<String> INITIALIZED_URLS = new HashSet<String>();

    private final String url;
    private final String user;
    private final String password;

    /**
     * Settings are resolved once, here. A missing resource or a driver class that cannot be loaded
     * surfaces as an IllegalStateException from this constructor.
     */
    public FederationDAO() {
        Properties settings = loadSettings();
        this.url = setting(settings, "jdbc.url", "SwiftFederationDBUrl");
        this.user = setting(settings, "jdbc.user", "SwiftFederationDBUser");
        this.password = setting(settings, "jdbc.password", "SwiftFederationDBPassword");
    }

    /** federationID, agentID(IdP entityID)에 연계된 사용자 ID, 없으면 null */
    public String getUserID(String federationID, String agentID) throws SQLException {
        // Opens and closes its own connection. If several rows match, only the first row's USER_ID
        // is returned, in whatever order the database yields the rows.
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT USER_ID FROM SWIFT_FEDERATION WHERE FEDERATION_ID = ? AND AGENT_ID = ?")) {
            statement.setString(1, federationID);
            statement.setString(2, agentID);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }

    public void insertFederation(String userID, String federationID, String agentID) throws SQLException {
        // execute binds its arguments in order, so they must follow the placeholders: userID,
        // federationID, agentID.
        int count = execute("INSERT INTO SWIFT_FEDERATION (USER_ID, FEDERATION_ID, AGENT_ID) VALUES (?, ?, ?)",
                userID, federationID, agentID);
        LOG.debug("insertFederation - userID:{}, federationID:{}, agentID:{}, rows:{}", userID, federationID, agentID, count);
    }

    public void updateFederation(String newFederationID, String userID, String agentID) throws SQLException {
        // The new federation ID comes first because the SET placeholder precedes the WHERE ones. A
        // count of zero rows is only logged and is not reported to the caller.
        int count = execute("UPDATE SWIFT_FEDERATION SET FEDERATION_ID = ? WHERE USER_ID = ? AND AGENT_ID = ?",
                newFederationID, userID, agentID);
        LOG.debug("updateFederation - userID:{}, newFederationID:{}, agentID:{}, rows:{}", userID, newFederationID, agentID, count);
    }

    public void deleteFederation(String userID, String agentID) throws SQLException {
        int count = execute("DELETE FROM SWIFT_FEDERATION WHERE USER_ID = ? AND AGENT_ID = ?", userID, agentID);
        LOG.debug("deleteFederation - userID:{}, agentID:{}, rows:{}", userID, agentID, count);
    }

    /**
     * Binds each argument as a string at the 1-based index i + 1. For example, three arguments
     * fill placeholders 1 to 3. Returns the number of affected rows.
     */
    private int execute(String sql, String... parameters) throws SQLException {
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            return statement.executeUpdate();
        }
    }

    private Connection getConnection() throws SQLException {
        // The connection is opened outside the lock, so callers connect in parallel and only the
        // first-time script runs one thread at a time.
        Connection connection = DriverManager.getConnection(url, user, password);
        synchronized (INITIALIZED_URLS) {
            if (!INITIALIZED_URLS.contains(url)) {
                try (Statement statement = connection.createStatement()) {
                    // Removes whole lines that begin with "--" in multiline mode, then splits on
                    // each semicolon. The script must therefore use semicolons only as statement
                    // terminators.
                    for (String sql : readResource("federation.sql").replaceAll("(?m)^--.*$", "").split(";")) {
                        // Skips empty pieces, such as the text after the last semicolon.
                        if (sql.trim().length() > 0) {
                            statement.execute(sql);
                        }
                    }
                } catch (SQLException e) {
                    // On failure the connection is closed before the exception is rethrown, and
                    // the URL is not recorded, so the next call runs the script again.
                    connection.close();
                    throw e;
                }
                INITIALIZED_URLS.add(url);
                LOG.info("federation table ready - {}", url);
            }
        }
        return connection;
    }

    private static String setting(Properties settings, String key, String systemProperty) {
        // A system property wins over the file key even when it is empty. If both are absent, the
        // value is "".
        String value = System.getProperty(systemProperty);
        if (value == null) {
            value = settings.getProperty(key, "");
        }
        // For example, "${base}/fed" with the system property base=/data becomes "/data/fed".
        // Unknown names become "", and quoteReplacement keeps any $ or \ in the values literal.
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(value);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(System.getProperty(matcher.group(1), "")));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    private static Properties loadSettings() {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(readResource("federation.properties")));
            String driver = properties.getProperty("jdbc.driver", "").trim();
            // The driver setting is optional. When it is blank, the connection relies on drivers
            // that are registered some other way.
            if (driver.length() > 0) {
                Class.forName(driver);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot load the federation DB settings", e);
        }
        return properties;
    }

    private static String readResource(String name) {
        // The name has no leading slash, so it is resolved relative to this class's package.
        try (InputStream in = FederationDAO.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies 1024-byte chunks until read returns -1. The bytes are decoded as UTF-8 only
            // once all of them are collected, so multibyte characters split across chunks stay
            // whole.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read resource " + name, e);
        }
    }
}
