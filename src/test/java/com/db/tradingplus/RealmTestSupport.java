package com.db.tradingplus;

import com.db.tradingplus.server.system.Main;
import com.zalvavio.nirvana.realm.RealmServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the realm stand-in on a free port, and gives the registry a registry file from a test
 * resource template whose ${port} is that port.
 */
public class RealmTestSupport {
    public static RealmServer startRealm() throws Exception {
        // 0 asks for a free port; url() and callers read the one chosen from getPort.
        RealmServer realm = new RealmServer(0);
        realm.start();
        return realm;
    }

    public static String url(RealmServer realm) {
        return "nsp://localhost:" + realm.getPort();
    }

    /**
     * Writes the template, with ${port} replaced, as the registry file that RegistryImpl reads
     * through the context class loader; returns its name.
     */
    public static String useRegistry(String template, int port) throws Exception {
        InputStream in = RealmTestSupport.class.getClassLoader().getResourceAsStream(template);
        String text = new String(in.readAllBytes(), "UTF-8").replace("${port}", String.valueOf(port));
        in.close();
        // A unique temp name, deleted and recreated as a directory.
        File dir = File.createTempFile("registry", "");
        dir.delete();
        dir.mkdirs();
        // deleteOnExit deletes in reverse order of registration, so the file registered below goes
        // first and the directory is empty when its turn comes.
        dir.deleteOnExit();
        // The prefix keeps the name apart from the template: the new loader asks its parent first,
        // so a same-named template on the class path would be found instead.
        File file = new File(dir, "generated-" + template);
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        // The new loader's parent is the current context loader, so everything it found before is
        // still found, plus the generated file.
        Thread.currentThread().setContextClassLoader(
            new URLClassLoader(new URL[] {dir.toURI().toURL()}, Thread.currentThread().getContextClassLoader()));
        // The name is also set as a system property, besides being returned.
        System.setProperty("server.registry.file", file.getName());
        return file.getName();
    }

    /**
     * Starts the test server on the realm as Main does, booting its Bootstrapper "Boot".
     */
    public static void startServer(RealmServer realm) throws Exception {
        Main.main(new String[] {"-registryconf", useRegistry("server-registry.xml", realm.getPort()),
                                "-serverconf", "test-server.conf", "-boot", "Boot"});
    }
}
