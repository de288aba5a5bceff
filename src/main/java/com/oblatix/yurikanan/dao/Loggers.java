package com.oblatix.yurikanan.dao;

import com.oblatix.yurikanan.common.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The user's activity log: one dated line per event, with the user's e-mail, in the settings
 * folder.
 */
public class Loggers {

    private static final File FILE = new File(Config.PATH_SETTINGS + "activity.log");

    public static void add(String type, String message) {
        // The folder is made on every call, since an event can come before the settings were ever
        // written.
        FILE.getParentFile().mkdirs();
        try (Writer out = new FileWriter(FILE, true)) {
            // Before a login user_email is null, and the line carries the text "null" in its
            // place.
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + type + "\t"
                    + Config.user_email + "\t" + message + System.lineSeparator());
        } catch (IOException ex) {
            Logger.exception(ex);
        }
    }
}
