/*
 * Runs NoopMain in its own JVM inside a temporary folder with two arguments, one holding a space,
 * and checks that noop.log there records the count and each argument quoted with its index.
 */
package ro.prinezo.utils.noarch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoopMainTest {

	@Test
	void logsTheArgumentCountAndEachArgumentWithItsIndex(@TempDir Path dir) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), NoopMain.class.getName(), "a", "b c")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is drained so the child cannot block on a full pipe before waitFor.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		String log = Files.readString(dir.resolve("noop.log"));
		assertTrue(log.contains("with params (2)"), log);
		assertTrue(log.contains("0 = \"a\""), log);
		assertTrue(log.contains("1 = \"b c\""), log);
	}
}
