/*
 * Checks that a shell line keeps its quoting, that output and error are captured separately unless
 * merged, that input, working folder and exit status come through, and that a timeout returns -1.
 */
package edu.belrivan.cs.geni.dicloud;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NativeCommandExecTest {

	@Test
	public void runsAShellLineAndKeepsItsOutputApart() throws Exception {
		NativeCommandExec exec = new NativeCommandExec();
		// The double space survives because the shell, not the caller, splits the quoted line.
		assertEquals(3, exec.executeNativeCommand("echo \"a  b\" one; echo err >&2; exit 3", null, null, 0, false));
		assertEquals(Arrays.asList("a  b one"), exec.getStdout());
		assertEquals(Arrays.asList("err"), exec.getStderr());
	}

	@Test
	public void honoursInputFolderMergeAndTimeout() throws Exception {
		NativeCommandExec exec = new NativeCommandExec();
		assertEquals(0, exec.executeNativeCommand("cat; pwd; echo err >&2", "in\n", "/", 0, true));
		assertEquals(Arrays.asList("in", "/", "err"), exec.getStdout());
		assertEquals(-1, exec.executeNativeCommand("sleep 10", null, null, 1, false));
	}
}
