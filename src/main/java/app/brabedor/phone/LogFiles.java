/*
 * Selects dated log files that fall inside a retention window, zips a set of files, and resets the
 * logger, with the last two run on their own threads. Each thread reports back through
 * PhoneApplication.notifyLogTask with a numeric code. Cleanup sends 6 and the value Logger.b4526()
 * returned before Logger.reset(). Zipping sends 4 and the zip path on success. On failure it
 * deletes the partial archive and sends 5 with null.
 */
package app.brabedor.phone;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

abstract class LogFiles {

    public static class LogCleanupThread extends Thread {

        private final PhoneApplication app;

        LogCleanupThread(PhoneApplication app) {
            this.app = app;
        }

        @Override
        public void run() {
            // The value is read before reset() so the report carries what was current before the
            // logger was cleared.
            long startTime = Logger.b4526();
            Logger.reset();
            app.notifyLogTask(6, startTime);
        }
    }

    public static class LogZipThread extends Thread {

        private final File[] files;
        private final String zipPath;
        private final PhoneApplication app;

        LogZipThread(File[] files, String zipPath, PhoneApplication app) {
            this.files = files;
            this.zipPath = zipPath;
            this.app = app;
        }

        @Override
        public void run() {
            // zipFiles returns false on any exception, so a half-written archive may exist at
            // zipPath; it is deleted before failure is reported.
            if(zipFiles(files, zipPath))
                app.notifyLogTask(4, zipPath);
            else {
                try {
                    (new File(zipPath)).delete();
                } catch(Exception err) {}
                app.notifyLogTask(5, null);
            }
        }
    }

    /**
     * Returns 0 when the range runs past the string or the text is not an integer, for example
     * "1a"; callers treat 0 as "no valid number".
     */
    private static int parseDigits(String s, int offset, int size) {
        int result = 0;
        try {
            result = Integer.parseInt(s.substring(offset, offset + size));
        } catch(Exception e) {
        }
        return result;
    }

    /**
     * Accepts only names of the form prefix + four digits + ".log", read as month then day. The
     * year comes from the file's last-modified time. A file passes when its date is from 0 to
     * daysToRetain days before today. Example with today March 10 and daysToRetain 7: a file
     * ending "0308.log" is 2 days back and passes, "0301.log" is 9 days back and is rejected, and
     * "0312.log" gives a negative difference and is rejected.
     */
    public static File[] listOldLogFiles(File path, final int daysToRetain) {
        final String prefix = Logger.c0963() + "-";
        Date curDate = new Date();
        // Local midnight of the current day in epoch milliseconds, so that whole days are compared
        // with the file dates, which are also at midnight.
        final long curDateSeconds = (new Date(curDate.getYear(), curDate.getMonth(), curDate.getDate())).getTime();
        return path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean result = false;
                String fName = file.getName();
                // The 8 extra characters are the four date digits plus ".log".
                if(fName.length() == prefix.length() + 8 && fName.startsWith(prefix) && fName.endsWith(".log")) {
                    int month = parseDigits(fName, prefix.length(), 2);
                    int day = parseDigits(fName, prefix.length() + 2, 2);
                    // A month or day of 00, or non-digit text, parses to 0 and the file is
                    // skipped.
                    if(month != 0 && day != 0) {
                        Date curDateLoc = new Date(file.lastModified());
                        Date fileDate = new Date(curDateLoc.getYear(), month - 1, day);
                        long timeDiff = curDateSeconds - fileDate.getTime();
                        // The L suffix makes the multiplication long, so large day counts do not
                        // overflow int.
                        if(timeDiff >= 0 && timeDiff <= daysToRetain * 86400000L)
                            result = true;
                    }
                }
                return result;
            }
        });
    }

    /**
     * Writes every file into one archive at zipPath, with each entry named from the file's path by
     * getFileNameFromPath. Any exception stops the loop, prints the stack trace and returns false.
     */
    private static boolean zipFiles(File[] fileList, String zipPath) {
        boolean result = false;
        try {
            BufferedInputStream iStream;
            byte[] buffer = new byte[65536];
            int length;
            FileOutputStream fileOutput = new FileOutputStream(zipPath);
            ZipOutputStream zipOutput = new ZipOutputStream(new BufferedOutputStream(fileOutput));
            for(File file : fileList) {
                String fName = file.getAbsolutePath();
                FileInputStream fileInput = new FileInputStream(fName);
                iStream = new BufferedInputStream(fileInput, 65536);
                ZipEntry entry = new ZipEntry(app.util.ThemeAttrResolver.getFileNameFromPath(fName));
                zipOutput.putNextEntry(entry);
                // read returns -1 at end of file, which ends the loop; a return of 0 ends it too.
                while ((length = iStream.read(buffer, 0, 65536)) > 0)
                    zipOutput.write(buffer, 0, length);
                iStream.close();
            }
            // Closing the zip stream writes the archive's central directory and closes the
            // underlying file stream; without it the archive is incomplete.
            zipOutput.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
