/*
 * Runs EcrMainHeadless in a separate JVM whose working directory is a temporary folder, then
 * checks what the run leaves there: fiscalwire.log, the logs archive, the bonuri folder and the
 * PID file. config writes the minimal settings the start reads, and start launches the process,
 * waits for it and returns its combined output. Each test lays down files first (an old log, a
 * blank PID file, or a PID file naming a live process), then calls start and reads the new log.
 * Each run must exit with code 0, including the one that is refused early.
 */
package ro.ixsanix.ecr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The headless start as a user runs it, in a folder of its own: it stops at the reseller-key
 * check, and a second instance is refused while the first one's PID is alive.
 */
class EcrMainHeadlessTest {

	private static String start(Path dir) throws Exception {
		// The child uses the test's own java binary and classpath; running it in the temporary
		// folder makes its relative paths (conf/, fiscalwire.log, logs/, bonuri/) resolve there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), EcrMainHeadless.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; if the
		// exit code is not 0, that output becomes the assertion message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	private static Path config(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		// Only the model and a LAN port are set, which is enough for the start to reach the
		// reseller-key check.
		return Files.writeString(dir.resolve("conf/ecr.properties"), "ECR_TYPE=Datecs_NOI_2018_WP_50\necrPort=tcp=127.0.0.1=1\n");
	}

	@Test
	void startArchivesOldLogsReadsTheBuildAndStopsAtTheResellerKeyCheck(@TempDir Path dir) throws Exception {
		config(dir);
		// This stands for a log left by an earlier run; the walk at the end expects it to be found
		// under logs/.
		Files.writeString(dir.resolve("fiscalwire.log"), "an older run\n");
		start(dir);
		String log = Files.readString(dir.resolve("fiscalwire.log"));
		assertTrue(log.contains("App version : 1"), log);
		assertTrue(log.contains("Lipsa fisier reseller_key.json"), log);
		assertTrue(log.contains("\"mode\":\"RESIDENT\""), log);
		assertTrue(Files.isDirectory(dir.resolve("bonuri")));
		try (Stream<Path> archived = Files.walk(dir.resolve("logs"))) {
			assertTrue(archived.anyMatch(f -> f.getFileName().toString().equals("fiscalwire.log")));
		}
		assertFalse(Files.exists(dir.resolve("fiscalwire_pid.json")), "the PID file is removed at exit");
	}

	@Test
	void aBlankPidFileIsReplacedAndTheStartGoesOn(@TempDir Path dir) throws Exception {
		config(dir);
		// A PID file holding only a newline must not count as a running instance; the start goes
		// on to the same reseller-key stop.
		Files.writeString(dir.resolve("fiscalwire_pid.json"), "\n");
		start(dir);
		String log = Files.readString(dir.resolve("fiscalwire.log"));
		assertTrue(log.contains("\"mode\":\"RESIDENT\""), log);
		assertTrue(log.contains("Lipsa fisier reseller_key.json"), log);
	}

	@Test
	void secondStartIsRefusedWhileThePidFileNamesALiveProcess(@TempDir Path dir) throws Exception {
		config(dir);
		// The JSON names the test JVM's own pid, which stays alive for the whole child run, so the
		// child must treat it as a running instance.
		String running = "{\"processId\":" + ProcessHandle.current().pid() + ",\"startedAt\":\"x\",\"mode\":\"RESIDENT\"}";
		Files.writeString(dir.resolve("fiscalwire_pid.json"), running);
		start(dir);
		String log = Files.readString(dir.resolve("fiscalwire.log"));
		assertTrue(log.contains("ruleaza deja"), log);
		// The refusal comes before the reseller-key check, so that message is absent and the PID
		// file is left exactly as written.
		assertFalse(log.contains("reseller_key.json"), log);
		assertEquals(running, Files.readString(dir.resolve("fiscalwire_pid.json")));
	}
}
