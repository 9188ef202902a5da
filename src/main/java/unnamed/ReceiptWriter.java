/*
 * Records the outcome of a printed receipt as a one-line .nrb status file. writeReceipt can write
 * it into outputDirectory under a name built from fileNamePattern, beside the source file, or
 * both, as selected by the two flags. The lock semaphore is handed in from outside and released
 * after the last receipt of a source file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

public final class ReceiptWriter
{
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public boolean writeToDirectory;
    public File outputDirectory;
    public boolean writeToSourceFile;
    private String fileNamePattern;
    private String sourceFileName;
    private Semaphore lock;
	
    /**
     * A negative receiptLastFiscalNr skips both writes. The line has the form
     * OK;Z=z|NR=nr|UNIQUE_ID=nrCrt|date-time|BF=count.
     */
    public final void writeReceipt(int receiptLastFiscalNr, int zNumber, String nrCrt, boolean last, int aproximateTotalTransactions)
    {
        if (receiptLastFiscalNr >= 0)
        {
            String receiptNr = null;
            // Without the licensed feature, the NR field holds a fixed notice instead of the
            // fiscal number.
            if (LicenseManager.getInstance().hasFeature(FeatureFlag.raportareNrBonFiscalEnabled))
            {
                receiptNr = String.valueOf(receiptLastFiscalNr);
            } else
            {
                receiptNr = "Nu aveti acces la aceasta functie. Achizitionati un pachet superior";
            }
            String receiptProcessLog = "OK;Z=" + zNumber + "|NR=" + receiptNr + "|UNIQUE_ID=" + nrCrt;
            receiptProcessLog = receiptProcessLog + "|" + DateFormats.dateTimeFormat.format(new Date());
            receiptProcessLog = receiptProcessLog + "|BF=" + aproximateTotalTransactions;
            if (writeToDirectory){
				try
            	{
                    String patternPart = fileNamePattern;
                    String datePart = dateFormat.format(new Date());
                    String timePart = timeFormat.format(new Date());
                    //curatam sa nu fie contine si extensie .
                    int lastDotIndex = nrCrt.lastIndexOf(".");
                    if (lastDotIndex < 0) {
                        lastDotIndex =nrCrt.length();
                    }
                    String filePart = nrCrt.substring(0,lastDotIndex);
                    // Example: nrCrt "bon12.txt" with pattern "%%file%%_%%date%%.csv" gives
                    // "bon12_<date>.csv", and cutting at the last dot and adding .nrb gives
                    // "bon12_<date>.nrb".
                    String fileName = patternPart.replace("%%file%%", filePart).
                            replace("%%date%%", datePart).
                            replace("%%time%%", timePart);
                    //curatam sa fie pe format nume.xxx
                    lastDotIndex = fileName.lastIndexOf(".");
                    if (lastDotIndex < 0) {
                        lastDotIndex =fileName.length();
                    }
                    fileName = fileName.substring(0,lastDotIndex);
                    fileName = fileName + ".nrb";
                    FileUtils2.writeFile(outputDirectory.getAbsolutePath() + File.separator + fileName, receiptProcessLog);
            	}
            	catch (IOException e){
					// A failure here is logged and does not prevent the write beside the source
					// file.
					AppLogger.log(ReceiptPrinter2.class.getName(), e);
				}
			}
			if (writeToSourceFile){
				// Only the last extension is replaced, so "in/bon12.txt" becomes "in/bon12.nrb"
				// and a name with no dot simply gains ".nrb".
				String nrbPath = sourceFileName.lastIndexOf(".") < 0 ? sourceFileName : sourceFileName.substring(0, sourceFileName.lastIndexOf("."));
				nrbPath = nrbPath + ".nrb";
				try
				{
					FileUtils2.writeFile(nrbPath, receiptProcessLog);
				}
				catch (IOException e)
				{
					AppLogger.log(this, e);
				}
			}
        }
        // The release happens even when the receipt number is negative and nothing was written, so
        // a waiter on the source file is not left blocked.
        if (last && writeToSourceFile){
			lock.release();
		}		
    }

    /**
     * Stores the values as given. sourceFileName is needed only when writeToSourceFile is true,
     * and outputDirectory and the formats only when writeToDirectory is true.
     */
    public ReceiptWriter(SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, boolean writeToDirectory, File outputDirectory, boolean writeToSourceFile, String fileNamePattern, String sourceFileName, Semaphore lock)
    {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.writeToDirectory = writeToDirectory;
        this.outputDirectory = outputDirectory;
        this.writeToSourceFile = writeToSourceFile;
        this.fileNamePattern = fileNamePattern;
        this.sourceFileName = sourceFileName;
        this.lock = lock;
        
    }

}
