/*
 * Exercises LicenseManager, the reseller key, the daily receipt limit and the licence request path
 * with inputs that must be refused. The manager is a singleton, so noLicence resets its edition
 * and licence type before and after each test. setLicense reaches the private setter to put a
 * licensed state in memory. allocate builds an instance without running its constructor when a
 * test needs the object but not its construction.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.ixsanix.ecr.EcrMainDaemon;
import ro.ixsanix.ecr.EcrMainGuiImpl;
import sun.misc.Unsafe;

/**
 * The licence checks refuse what does not pass, and the features follow the edition. No passing
 * licence or key is made here: the licensed states are set in memory.
 */
class LicensingTest {

	static final String SERIAL = "DT0123456789";
	static final String CUI = "12345678";

	/** A licence-shaped file for SERIAL and CUI whose checksum was not made from its fields. */
	static final String FORGED = "{\"bdID\":\"" + CUI + "\",\"clientName\":\"x\",\"pcName\":\"FW-" + SERIAL + "\","
			+ "\"commonAttr\":{\"cui\":\"" + CUI + "\"},\"attributes\":{\"Licenta_App\":[{\"hdd_id\":\"" + SERIAL + "\","
			+ "\"sequence\":\"5\",\"data_expirare\":\"2099-12-31\",\"tip_aplicatie\":\"fiscalWireUltimate\",\"main_version\":\"1\"}]},"
			+ "\"checksum\":\"0123456789abcdef\"}";

	/**
	 * The shared singleton, so state left here would be seen by other test classes.
	 */
	LicenseManager manager = LicenseManager.getInstance();

	void setLicense(Edition edition, LicenseState state) throws Exception {
		// The private setter; passing null for both arguments clears the edition.
		Method setLicense = LicenseManager.class.getDeclaredMethod("setLicense", Edition.class, LicenseState.class);
		setLicense.setAccessible(true);
		setLicense.invoke(manager, edition, state);
	}

	@BeforeEach
	@AfterEach
	void noLicence() throws Exception {
		// Runs both before and after each test, so every test starts and ends with no licence.
		setLicense(null, null);
		manager.licenseType = null;
	}

	static Object allocate(Class<?> type) throws Exception {
		Field u = Unsafe.class.getDeclaredField("theUnsafe");
		u.setAccessible(true);
		return ((Unsafe) u.get(null)).allocateInstance(type);
	}

	@Test
	void detectionMovesForgedAndMalformedLicencesAsideAndLoadsNone(@TempDir Path dir) throws Exception {
		Path licenses = Files.createDirectories(dir.resolve("licenses"));
		Files.writeString(licenses.resolve("forged.json"), FORGED);
		Files.writeString(licenses.resolve("broken.json"), "{\"attributes\": [");

		// Both files fail to load, so the first message reports that no valid licence was found.
		Vector<String> messages = manager.loadLicenses(SERIAL, CUI, licenses.toString());

		assertTrue(messages.get(0).startsWith("Nu am gasit nici o licenta valida"), messages.toString());
		// Rejected files are moved into an invalidfiles subfolder rather than left in place.
		assertTrue(Files.exists(licenses.resolve("invalidfiles/forged.json")));
		assertTrue(Files.exists(licenses.resolve("invalidfiles/broken.json")));
		assertNull(manager.licenseType);
		assertFalse(manager.hasFeature(FeatureFlag.printBonFiscal));
	}

	@Test
	void forgedResellerKeyFailsItsChecksum(@TempDir Path dir) throws Exception {
		Path key = Files.writeString(dir.resolve("reseller_key.json"),
				"{\"rootEntityLicensingNode\":\"root\",\"resellerLicensingNode\":\"0001\",\"onlineOrderUrl\":\"*=http://127.0.0.1/\","
						+ "\"checksum\":\"0123456789abcdef\"}");
		// The key still parses and its fields are readable; only the checksum check fails.
		ResellerInfo reseller = Dialogs.fromJsonFile(key.toString(), null);
		assertEquals("0001", reseller.getResellerLicensingNode());
		assertFalse(reseller.verifyChecksum());
	}

	@Test
	void editionGatesTheFeaturesCumulatively() throws Exception {
		setLicense(Edition.fiscalWirePro, new LicenseState());
		assertTrue(manager.hasFeature(FeatureFlag.xmlReportsEnabled));
		// Editions are cumulative: Pro holds its own features and those of Basic, but not those of
		// Ultimate.
		assertTrue(manager.hasFeature(FeatureFlag.xzReportsEnabled), "Pro includes the Basic features");
		assertFalse(manager.hasFeature(FeatureFlag.posIntegrationEnabled), "an Ultimate feature");

		setLicense(Edition.fiscalWireBasic, new LicenseState());
		assertEquals(Edition.fiscalWireBasic, manager.licenseType);
		assertTrue(manager.hasFeature(FeatureFlag.printBonFiscal));
		// Setting a lower edition removes the higher edition's features, so features are rebuilt
		// on each change.
		assertFalse(manager.hasFeature(FeatureFlag.xmlReportsEnabled), "the Pro features are gone");
	}

	@Test
	void withoutTheLimitFeatureTheReceiptsOfTheDayRunOut() throws Exception {
		AppState state = AppState.createInstance(new String[0]);
		Field remaining = AppState.class.getDeclaredField("remainingReceipts");
		remaining.setAccessible(true);
		// With one receipt left, the first check uses it up and the second is refused.
		remaining.set(state, 1);
		assertTrue(state.canPrintReceipt());
		assertFalse(state.canPrintReceipt());

		setLicense(Edition.fiscalWireBasic, new LicenseState());
		// A Basic licence lifts the limit, so printing is allowed again even with none remaining.
		assertTrue(state.canPrintReceipt());
	}

	@Test
	void headlessModeRefusesToRequestALicence() throws Exception {
		Verifier headless = (EcrMainDaemon) allocate(EcrMainDaemon.class);
		// A headless daemon cannot ask for a trial licence, so verify returns false.
		assertFalse(headless.verify(LicenseOperation.trial, SERIAL, CUI));
	}

	@Test
	void aRequestTheLicenceStoreRefusesIsReportedAsNotSent() throws Exception {
		LicenseData licence = LicenseRequests.parseLicense(FORGED);
		// The request carries SERIAL, and the licence comes from the forged file.
		FieldParts request = new FieldParts(new StringBuffer("0"), new StringBuffer("30"), new StringBuffer("30"), SERIAL);
		WarningNotifier notifier = new WarningNotifier((EcrMainGuiImpl) allocate(EcrMainGuiImpl.class));
		Vector<String> errors = new Vector<String>();

		assertFalse(LicenseRequests.handleLicenseRequest(LicenseOperation.trialBG, licence, request, new ResellerInfo(), notifier,
				null, new GuiHolder(notifier.gui), errors));
		// The file is checked in the working directory; when the request is refused, no request
		// file is written.
		assertFalse(new File("licenserequest_fiscalwire_trial.txt").exists());
	}
}
