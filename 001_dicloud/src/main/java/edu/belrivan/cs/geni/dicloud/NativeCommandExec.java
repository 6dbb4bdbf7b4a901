package edu.belrivan.cs.geni.dicloud;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one native command, a line through /bin/sh or a program with its arguments, and keeps the
 * lines it printed.
 */
public class NativeCommandExec {

	private ArrayList<String> stdout = new ArrayList<String>();

	private ArrayList<String> stderr = new ArrayList<String>();

	/**
	 * Runs a command line and waits for it to end.
	 * 
	 * @param command
	 *            command line, run with /bin/sh -c
	 * @param input
	 *            text written to the command's standard input, or null for none
	 * @param workingDir
	 *            folder the command runs in, or null for the current one
	 * @param timeout
	 *            seconds after which the command is killed, 0 for no limit
	 * @param mergeStderr
	 *            true to merge standard error into standard output
	 * @return the command's exit status, -1 if it was killed on timeout
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int executeNativeCommand(String command, String input, String workingDir, int timeout,
			boolean mergeStderr) throws IOException, InterruptedException {
		return executeNativeCommand(Arrays.asList("/bin/sh", "-c", command), input, workingDir, timeout, mergeStderr);
	}

	/**
	 * Runs a program and waits for it to end. Each argument reaches the program as it is, with no
	 * shell to split it or read its special characters.
	 * 
	 * @param command
	 *            the program followed by its arguments
	 * @see #executeNativeCommand(String, String, String, int, boolean)
	 */
	public int executeNativeCommand(List<String> command, String input, String workingDir, int timeout,
			boolean mergeStderr) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(command);
		if (workingDir != null) {
			pb.directory(new File(workingDir));
		}
		File out = File.createTempFile("dicloud", ".out");
		File err = File.createTempFile("dicloud", ".err");
		pb.redirectOutput(out);
		pb.redirectError(err);
		pb.redirectErrorStream(mergeStderr);
		try {
			Process process = pb.start();
			OutputStream in = process.getOutputStream();
			if (input != null) {
				in.write(input.getBytes());
			}
			in.close();

			int status;
			if (timeout > 0 && !process.waitFor(timeout, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
				status = -1;
			} else {
				status = process.waitFor();
			}
			stdout = new ArrayList<String>(Files.readAllLines(out.toPath()));
			stderr = new ArrayList<String>(Files.readAllLines(err.toPath()));
			return status;
		} finally {
			out.delete();
			err.delete();
		}
	}

	/**
	 * @return the lines printed on standard output by the last command
	 */
	public ArrayList<String> getStdout() {
		return stdout;
	}

	/**
	 * @return the lines printed on standard error by the last command
	 */
	public ArrayList<String> getStderr() {
		return stderr;
	}
}
