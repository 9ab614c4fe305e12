/*
 * Reports whether a file or directory exists at the given path.
 */
package qsbk.app.core.utils;

import java.io.File;

public class j {

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }
}
