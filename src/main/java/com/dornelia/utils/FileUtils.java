package com.dornelia.utils;

import com.dornelia.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File helpers that log IOExceptions instead of throwing them.
 */
public final class FileUtils {

    /**
     * At level 3, level-4 progress and content messages are suppressed, and only level-2 exception
     * messages are logged.
     */
    private static int logLevel = 3;

    /**
     * Reads from the file content to String and returns this data.
     * 
     * @param pathname
     *            of the file to read, cannot be <code>null</code>
     * @return the data from the file, or an empty string if the file does not exist.
     */
    public static String readTextFile(String pathname) {
        String data = "";
        InputStream is = null;
        FileConnection fc = null;
        try {
            logMessage ("Readfing file '" + pathname + "'.",4);
            // The file is opened READ_WRITE even though it is only read.
            fc = (FileConnection) Connector.open(pathname, Connector.READ_WRITE);
            if (fc.exists()) {
                // The file size is cast to int, so sizes beyond the int range do not survive the
                // cast.
                int len = (int) fc.fileSize();
                is = fc.openInputStream();
                byte[] buffer = new byte[len];
                // A single read may return fewer bytes, so the buffer is filled in full.
                new DataInputStream(is).readFully(buffer, 0, len);
                // Uses the platform default encoding.
                data = new String(buffer, 0, len);
                logMessage ("Content '" + truncate(data, 400) + "'.",4);
            }
        } catch (IOException e) {
            logMessage ("[EXCEPTION] - "+e.getMessage(),2);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        // A missing file and a failed read both return an empty string, so callers cannot tell
        // them apart.
        return data;
    }

    /**
     * Writes the writeData to the file from its start. If the file does not exist yet, it will be created.
     * 
     * @param pathname
     *            for the file, cannot be <code>null</code>.
     * @param writeData
     *            data which should be written to the file.
     */
    public static void writeTextFile(String pathname, String writeData) {
        OutputStream os = null;
        FileConnection fc = null;
        try {
            // A null writeData throws NullPointerException in truncate. Only IOException is caught
            // here.
            logMessage ("Writing file '" + pathname + "' with content '" + truncate(writeData, 400) + "'.",4);
            fc = (FileConnection) Connector.open(pathname, Connector.READ_WRITE);
            // An existing file is emptied first: the stream overwrites from the start, so a longer
            // old content would keep its tail.
            if (!fc.exists())
                fc.create();
            else
                fc.truncate(0);
            os = fc.openDataOutputStream();
            // Uses the platform default encoding.
            os.write(writeData.getBytes());
            fc.setHidden(false);
        } catch (IOException e) {
            logMessage ("[EXCEPTION] - "+e.getMessage(),2);
        } finally {
            try {
                if (os != null)
                    os.close();
                if (fc != null)
                    fc.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Deletes the file if it exists.
     * 
     * @param pathname
     *            of the file to be deleted, cannot be <code>null</code>
     */
    public static void delete(String pathname) {
        FileConnection fc = null;
        try {
            logMessage ("Detele file '" + pathname + "' ... ",4);
            // Opened with the default mode of Connector.open.
            fc = (FileConnection) Connector.open(pathname);
            if (fc.exists()) {
                fc.delete();
                logMessage ("[  OK  ] - deleted",4);
            } else {
                logMessage ("[  OK  ] - does not exists",4);
            }
        } catch (IOException e) {
            logMessage ("[EXCEPTION] - "+e.getMessage(),2);
        } finally {
            try {
                if (fc != null)
                    fc.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private static void logMessage(String message, int level) {
        if (logLevel >= level) {
            Logger.log("@File", message);
        }
    }
    private static String truncate(String text, int length) {
        if (length < text.length()) {
            return text.substring(0, length);
        } else {
            return text;
        }
    }

}
