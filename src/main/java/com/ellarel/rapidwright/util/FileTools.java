package com.ellarel.rapidwright.util;

import com.ellarel.rapidwright.device.Part;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * File locations and kryo streams for device data.
 */
public final class FileTools {

    /** Name of the setting (system property, then environment variable) for the installation folder. */
    private static final String RAPIDWRIGHT_VARIABLE_NAME = "RAPIDWRIGHT_PATH";

    private static final String DEVICE_FOLDER = "data/devices";

    private FileTools() {
    }

    /**
     * Gets the installation folder: the system property RAPIDWRIGHT_PATH, else the
     * environment variable of that name, else the working folder.
     * @return The installation folder
     */
    public static String getRapidWrightPath() {
        String path = System.getProperty(RAPIDWRIGHT_VARIABLE_NAME);
        // An empty property counts as unset, so the environment variable is tried next.
        if (path == null || path.isEmpty()) {
            path = System.getenv(RAPIDWRIGHT_VARIABLE_NAME);
        }
        if (path == null || path.isEmpty()) {
            // The last fallback, so the result is never null.
            path = System.getProperty("user.dir");
        }
        return path;
    }

    /**
     * Gets the devices folder relative to the installation folder.
     * @return "data/devices"
     */
    public static String getDeviceFolderResourceName() {
        return DEVICE_FOLDER;
    }

    /**
     * Gets the device file of a part, relative to the installation folder.
     * @param part The part
     * @return data/devices/&lt;family&gt;/&lt;device&gt;_db.dat
     */
    public static String getDeviceResourceName(Part part) {
        // Example: device xc7z020 of family ZYNQ gives "data/devices/zynq/xc7z020_db.dat".
        return getFamilyFolder(part) + "/" + part.getDevice() + "_db.dat";
    }

    /**
     * Gets the wire-to-node cache file of a part, relative to the installation folder.
     * @param part The part
     * @return data/devices/&lt;family&gt;/&lt;device&gt;_cache.dat
     */
    public static String getDeviceResourceCache(Part part) {
        return getFamilyFolder(part) + "/" + part.getDevice() + "_cache.dat";
    }

    private static String getFamilyFolder(Part part) {
        // Locale.ROOT keeps the lowercasing the same under every default locale.
        return DEVICE_FOLDER + "/" + part.getFamily().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Opens a resource: the file under the installation folder if it exists,
     * else the classpath resource of that name.
     * @param name The resource name, relative to the installation folder
     * @return The stream, or null if neither exists
     */
    public static InputStream getRapidWrightResourceInputStream(String name) {
        File file = new File(getRapidWrightPath(), name);
        // A folder of that name is skipped and the classpath is tried instead.
        if (file.isFile()) {
            try {
                return new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                // Reached only if the file disappears between the check and the open.
                throw new UncheckedIOException(e);
            }
        }
        // The leading slash resolves the name from the classpath root, not from this class's
        // package.
        return FileTools.class.getResourceAsStream("/" + name);
    }

    /**
     * Wraps a stream in a kryo Input.
     * @param is The stream
     * @return The kryo Input
     */
    public static Input getKryoInputStream(InputStream is) {
        return new Input(is);
    }

    /**
     * Opens a file as a kryo Input.
     * @param fileName The file
     * @return The kryo Input
     */
    public static Input getKryoInputStream(String fileName) {
        try {
            return new Input(new FileInputStream(fileName));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates a file (and its parent folders) as a kryo Output.
     * @param fileName The file
     * @return The kryo Output
     */
    public static Output getKryoOutputStream(String fileName) {
        try {
            // Made absolute so that a bare file name still gets the working folder as its parent.
            Path parent = Path.of(fileName).toAbsolutePath().getParent();
            if (parent != null) {
                // Does nothing if the folders already exist.
                Files.createDirectories(parent);
            }
            // An existing file is truncated.
            return new Output(new FileOutputStream(fileName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a string array: an int count, then that many strings.
     * @param in The kryo Input
     * @return The strings
     */
    public static String[] readStringArray(Input in) {
        // A count of 0 gives an empty array. A negative count throws NegativeArraySizeException.
        int count = in.readInt();
        String[] strs = new String[count];
        for (int i = 0; i < count; i++) {
            strs[i] = in.readString();
        }
        return strs;
    }

    /**
     * Tells whether file a was modified later than file b.
     * @param a The first file
     * @param b The second file
     * @return False if a is missing, true if only b is missing, else whether a is newer
     */
    public static boolean isFileNewer(Path a, Path b) {
        // A missing a is never newer, even when b is missing too.
        if (!Files.exists(a)) {
            return false;
        }
        if (!Files.exists(b)) {
            return true;
        }
        try {
            // Equal times give false. If either file disappears after the checks, the IOException
            // is rethrown unchecked.
            return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b)) > 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
