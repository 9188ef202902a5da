/*
 * Builds the driver object for a named cash register model. createDevice accepts only names in
 * supportedModels, compared without regard to case. It takes the model's settings from
 * devicePropertiesCache or from conf/ecr/<model>.properties, loads the class by reflection, then
 * calls loadProperties, sets ecrDevice and calls initDriver, in that order. Class lookup,
 * instantiation and runtime failures are logged and give null, while a missing properties file is
 * only logged.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

public final class EcrFactory {

	/**
	 * Settings looked up by the model string exactly as the caller passed it. An entry found here
	 * replaces reading the file.
	 */
	public static Hashtable<String, Properties> devicePropertiesCache = new Hashtable<String, Properties>();
	private static String[] supportedModels = new String[] { 
		"datecs.Generic",
		"aclas.Generic",
		"incotex.Generic",
		"webxml.Generic",
		"datecs.NativeDP50",
		"datecs.Fprint",
		"client.Generic",
		"sapel.Generic",
		"total.Generic",
		"activa.Generic",
		"elcom.Generic",
		"elcom2.Generic",
		"orgtech.Generic",
		"elka.Generic",
		"partner.Generic",
		"optimus.Generic",
		"optimus.TangoDrv",
		"eltrade.Generic",
		"euro.Generic",
		"carat.Prima",
		"mercury.Generic",
		"chd.Generic",
		"rompos.Generic",
		"cashprn.Generic",
		"xkube.Generic",
		"optima.Generic",
		"optima.Optikey",
		"datecsgen3.Generic",
		"datecsgen3.Secondary",
		"carat.Generic",
		"datecs.NewMP55",
		"partner.P200",
		"datecsgen4.Generic",
		"datecsgen4.Dude",
	};

	public static EcrHandler createDevice(String modelString, EcrConfig ps, boolean networking) {
		if (modelString == null) {
			return null;
		}
		
		// check list of supported models
		String supportedModel = null;
		String allSupportedModels = "";
		// The loop runs over the whole list even after a match, because it also builds the comma
		// list used in the error message.
		for (int i = 0; i < supportedModels.length; i++) {
			String sp = supportedModels[i];
			if (sp.equalsIgnoreCase(modelString)) {
				supportedModel = sp;
			}
			allSupportedModels += sp + ",";
		}
		if (supportedModel == null) {
			AppLogger
					.log("EcrFactory",
							new RuntimeException(
									"Modelul cerut nu este disponibil. Va rugam incercati unul dintre : "
											+ allSupportedModels));
			return null;
		}
		
		// check that the properties file exists and is valid
		Properties p2 = devicePropertiesCache.get(modelString);
		if (p2 == null) {
			String filePath = "conf" + File.separator + "ecr" + File.separator
					+ modelString + ".properties";
			try (FileInputStream in = new FileInputStream(filePath)) {
				Properties loaded = new Properties();
				loaded.load(in);
				p2 = loaded;
			} catch (IOException e) {
				AppLogger
						.log(
								"EcrFactory",
								new RuntimeException(
										"Fisierul "
												+ filePath
												+ " este necesar. Contactati suportul tehnic"));
			}
		}
		
		// create the instance
		String packageName = "ro.ixsanix.ecr";
		EcrHandler res = null;
		
		try {
			// For example, datecs.Generic resolves to ro.ixsanix.ecr.datecs.Generic. That class
			// needs a public no-argument constructor, and it must be an EcrHandler or the cast
			// throws.
			Object ecrObj = Class.forName(packageName + "." + supportedModel).newInstance();
			res = (EcrHandler) ecrObj;
			res.loadProperties(p2);
			res.ecrDevice = ps;
			
			try {
			      System.out.println("starting Web server");
			} catch (Exception e) {
			   AppLogger.log(res, e);
			}
			res.initDriver(false);
		} catch (ClassNotFoundException e) {
			AppLogger.log("EcrFactory", e);
		} catch (InstantiationException e) {
			AppLogger.log("EcrFactory", e);
		} catch (IllegalAccessException e) {
			AppLogger.log("EcrFactory", e);
		}
		
		catch (RuntimeException e) {
			AppLogger.log("EcrFactory", e);
			// a handler whose settings could not be loaded is not handed out half built
			res = null;
		}
		return res;
	}

}
