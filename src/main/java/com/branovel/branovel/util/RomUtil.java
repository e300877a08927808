/*
 * Detects MIUI by loading build.prop from the system root directory into Properties and looking
 * for MIUI keys.
 */
package com.branovel.branovel.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class RomUtil {

    public static class BuildProp {
        private final Properties buildProps;

        /**
         * The file is read on each construction and getInstance builds a new instance every call,
         * so each isMiui call reads it again; the stream is closed even if loading fails.
         */
        private BuildProp() throws IOException {
            buildProps = new Properties();
            File rootDir = Environment.getRootDirectory();
            File file = new File(rootDir, "build.prop");
            FileInputStream in = new FileInputStream(file);
            try {
                buildProps.load(in);
            } finally {
                in.close();
            }
        }

        public String getProperty(String pro, String defaultV) {
            return buildProps.getProperty(pro, defaultV);
        }

        public static BuildProp getInstance() throws IOException {
            return new BuildProp();
        }
    }

    public static boolean isMiui() {
        BuildProp prop;
        try {
            prop = BuildProp.getInstance();
            // Any one of the three keys being present is enough; an unreadable file counts as not
            // MIUI.
            return prop.getProperty("ro.miui.ui.version.code", null) != null
                    || prop.getProperty("ro.miui.ui.version.name", null) != null
                    || prop.getProperty("ro.miui.internal.storage", null) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
