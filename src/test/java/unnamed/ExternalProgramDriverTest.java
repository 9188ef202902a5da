package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job J22: a driver that prints through an outside program (orgtech), built by EcrFactory: each
 * job is written to the receipt folder, the program is run there, and the answer it leaves is
 * read back into bf.log.
 */
class ExternalProgramDriverTest {

	@Test
	void theAnswerOfTheJobBeforeIsNotReadAsThisJobsAnswer(@TempDir Path dir) throws Exception {
		Properties props = new Properties();
		props.put("ecrDirectory", dir.toString());
		props.put("ecrSystemPrefix", "");
		props.put("ecrExeFile", "true");
		props.put("ecrItemsFile", "bon.txt");
		props.put("ecrLogFile", "answer.txt");
		props.put("ecrErrFile", "err.txt");
		props.put("expectedReply", "OK");
		EcrFactory.devicePropertiesCache.put("orgtech.Generic", props);
		try {
			EcrHandler driver = EcrFactory.createDevice("orgtech.Generic", null, false);
			Files.writeString(dir.resolve("answer.txt"), "OK");
			driver.startPrinting();
			driver.moveCash(10.5);
			Path log = dir.resolve("bf.log");
			DeviceTestBase.waitFor(() -> Files.exists(log) && read(log).contains("==\n"));
			// the program wrote no answer for this job
			assertTrue(read(log).contains("I;1;") && read(log).contains("--\n\n==\n"), read(log));
		} finally {
			EcrFactory.devicePropertiesCache.remove("orgtech.Generic");
		}
	}

	private static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (Exception e) {
			return "";
		}
	}
}
