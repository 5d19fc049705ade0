/*
 * Static helpers used by the app's screens and service, grouped into files, text, device checks,
 * shell execution, network and preferences. Every file copy goes through copyStream, which
 * copyAssetFile and downloadFile share and which extractBinary builds on by trying one ABI folder
 * after another. Shell work either starts su or sh directly (runCommands, readCommandOutput) or
 * goes through RootShell (requestRootAccess, runShellCommand), and readAll is the stream reader
 * both paths use. Network helpers read the active NetworkInfo from ConnectivityManager, and all
 * preference writers edit the default SharedPreferences.
 */
package com.ixvedex.droidvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;

import javax.net.ssl.SSLException;

/**
 * Device, file, network, shell and preference helpers shared by the screens and the service.
 */
public class DeviceUtils {

    /**
     * One shared generator backs every randomInt call.
     */
    private static final Random random = new Random();
    /**
     * Fixed places where an su binary is often installed; isDeviceRooted only checks that one of
     * them exists, not that it runs.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"};

    // ---- files ----

    public static boolean fileExists(String path) {
        // A null path gives false instead of a NullPointerException from the File constructor.
        return path != null && new File(path).exists();
    }

    /**
     * True when the file lies, links resolved, in the system's folders or in this app's own files,
     * where other apps can't write; such files alone are loaded as root.
     */
    public static boolean isSystemOrAppFile(String path, Context context) throws IOException {
        // getCanonicalPath resolves symbolic links and .. parts, so a link pointing into /system/
        // counts by its target, and a path such as /system/../data does not pass.
        String real = new File(path).getCanonicalPath();
        // The separator is appended so that a sibling folder whose name merely begins with the
        // files folder's name does not match.
        return real.startsWith("/system/")
                || real.startsWith(context.getFilesDir().getCanonicalPath() + File.separator);
    }

    /**
     * The size in bytes, or -1 when the file does not exist.
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        // Returning -1 keeps a missing file apart from an existing empty one, which gives 0.
        return file.exists() ? file.length() : -1;
    }

    /**
     * Creates an empty file if there is none; an existing file only gets a new modification time.
     */
    public static boolean touchFile(String path) {
        File file = new File(path);
        try {
            // createNewFile returns false when the file already exists, and only then is
            // setLastModified tried, so the result is true if either step succeeded.
            return file.createNewFile() || file.setLastModified(System.currentTimeMillis());
        } catch (IOException e) {
            Log.e("DeviceUtils", "touchFile()", e);
            return false;
        }
    }

    public static boolean createFile(String path) {
        return touchFile(path);
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean removeFile(String path) {
        return deleteFile(path);
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            copyStream(in, dst);
        }
    }

    /**
     * Writes the stream into dst, replacing any earlier content, and returns the byte count; only
     * the output is closed here, and the caller closes the input.
     */
    private static long copyStream(InputStream in, File dst) throws IOException {
        long total = 0;
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[DroidConstants.FILE_WRITE_BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // total is a long, so files larger than 2 GB are still counted correctly.
                total += n;
            }
        }
        return total;
    }

    /**
     * Appends data to the end of the file.
     */
    public static void writeToFile(String data, File file) throws IOException {
        // The true flag opens the file in append mode; the text is encoded with the default
        // charset.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(data);
        }
    }

    /**
     * Copies assets/assetDir/assetName into destDir, keeping the name.
     */
    public static boolean copyAssetFile(String assetName, String assetDir, String destDir, Context context) {
        // An empty assetDir reads from the assets root; for example, name x and dir arm64-v8a give
        // arm64-v8a/x.
        String assetPath = assetDir.isEmpty() ? assetName : assetDir + "/" + assetName;
        try (InputStream in = context.getAssets().open(assetPath)) {
            copyStream(in, new File(destDir, assetName));
            return true;
        } catch (IOException e) {
            Log.e("DeviceUtils", "copyAssetFile() " + assetPath, e);
            return false;
        }
    }

    /**
     * Copies assets/abi/name for the first listed ABI that ships it into destDir, as an
     * executable.
     */
    public static boolean extractBinary(String name, String abis, String destDir, Context context) {
        // abis is a comma-separated list in the form getSupportedAbis builds, preferred ABI first;
        // the first folder that holds the asset wins, and later folders are not tried.
        for (String abi : abis.split(",")) {
            if (copyAssetFile(name, abi, destDir, context)) {
                // setExecutable(true, false) grants execute permission to every user, not just the
                // owner, and its result becomes the method's result.
                return new File(destDir, name).setExecutable(true, false);
            }
        }
        return false;
    }

    /**
     * The CRC32 of the file as eight lowercase hex digits.
     */
    public static String crc32File(String path) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[DroidConstants.FILE_WRITE_BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        }
        // %08x pads with leading zeros, so a small checksum such as 0x1a still gives eight digits:
        // 0000001a.
        return String.format(Locale.US, "%08x", crc.getValue());
    }

    // ---- text ----

    private static String hex(String algorithm, String text) {
        // Digests the UTF-8 bytes of the text and writes each byte as two hex digits; any failure,
        // such as an unknown algorithm name, becomes an unchecked IllegalStateException.
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                // b & 0xFF maps the signed byte into 0..255, so each byte formats as exactly two
                // digits; for example, byte -1 becomes ff.
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(algorithm, e);
        }
    }

    public static String sha256Hex(String text) {
        return hex("SHA-256", text);
    }

    public static String digestHex(String text) {
        return hex("MD5", text);
    }

    public static String urlEncode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    public static String lowerCase(String text) {
        // Null becomes an empty string, and Locale.US keeps the case mapping independent of the
        // device language.
        return text == null ? "" : text.toLowerCase(Locale.US);
    }

    /**
     * "Connection timed out!" gives "connection-timed-out".
     */
    public static String toSlug(String text) {
        // Each run of characters outside a-z and 0-9 collapses to one dash, and dashes at either
        // end are then dropped; null input gives an empty slug.
        return lowerCase(text).trim().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    public static String formatBytes(double bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches TB, so 1536 gives 1.5
        // KB, while 500 gives 500 B with no decimals.
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return unit == 0 ? String.format(Locale.US, "%.0f %s", bytes, units[unit])
                : String.format(Locale.US, "%.1f %s", bytes, units[unit]);
    }

    public static String countryCodeToName(String countryCode) {
        String name = new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
        // An empty display name falls back to the code itself in upper case.
        return name.isEmpty() ? countryCode.toUpperCase(Locale.US) : name;
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        // The bound max - min + 1 makes max reachable; when max is not above min the result is
        // min, so randomInt(5, 3) gives 5.
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    /**
     * The code's hidden strings are not decoded here: the value is handed back as it is.
     */
    public static String decryptString(String text, Context context) {
        return text;
    }

    public static String decryptString(String text, String key) {
        return text;
    }

    public static String decryptResource(int resId, Context context) {
        return decryptString(context.getString(resId), context);
    }

    public static String getResourceString(int resId, Context context) {
        return context.getString(resId);
    }

    // ---- device ----

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceAbi() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI; CPU_ABI is used only
        // when that list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public static String getSupportedAbis() {
        // The ABIs are joined with commas in preference order, the form extractBinary splits.
        return android.text.TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    public static boolean isApi14OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isVpnServiceSupported() {
        return isApi14OrHigher();
    }

    public static boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (fileExists(path)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRootAvailable() {
        return isDeviceRooted();
    }

    /**
     * Asks su for a root shell; true when it answers as uid 0.
     */
    public static boolean requestRootAccess() {
        // The id command prints the effective uid, so uid=0 in its output shows that su really
        // granted root; a zero exit code alone is not taken as proof.
        RootShell.ShellResult result = new RootShell().rootShell.run("id");
        return result.isSuccess() && result.output.contains("uid=0");
    }

    /**
     * True while a process runs the engine executable found in libraryPath.
     */
    public static boolean isEngineRunning(String libraryPath, boolean asRoot) {
        // libraryPath is joined directly to the file name, so it must already end with a
        // separator.
        String engine = libraryPath + "libdroidvpn.so";
        File[] processes = new File("/proc").listFiles();
        if (processes == null) {
            return false;
        }
        for (File process : processes) {
            // Only numeric entries under /proc are processes; entries such as self are skipped.
            if (!process.getName().matches("\\d+")) {
                continue;
            }
            // cmdline holds the arguments separated by NUL bytes, so the first argument, the
            // executable path, is matched by prefix. Only one read of up to 1024 bytes is checked,
            // and unreadable processes are skipped.
            try (InputStream in = new FileInputStream(new File(process, "cmdline"))) {
                byte[] buffer = new byte[1024];
                int n = in.read(buffer);
                if (n > 0 && new String(buffer, 0, n, "UTF-8").startsWith(engine)) {
                    return true;
                }
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }

    /**
     * Shows the text in the given toast on the main thread, so a worker thread may call it.
     */
    public static void showToast(final String text, final Toast toast) {
        if (toast == null) {
            return;
        }
        // Posting to the main looper is what lets worker threads call this; the text is set and
        // shown later, after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                toast.setText(text);
                toast.show();
            }
        });
    }

    // ---- shell ----

    /**
     * Runs the command line and returns what it printed on its standard output.
     */
    public static String readCommandOutput(String[] command) {
        try {
            // exec with an array runs the program directly, without a shell, so no quoting or
            // globbing applies.
            Process process = Runtime.getRuntime().exec(command);
            // Standard output is read to its end before waitFor; standard error is not read, and
            // any failure yields an empty string.
            String output = readAll(process.getInputStream());
            process.waitFor();
            return output;
        } catch (Exception e) {
            Log.e("DeviceUtils", "readCommandOutput()", e);
            return "";
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Collects all bytes until end of stream and decodes them once as UTF-8, so a multi-byte
        // character split across two reads stays whole.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Runs one command through the root or user shell and returns its output and error text.
     */
    public static String runShellCommand(String command, boolean asRoot) {
        RootShell shell = new RootShell();
        RootShell.ShellResult result = asRoot ? shell.rootShell.run(command) : shell.userShell.run(command);
        // Output and error text are joined with no separator, and the exit code is dropped.
        return result.output + result.error;
    }

    /**
     * Feeds the commands, one a line, to a single root or user shell with the given environment
     * (null inherits this process's). With captureOutput the shell's output is returned.
     */
    public static String runCommands(String[] commands, String[] env, boolean asRoot, boolean captureOutput) throws IOException, InterruptedException {
        // One shell process receives every command, so a cd or an exported variable in one line
        // affects the lines after it.
        Process process = Runtime.getRuntime().exec(asRoot ? "su" : "sh", env);
        DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
        for (String command : commands) {
            stdin.writeBytes(command + "\n");
        }
        // The trailing exit and the closed stdin let the shell end after the last command, so that
        // waitFor can return.
        stdin.writeBytes("exit\n");
        stdin.flush();
        stdin.close();
        // Output is read only after every command has been written and stdin closed; with
        // captureOutput false the result is an empty string.
        String output = captureOutput ? readAll(process.getInputStream()) : "";
        process.waitFor();
        return output;
    }

    // ---- network ----

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 1 for WiFi (or Ethernet), 0 for mobile data, -1 when there is no known network.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return -1;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 0;
            default:
                return -1;
        }
    }

    public static String getMobileNetworkInfo(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The subtype name is returned for whatever network is active, not only for mobile data.
        return info == null ? "Unknown" : info.getSubtypeName();
    }

    /**
     * "type:subtype:extra" of the active network, for the engine's "#NET" signal.
     */
    public static String getNetworkDetails(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            // With no network, the string keeps the three-field shape, with empty subtype and
            // extra parts.
            return "NONE::";
        }
        // A null extra info becomes an empty third field, so callers can always split the result
        // on colons.
        return info.getTypeName() + ":" + info.getSubtypeName() + ":" + (info.getExtraInfo() == null ? "" : info.getExtraInfo());
    }

    /**
     * The device's addresses as "ip/prefix", loopback left out; IPv6 ones only when asked.
     */
    public static List<String> getIpAddresses(Context context, boolean withIpv6) {
        List<String> addresses = new ArrayList<>();
        try {
            // Any failure, such as a null interface list reaching Collections.list, is logged, and
            // the addresses gathered so far are returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    InetAddress ip = address.getAddress();
                    // A 4-byte raw address is IPv4; any other length is IPv6 and is skipped unless
                    // withIpv6 is set.
                    if (ip.isLoopbackAddress() || (!withIpv6 && ip.getAddress().length != 4)) {
                        continue;
                    }
                    addresses.add(ip.getHostAddress() + "/" + address.getNetworkPrefixLength());
                }
            }
        } catch (Exception e) {
            Log.e("DeviceUtils", "getIpAddresses()", e);
        }
        return addresses;
    }

    /**
     * Saves the URL's body into destPath; returns the bytes written, or -1 on failure.
     */
    public static long downloadFile(String url, String destPath, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only status 200 is accepted; any other status returns -1 before the destination file
            // is opened.
            if (connection.getResponseCode() != 200) {
                return -1;
            }
            try (InputStream in = connection.getInputStream()) {
                // The byte count from copyStream becomes the result, so an empty body gives 0.
                return copyStream(in, new File(destPath));
            }
        } catch (Exception e) {
            Log.e("DeviceUtils", "downloadFile() " + url, e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts form data and returns the reply's body; "_SSL_ERROR_" or "_CONNECTION_ERROR_" when
     * the request fails.
     */
    public static String postRequest(String url, String data, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The data must already be form-encoded, for example with urlEncode, and is sent
                // as UTF-8 bytes.
                out.write(data.getBytes("UTF-8"));
            }
            // An error status makes getInputStream throw, and that ends in _CONNECTION_ERROR_.
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } catch (SSLException e) {
            return "_SSL_ERROR_";
        } catch (Exception e) {
            Log.e("DeviceUtils", "postRequest()", e);
            return "_CONNECTION_ERROR_";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ---- preferences ----

    private static SharedPreferences.Editor editor(Context context) {
        // Each save opens a new editor; apply updates memory at once and writes to disk in the
        // background.
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    public static void saveIntSetting(String key, int value, Context context) {
        editor(context).putInt(key, value).apply();
    }

    public static void saveStringSetting(String key, String value, Context context) {
        editor(context).putString(key, value).apply();
    }

    public static void saveIntPreference(String key, int value, Context context) {
        saveIntSetting(key, value, context);
    }

    public static void saveStringPreference(String key, String value, Context context) {
        saveStringSetting(key, value, context);
    }

    public static void saveBooleanPreference(String key, boolean value, Context context) {
        editor(context).putBoolean(key, value).apply();
    }
}
