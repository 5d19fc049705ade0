/*
 * Starts a fresh shell process for every call, passing the command through -c, so no state carries
 * over between runs; the two Shell instances differ only in the program they start. ShellResult
 * carries standard output, error text and exit code, and only exit code 0 counts as success.
 */
package com.ixvedex.droidvpn;

import android.util.Log;

import java.io.InputStream;

/**
 * Runs one command line to its end in a root shell (su) or a user shell (sh) and collects what it
 * printed.
 */
public class RootShell {

    public static class ShellResult {
        public String output = "";
        public String error = "";
        public int exitCode = -1;

        public boolean isSuccess() {
            return exitCode == 0;
        }
    }

    public static class Shell {
        private final String shell;

        Shell(String shell) {
            this.shell = shell;
        }

        /**
         * Waits for the command and everything it left holding its output to finish. A shell that
         * cannot start gives a result with its error text and exit code -1.
         */
        public ShellResult run(String command) {
            ShellResult result = new ShellResult();
            try {
                final Process process = new ProcessBuilder(shell, "-c", command).start();
                // Closing stdin at once means a command that reads input sees end of input instead
                // of waiting.
                process.getOutputStream().close();
                final InputStream errorStream = process.getErrorStream();
                final String[] error = {""};
                // Standard error is drained on its own thread while stdout is read here, so
                // neither pipe can fill up and stall the process.
                Thread errorReader = new Thread() {
                    @Override
                    public void run() {
                        try {
                            error[0] = DeviceUtils.readAll(errorStream);
                        } catch (Exception ignored) {
                        }
                    }
                };
                errorReader.start();
                result.output = DeviceUtils.readAll(process.getInputStream());
                result.exitCode = process.waitFor();
                // join makes sure error[0] has been fully written before it is copied into the
                // result.
                errorReader.join();
                result.error = error[0];
            } catch (Exception e) {
                Log.e("RootShell", "run() " + shell, e);
                // String.valueOf turns a null exception message into the text null, so error never
                // holds null.
                result.error = String.valueOf(e.getMessage());
            }
            return result;
        }
    }

    public final Shell rootShell = new Shell("su");
    public final Shell userShell = new Shell("sh");
}
