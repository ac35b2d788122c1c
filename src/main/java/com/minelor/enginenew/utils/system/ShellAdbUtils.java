/*
 * Starts sh, or su when isRoot is true, and writes the command and then exit to its stdin. It then
 * reads stdout and stderr to the end and waits for the exit code. The result code stays -1 if any
 * step throws, and the messages keep whatever was read before that.
 */
package com.minelor.enginenew.utils.system;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Runs a command in a shell (sh, or su when root is asked for) and collects its output.
 */
public class ShellAdbUtils {
    private static final String TAG = "ShellAdbUtils";

    public static CommandResult execCommand(String command, boolean isRoot) {
        int result = -1;
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            // The trailing exit makes the shell quit after the command, so both output streams
            // reach their end and waitFor returns.
            os.writeBytes("\nexit\n");
            os.flush();
            os.close();
            readAll(new BufferedReader(new InputStreamReader(process.getInputStream())), successMsg);
            readAll(new BufferedReader(new InputStreamReader(process.getErrorStream())), errorMsg);
            result = process.waitFor();
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg.toString(), errorMsg.toString());
    }

    private static void readAll(BufferedReader reader, StringBuilder out) throws Exception {
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line gets a newline back, including the last, so output "a" comes back as
            // "a\n".
            out.append(line).append('\n');
        }
        reader.close();
    }

    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
