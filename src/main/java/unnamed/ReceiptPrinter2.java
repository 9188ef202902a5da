/*
 * Saves the response text for a processed receipt to files and reports its messages to the
 * device-event log of an EcrMainDaemon. printReceipt builds the text with FiscalReceiptParser and
 * writes it either next to the command file or into outputFolder under a pattern-built name, and
 * optionally also to a default file. It then logs every ERROR and WARNING entry, per receipt line
 * and global. If an ERROR was logged and the prevalidation state is not FARA_PREVALIDARE, it also
 * logs a cancellation notice, calls ecrDaemon.onStart and shows a message through the
 * PropertyStore. getOutputFilePath derives a path from the same fields, and sendHttpPost is a
 * standalone helper.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import ro.ixsanix.ecr.EcrMainDaemon;

public final class ReceiptPrinter2 {

    boolean saveToFile;

    Properties config;

    String outputDirectory;

    File outputFolder;

    /**
     * Template whose %%file%%, %%date%%, %%time%% and %%ext%% placeholders become the command file
     * name, the formatted current date and time, and the extension.
     */
    String fileNamePattern;

    SimpleDateFormat dateFormat;

    SimpleDateFormat timeFormat;

    /**
     * Independent of saveToFile, so the same text can go to both places.
     */
    boolean saveToDefaultFile;

    String defaultFilePath;

    private EcrMainDaemon ecrDaemon;

    /**
     * Must name a PrevalidationType constant, since printReceipt passes it to valueOf once an
     * ERROR has been logged.
     */
    private String stateName;

    private PropertyStore uiController;

    public final void printReceipt(Map<Integer, Vector<Map<MessageLevel, ReceiptError>>> responseByType,
        String receiptText, String fiscalNumber, String fileName, 
        Vector<Map<MessageLevel, ReceiptError>> globalErrors, String extension) {
        String text = FiscalReceiptParser.buildResponseText(responseByType, receiptText, fiscalNumber, globalErrors);
        System.out.println(text);
        // Set by any logged ERROR, whether per line or global, and checked after both loops.
        boolean raportatError = false;
        try {
            if (saveToFile) {
                String currentPath = "";
                //daca se pune raspunsul langa fisierul de proces
                if (Boolean.parseBoolean(config.getProperty(ConfigKey.answerInTheSameFile.toString()))) {
                    // For example outputDirectory "in", fileName "bon1" and extension "txt" give
                    // "in/bon1.txt" on a '/' separator system.
                    currentPath = outputDirectory + File.separator + fileName + "." + extension;
                } else {
                    //daca se pune raspunsul de unde stie masinutoiul
                    currentPath = outputFolder.getAbsolutePath() + File.separator;
            		String name = fileNamePattern;
					String date = dateFormat.format(new Date());
					String time = timeFormat.format(new Date());
					// For example the pattern "%%file%%.%%ext%%" with "bon1" and "txt" gives
					// "bon1.txt" inside outputFolder.
					name = name.replace("%%file%%", fileName).replace("%%date%%", date).replace("%%time%%", time).replace("%%ext%%", extension);
					currentPath += name;
                }
                FileUtils2.writeFile(currentPath, text);                
            }
            if (saveToDefaultFile) {
                FileUtils2.writeFile(defaultFilePath, text);
            }
        } catch (IOException e) {
            // The IOException skips any write still pending, including the default-file write if
            // the first write failed, but message logging below still runs.
            AppLogger.logException(this, e);
        }
        for (Integer currentLine : responseByType.keySet()) {
            Vector<Map<MessageLevel, ReceiptError>> lineMessages = responseByType.get(currentLine);
            if (lineMessages.size() > 0) {
                for (Map<MessageLevel, ReceiptError> errorMap : lineMessages) {
                    for (MessageLevel errType : errorMap.keySet()) {
                    	// Only ERROR and WARNING cases exist, so entries of any other level are
                    	// not logged; each logged entry is prefixed with its line, as in "3:
                    	// <text>".
                    	switch(errType){			
					        case ERROR:
                    		   ecrDaemon.logDeviceEvent(currentLine + ": " + errorMap.get(errType).toString(), MessageLevel2.ERROR);
            		           raportatError = true;
					        break;
            		        case WARNING: {            		          
								ecrDaemon.logDeviceEvent(currentLine + ": " + errorMap.get(errType).toString(), MessageLevel2.WARNING);
        		            }
					        break;
                    	}
                    }
                }
            }
        }

        // Global messages carry no line prefix, and globalErrors must not be null because it is
        // iterated directly.
        for (Map<MessageLevel, ReceiptError> errorMap : globalErrors) {
            for (MessageLevel errType : errorMap.keySet()) {
            	switch(errType){			
		        case ERROR:
            		ecrDaemon.logDeviceEvent(errorMap.get(errType).toString(), MessageLevel2.ERROR);
            		raportatError = true;
		        break;
            		              
		        case WARNING:{            		          
						ecrDaemon.logDeviceEvent(errorMap.get(errType).toString(), MessageLevel2.WARNING);
            		        }
		        break;
            	}                    	
             }
        }
	    // The && short-circuits, so valueOf runs only when an ERROR was reported.
	    if(raportatError && PrevalidationType.valueOf(stateName) != PrevalidationType.FARA_PREVALIDARE){
			String script1Msg = "BON ANULAT: "+fileName+" ("+DateFormats.dateTimeFormat.format(new Date())+")";
			ecrDaemon.logDeviceEvent(script1Msg, MessageLevel2.ERROR);
			String script2Msg = "------ Contactati suportul tehnic AL PROGRAMULUI DE GESTIUNE-VANZARE ------- ";
			ecrDaemon.logDeviceEvent(script2Msg, MessageLevel2.ERROR);
   			ecrDaemon.logDeviceEvent(".", MessageLevel2.ERROR);
			ecrDaemon.onStart();
			uiController.showMessageOnFrame("Bon anulat. Detalii in fereastra de mesaje. ", MessageKind.ERROR);
    		}
  
    }
    
    public ReceiptPrinter2(boolean saveToFile, Properties config, String outputDirectory, File outputFolder,
    		String fileNamePattern, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat,
    		boolean saveToDefaultFile, String defaultFilePath, EcrMainDaemon ecrDaemon, String stateName,
    		PropertyStore uiController) {
    	this.saveToFile = saveToFile;
        this.config = config;
        this.outputDirectory = outputDirectory;
        this.outputFolder = outputFolder;
        this.fileNamePattern = fileNamePattern;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.saveToDefaultFile = saveToDefaultFile;
        this.defaultFilePath = defaultFilePath;
    	this.ecrDaemon = ecrDaemon;
    	this.stateName = stateName;
    	this.uiController = uiController;
    }

	/**
	 * The absolute path printReceipt writes the answer of the command file name.ext to, so the
	 * caller can tell whether the answer replaces the command file itself.
	 */
	public final String getOutputFilePath(String name, String extension) {
		// The same-file setting is checked first, as in printReceipt.
		if (Boolean.parseBoolean(config.getProperty(ConfigKey.answerInTheSameFile.toString()))) {
			return new File(outputDirectory, name + "." + extension).getAbsolutePath();
		}
		if (saveToFile) {
			// Date and time are formatted anew here, so the name matches the one printReceipt
			// wrote only while both formatted values are unchanged.
			return new File(outputFolder, fileNamePattern.replace("%%file%%", name).replace("%%date%%", dateFormat.format(new Date()))
					.replace("%%time%%", timeFormat.format(new Date())).replace("%%ext%%", extension)).getAbsolutePath();
		}
		// Reached when neither the same-file setting nor saveToFile is on.
		return new File(defaultFilePath).getAbsolutePath();
	}

	public static String sendHttpPost(String fullUrl) {
		String urlStr = fullUrl.substring(0, fullUrl.indexOf("?"));
		String dataStr = fullUrl.substring(fullUrl.indexOf("?") + 1);
        String response = null;
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            // A 20-second connect or read timeout raises an IOException, which the catch below
            // turns into a null result.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.getReadTimeout();
            conn.getConnectTimeout();
            // Enabling output makes the connection send dataStr as the request body, which for
            // HTTP turns the request into a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataStr);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Only the first response line is kept; an empty response leaves it null.
            line = rd.readLine();
			response = line;
            wr.close();
            rd.close();
		} catch (IOException ex) {
			// The log shows only the address part, not the posted data.
			AppLogger.logError("HttpUtils", "Exception for address : " + urlStr);
        }
		return response;
    }

    public static synchronized ReceiptPrinter2 getInstance() {
        return null;
    }
}
