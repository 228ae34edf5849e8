package app.brabedor.phone;

public final class Updater {

    // Fields are filled in by native code and looked up by name.
    final static class VersionInfo {
        /**
         * Renaming or retyping any of these fields breaks the native lookup by name, which happens
         * at runtime, not compile time.
         */
        String newVersionName;
        int newVersionCode;
        long fileSizeTotal;
        long fileSizeRead;
        String downloadedFileName;
    }

    /**
     * All methods are static natives, so the implementing library must be loaded before any call.
     */
    static native long        getLastCheckTime();
    static native int[]       getState();
    static native VersionInfo getInfo();

    static native void startCheck();
    static native void startDownload();
    static native void cancel();
}
