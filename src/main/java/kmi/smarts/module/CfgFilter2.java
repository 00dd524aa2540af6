/*
 * Filename filter that accepts a name only when it ends in .cfg, whatever its case.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.FilenameFilter;

class CfgFilter2 implements FilenameFilter {

    private final TomcatWebServer.MakeServer makeServer;

    CfgFilter2(TomcatWebServer.MakeServer makeServer) {
        this.makeServer = makeServer;
    }

    public boolean accept(File dir, String name) {
        // Lowercasing first means App.Cfg is accepted, while app.cfg.bak is rejected.
        name = name.toLowerCase();
        return name.endsWith(".cfg");
    }
}
