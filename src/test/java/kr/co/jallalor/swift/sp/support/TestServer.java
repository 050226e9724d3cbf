/*
 * Boots the webapp for tests and gives each server its own writable copy of the Swift home. start
 * picks two free ports, copies the home into a directory named after the HTTP port, and then runs
 * the optional HomeEditor on that copy. Only after that does it point the JVM-wide system
 * properties at the copy and start Jetty, so the webapp sees the edited files. A second start in
 * the same JVM overwrites those properties. replace is a helper suited to such editors.
 */
package kr.co.jallalor.swift.sp.support;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The SP webapp (src/main/webapp, with the IdP stand-in of stubs/idp) in embedded Jetty on a free
 * port, reading a copy of the shipped Swift home under target/ in which localhost:8080 and the
 * admin port are rewritten; a test never touches the shipped files.
 */
public final class TestServer {

    private final Server server;
    /**
     * The HTTP port Jetty binds; it also names the home copy and is used by url.
     */
    public final int port;
    /**
     * Only written into the copied XML files; Jetty itself never binds it.
     */
    public final int adminPort;
    public final File home;

    private TestServer(Server server, int port, int adminPort, File home) {
        this.server = server;
        this.port = port;
        this.adminPort = adminPort;
        this.home = home;
    }

    public interface HomeEditor {
        void edit(File home) throws IOException;
    }

    public static TestServer start() throws Exception {
        return start(null);
    }

    /** Starts a server on a fresh copy of the Swift home, changed first by {@code editor} when given. */
    public static TestServer start(HomeEditor editor) throws Exception {
        int port = freePort();
        int adminPort = freePort();
        // Resolved against the working directory. Files left there by an earlier run on the same
        // port stay unless the source has a file of the same name.
        File home = new File("target/swift-home-" + port).getAbsoluteFile();
        copyHome(Paths.get("src/main/webapp/WEB-INF/swift"), home.toPath(), port, adminPort);
        // The editor runs before the properties are set and the server starts, so its changes are
        // in place when the webapp first reads its configuration.
        if (editor != null) {
            editor.edit(home);
        }
        // Needs the trailing separator because the values below are plain concatenations, for
        // example ".../swift-home-51234/" + "conf/sp_config.xml".
        String swiftHome = home.getPath() + File.separator;
        System.setProperty("SwiftHomeDir", swiftHome);
        System.setProperty("SPConfigFilePath", swiftHome + "conf/sp_config.xml");
        System.setProperty("SPFilterConfigFilePath", swiftHome + "conf/sp_filter.xml");

        Server server = new Server(port);
        WebAppContext context = new WebAppContext("src/main/webapp", "/sp");
        context.setOverrideDescriptor("stubs/idp/override-web.xml");
        // Classes from the test classpath win over the webapp's own libraries.
        context.setParentLoaderPriority(true);
        // Together with the next three lines this enables JSP compilation through Jasper in
        // embedded Jetty.
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
        return new TestServer(server, port, adminPort, home);
    }

    public String url(String path) {
        return "http://localhost:" + port + "/sp" + path;
    }

    /**
     * Leaves the home copy and the system properties as they are.
     */
    public void stop() throws Exception {
        server.stop();
    }

    /** Replaces text in one file of this server's Swift home. */
    public static void replace(File home, String file, String from, String to) throws IOException {
        Path path = new File(home, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Fails loudly so a test never runs on a configuration its edit did not reach.
        if (!text.contains(from)) {
            throw new IllegalArgumentException(from + " not in " + file);
        }
        // Replaces every occurrence, not just the first.
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private static void copyHome(Path from, Path to, int port, int adminPort) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                // The walk visits a directory before its contents, so the directory is created
                // first; the root itself maps to `to`.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else if (source.toString().endsWith(".xml")) {
                    String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
                    // The admin port is replaced only where the element is written exactly as
                    // shown, with no inner whitespace.
                    text = text.replace("localhost:8080", "localhost:" + port)
                            .replace("<AdminPort>9190</AdminPort>", "<AdminPort>" + adminPort + "</AdminPort>");
                    Files.write(target, text.getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose; the socket closes on return, so the port is only known to be
        // free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
