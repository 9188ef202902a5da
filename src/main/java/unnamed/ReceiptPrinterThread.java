package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Worker thread that prints queued receipt texts. Each one is written to a file in the directory,
 * the optional command is run there, and the answer and error files it leaves are read back and
 * logged.
 */
public final class ReceiptPrinterThread
  extends Thread
{
  private File directory;
  private String command;
  private String receiptFileName;
  private String answerFileName;
  private String errFileName;
  private FileWriter logWriter;
  private Vector queue = new Vector();
  private int receiptCounter = 1;
  private boolean useReceiptNumber;
  private String expectedAnswer;
  private String receiptNumberPattern;
  
  /**
   * Arguments in order: directory, command, receipt file name, answer file name, error file name,
   * whether to number receipts, the expected answer, and the receipt name pattern.
   */
  public ReceiptPrinterThread(String directory, String command, String receiptFileName, String answerFileName, String errFileName, boolean useReceiptNumber, String expectedAnswer, String receiptNumberPattern)
  {
    this.directory = new File(directory);
    this.command = command;
    this.receiptFileName = receiptFileName;
    this.answerFileName = answerFileName;
    this.errFileName = errFileName;
    this.useReceiptNumber = useReceiptNumber;
    this.expectedAnswer = expectedAnswer;
    this.receiptNumberPattern = receiptNumberPattern;
    try
    {
      File localFile = new File(directory);
      if (!localFile.exists()) {
        localFile.mkdirs();
      }
      // Appends to bf.log in the receipt directory. If opening fails, logWriter stays null, and
      // each job's log step then throws into run's catch-all.
      this.logWriter = new FileWriter(directory + File.separator + "bf.log", true);
    }
    catch (IOException localIOException)
    {
      AppLogger.error(this, localIOException);
    }
  }
  
  public final void enqueue(String receiptText)
  {
    // The queue is a Vector, so each add is synchronized against the worker's remove.
    this.queue.add(new Label(receiptText));
  }
  
  @Override
  public final void run()
  {
    // Polls every 100 ms and takes the oldest receipt first.
    for (;;)
    {
      try
      {
        sleep(100L);
      }
      catch (InterruptedException localInterruptedException) {}
      if (this.queue.size() != 0)
      {
        try
        {
          Label localReceiptText = (Label)this.queue.remove(0);
          
          File localFile = new File(this.directory.getPath());
          if (localFile.exists())
          {
            // A plain file at the directory path is deleted, and the directory is made below. If
            // the delete fails, an error is shown but the write below is still tried.
            if ((!localFile.isDirectory()) && (!localFile.delete())) {
              Dialogs.showErrorMessage(AppWindow.window, "Stergeti fisierul " + localFile.getAbsolutePath() + " si " + "apoi incercati din nou", "Nu pot tipari bonul fiscal");
            }
          }
          if (!localFile.exists() && !localFile.mkdirs()) {
            Dialogs.showErrorMessage(
              AppWindow.window, "Nu am reusit crearea directorului " + localFile.getAbsolutePath() + ". Verificati permisiile si apoi incercati din nou", "Nu pot tipari bonul fiscal");
          }
          String str1 = this.receiptFileName;
          
          // With a pattern, "%%nrbon%%" is replaced by the counter padded with '0' to 5
          // characters. Without one, the counter is prefixed: counter 3 and "bon.txt" give
          // "3bon.txt".
          if (this.useReceiptNumber) {
            if (this.receiptNumberPattern != null)
            {
              String str2 = CommonUtils.padString(5, this.receiptCounter + "", Character.valueOf('0'), true);
              str1 = this.receiptNumberPattern.replaceAll("%%nrbon%%", str2);
            }
            else
            {
              str1 = this.receiptCounter + this.receiptFileName;
            }
          }
          // Without numbering, every receipt reuses the same name, and FileWriter truncates the
          // previous file.
          File localFile1 = new File(localFile.getAbsolutePath() + File.separator + str1);
          // The answer and error files of the previous receipt are removed first, so only what is
          // written for this receipt is read back below.
          new File(localFile.getAbsolutePath() + File.separator + this.answerFileName).delete();
          new File(localFile.getAbsolutePath() + File.separator + this.errFileName).delete();
          
          FileWriter localFileWriter = new FileWriter(localFile1);
          localFileWriter.write(localReceiptText.getText());
          localFileWriter.close();
          
          if (StringUtils.isNotEmpty(this.command))
          {
            AppLogger.info(this, "Execut \"" + this.command + "\" din directorul \"" + this.directory.getAbsolutePath() + "\"");
            
            try
            {
              // The command runs with the receipt directory as its working directory. waitFor
              // blocks this thread until the command exits.
              Process localProcess = new ProcessBuilder(this.command.trim().split("\\s+")).directory(this.directory)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
              localProcess.getOutputStream().close();
              
              int i = 0;
              try
              {
                i = localProcess.waitFor();
              }
              catch (InterruptedException localInterruptedException1)
              {
                AppLogger.error(this, localInterruptedException1);
              }
              catch (Throwable localThrowable1)
              {
                AppLogger.error(this, localThrowable1);
              }
              String str3 = "Return status : " + i;
              if (i == 0) {
                str3 = str3 + " completed";
              } else {
                str3 = str3 + " Failed. See " + this.errFileName + " for details.";
              }
              AppLogger.info(this, str3);
            }
            catch (IOException localIOException)
            {
              AppLogger.error(this, localIOException);
            }
          }
          
          // give the external program time to write its answer and error files
          Thread.sleep(4000L);
          // A missing or unreadable answer or error file is treated as empty.
          String str5 = "";
          try
          {
            str5 = FileUtils2.readFile(localFile.getAbsolutePath() + File.separator + this.answerFileName);
          }
          catch (IOException localIOException4) {}
          String str6 = "";
          try
          {
            str6 = FileUtils2.readFile(localFile.getAbsolutePath() + File.separator + this.errFileName);
          }
          catch (IOException localIOException5) {}
          // Each log entry is "**" timestamp, ".." receipt, "--" answer, "==" error.
          this.logWriter.write("** " + DateFormats.dateTimeFormat.format(new Date()) + "\n");
          this.logWriter.write("..\n" + localReceiptText.getText() + "\n");
          this.logWriter.write("--\n" + str5 + "\n");
          this.logWriter.write("==\n" + str6 + "\n");
          this.logWriter.flush();
          AppLogger.info(this, "Printed : " + localReceiptText.getText());
          AppLogger.info(this, "Answer : " + str5);
          AppLogger.info(this, "Err : " + str6);
          
          // The counter only advances when a job gets this far. A job that throws earlier leaves
          // the next receipt on the same number.
          this.receiptCounter += 1;
          
          // A null expectedAnswer turns this check off. A match in either file counts as success.
          if ((this.expectedAnswer != null) && (!str5.contains(this.expectedAnswer)) && (!str6.contains(this.expectedAnswer))) {
            Dialogs.showErrorMessage(AppWindow.window, "Answer : " + str5 + "\nErr: " + str6, "Nu pot tipari bonul fiscal");
          }
        }
        catch (Throwable localThrowable2)
        {
          // Catching everything keeps the loop alive after a failed receipt.
          localThrowable2.printStackTrace();
          AppLogger.error(this, localThrowable2);
        }
      }
    }
  }
}
