/*
 * Base class for the security configuration tests. Before each test it starts the node, and after
 * each test it stops it. activate wraps a configuration body in a name, version and type header,
 * writes it to a per-test directory and activates it through the node. It also records the name so
 * teardown can deactivate it. refused and refusedDeactivation turn an expected
 * ConfigurationException into its message for comparison. realmConfig reads a realm's settings
 * back from the ShiroRealmRegistry singleton, which keeps its state across Node instances.
 */
package com.tibco.ep.dtm.configuration.security;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.kabira.platform.component.Node;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a stand-in node for each test. The runtime keeps its state in singletons, so each test uses
 * names of its own, and what it activated is deactivated after it, latest first.
 */
abstract class NodeTestSupport {

    /**
     * Written into every file's header. The node hands a file only to listeners whose group kind
     * equals this, and the expected refusal messages embed it.
     */
    static final String TYPE = "com.tibco.ep.dtm.configuration.security";

    /**
     * JUnit creates a fresh directory for each test, so files written by one test never leak into
     * the next.
     */
    @TempDir
    Path dir;

    Node node = new Node();

    /**
     * Stack of active configuration names with the most recent on top; activate keeps each name in
     * it at most once.
     */
    private final Deque<String> activated = new ArrayDeque<>();

    @BeforeEach
    void startNode() throws ConfigurationException {
        node.start();
    }

    @AfterEach
    void stopNode() {
        // Popping from the head deactivates dependents before what they reference. For example, a
        // role mapping activated after the privilege settings it includes goes first, because
        // deactivating referenced settings is refused.
        while (!activated.isEmpty()) {
            try {
                // Swallowing the refusal lets the remaining names still be deactivated and
                // node.stop still run.
                node.deactivate(activated.pop());
            } catch (ConfigurationException ex) {
                // already gone, or kept by the runtime (default-realm)
            }
        }
        node.stop();
    }

    /**
     * Writes a configuration file of the security type with that body and activates it.
     */
    Version activate(String name, String version, String configuration) throws Exception {
        // For example, name priv-lib and version 2 give priv-lib-2.conf, so each version of a
        // configuration is its own file.
        Path file = dir.resolve(name + "-" + version + ".conf");
        // The version is quoted so that HOCON reads it as a string. The caller's body goes
        // verbatim inside the configuration block.
        Files.writeString(file, "name = " + name + "\nversion = \"" + version + "\"\ntype = " + TYPE
                + "\nconfiguration {\n" + configuration + "\n}\n");
        // Throws when a listener refuses the file; the name is then never recorded, so refused
        // attempts are not deactivated later.
        Version activating = node.activate(file);
        // Remove before push so that a replace moves the name to the top instead of stacking it
        // twice. Otherwise the second deactivate of the same name would fail.
        activated.remove(name);
        activated.push(name);
        return activating;
    }

    /**
     * Fails the test if the activation succeeds; in that case the name has already been recorded
     * and is cleaned up after the test.
     */
    String refused(String name, String version, String configuration) {
        return assertThrows(ConfigurationException.class, () -> activate(name, version, configuration)).getMessage();
    }

    /**
     * The name stays recorded, so teardown tries the deactivation again.
     */
    String refusedDeactivation(String name) {
        return assertThrows(ConfigurationException.class, () -> node.deactivate(name)).getMessage();
    }

    /**
     * Assumes a realm of that name exists and is config-managed; a missing realm ends in a
     * NullPointerException here.
     */
    static RealmConfig realmConfig(String name) {
        return ((ConfigManagedRealm) ShiroRealmRegistry.getInstance().getRealm(name)).getConfig();
    }
}
