package ro.ixsanix.ecr.optima;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Non-fiscal text files handed to the Optima driver as its non-fiscal watcher hands them: each is
 * moved to the destination mask with its own number.
 */
class GenericTest {

	@TempDir
	Path dir;

	@Test
	void eachNonFiscalFileIsMovedUnderTheNextNumber() throws Exception {
		Properties props = new Properties();
		props.put("ecrDirectory", dir.toString());
		Generic optima = new Generic();
		optima.loadProperties(props);
		Path text = dir.resolve("nefiscal.txt");

		Files.writeString(text, "Comanda masa 4");
		optima.printNonFiscalFile(text.toString());
		Files.writeString(text, "Comanda masa 5");
		optima.printNonFiscalFile(text.toString());

		assertEquals("Comanda masa 4", Files.readString(dir.resolve("Online_nf_1.txt")));
		assertEquals("Comanda masa 5", Files.readString(dir.resolve("Online_nf_2.txt")));
	}
}
