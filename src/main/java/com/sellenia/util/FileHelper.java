package com.sellenia.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Finds files and resources by name: first as a file (relative to the
 * working directory or an absolute path), then in the classpath.
 */
public final class FileHelper {

    private static Logger logger = Logger.getLogger(FileHelper.class);

    /**
     * Returns the URL of the named file or classpath resource, or
     * <code>null</code> if it cannot be found.
     */
    public static URL getURL(String resource) {
        File file = new File(resource);
        if (file.exists()) {
            try {
                return file.getAbsoluteFile().toURI().toURL();
            } catch (MalformedURLException e) {
                logger.warn("Cannot convert file " + file + " to an URL", e);
            }
        }
        URL url = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            url = loader.getResource(resource);
        }
        if (url == null) {
            url = FileHelper.class.getClassLoader().getResource(resource);
        }
        return url;
    }
}
