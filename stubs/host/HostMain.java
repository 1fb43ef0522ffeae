/*
 * Stand-in for the repository manager that hosts the module, which no registry serves: creates the
 * module's Spring context with the host stand-in as its host bridge, starts the module and serves its
 * REST resources on 127.0.0.1.
 *
 * Settings (system properties): host.port (8080), host.jdbc.url (embedded Derby under target/),
 * host.jdbc.user, host.jdbc.password, host.sql.file (SQL run at start, e.g. to load bundles).
 */
package host;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToModule;
import com.jalrenor.retention.resource.BundleRetentionConfigResource;
import com.jalrenor.retention.resource.BundleRetentionResource;

import java.net.URI;
import java.nio.file.Path;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostMain {
    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        HostStandIn host = new HostStandIn(System.getProperty("host.jdbc.url", "jdbc:derby:target/host-db;create=true"),
                System.getProperty("host.jdbc.user"), System.getProperty("host.jdbc.password"));
        String sqlFile = System.getProperty("host.sql.file");
        if (sqlFile != null) {
            host.runSqlFile(Path.of(sqlFile));
        }
        HttpServer server = serve(startModule(host), Integer.getInteger("host.port", 8080));
        System.out.println("Serving " + server.getListener("grizzly").getPort() + ", REST root /api/");
        Thread.currentThread().join();
    }

    /**
     * The module's context, with the host bridge in it; the module is handed to the host and started.
     */
    public static AnnotationConfigApplicationContext startModule(HostStandIn host) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(TargetBundleRetentionBridgeToArtifactory.class, () -> host);
        context.scan("com.jalrenor.retention");
        context.refresh();
        TargetBundleRetentionBridgeToModule module = context.getBean(TargetBundleRetentionBridgeToModule.class);
        host.setModule(module);
        module.onContextCreated();
        return context;
    }

    /**
     * Serves the module's resources, as the context's beans, under http://127.0.0.1:port/api/.
     */
    public static HttpServer serve(AnnotationConfigApplicationContext context, int port) {
        ResourceConfig config = new ResourceConfig(BundleRetentionResource.class, BundleRetentionConfigResource.class)
                .register(JacksonFeature.class)
                .register(RolesAllowedDynamicFeature.class)
                .register(BasicSignIn.class)
                .property("contextConfig", context);
        return GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/api/"), config);
    }
}
