/*
 * Writes queued receipt texts to files in a directory for an external program and records what
 * that program answers. enqueue adds text to a Vector. Once the thread is started, run wakes every
 * 100 ms, takes the oldest entry, writes it to a receipt file and runs the configured command
 * there. It then waits, reads the answer and error files, appends all of it to bf.log and shows an
 * error dialog if the expected answer is missing. The constructor creates the directory and opens
 * the log but does not start the thread.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public final class ReceiptPrinterThread
  extends Thread
{
  private File directory;
  private String command;
  private String receiptFileName;
  private String answerFileName;
  private String errFileName;
  private FileWriter logWriter;
  /**
   * Holds Label objects; Vector locks each call, so enqueue can run on other threads while run
   * removes from index 0 in arrival order.
   */
  private Vector queue = new Vector();
  /**
   * Starts at 1 and grows by one after each receipt that reaches the logging step; it names
   * receipt files only when useReceiptNumber is set.
   */
  private int receiptCounter = 1;
  private boolean useReceiptNumber;
  private String expectedAnswer;
  private String receiptNumberPattern;
  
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
      File dir = new File(directory);
      if (!dir.exists()) {
        dir.mkdirs();
      }
      // The log is opened in append mode, so entries from earlier runs are kept.
      this.logWriter = new FileWriter(directory + File.separator + "bf.log", true);
    }
    catch (IOException e)
    {
      AppLogger.error(this, e);
    }
  }
  
  public final void enqueue(String receiptText)
  {
    this.queue.add(new Label(receiptText));
  }
  
  @Override
  public final void run()
  {
    for (;;)
    {
      try
      {
        sleep(100L);
      }
      catch (InterruptedException e) {}
      // An empty queue just loops back to the sleep, so a new receipt waits up to 100 ms before
      // processing starts.
      if (this.queue.size() != 0)
      {
        try
        {
          Label receipt = (Label)this.queue.remove(0);
          
          File receiptDir = new File(this.directory.getPath());
          if (receiptDir.exists())
          {
            // A plain file at the directory path is deleted, and the directory is made below. If
            // the delete fails, an error is shown but the write below is still tried.
            if ((!receiptDir.isDirectory()) && (!receiptDir.delete())) {
              Dialogs.showErrorMessage(AppWindow.window, "Stergeti fisierul " + receiptDir.getAbsolutePath() + " si " + "apoi incercati din nou", "Nu pot tipari bonul fiscal");
            }
          }
          if (!receiptDir.exists() && !receiptDir.mkdirs()) {
            Dialogs.showErrorMessage(
              AppWindow.window, "Nu am reusit crearea directorului " + receiptDir.getAbsolutePath() + ". Verificati permisiile si apoi incercati din nou", "Nu pot tipari bonul fiscal");
          }
          // With useReceiptNumber off, each receipt overwrites receiptFileName. With it on and a
          // pattern such as "bon_%%nrbon%%.txt", counter 7 is padded to five characters with '0'
          // and replaces the placeholder. Without a pattern the counter becomes a prefix, so
          // counter 3 and "bon.txt" give "3bon.txt".
          String fileName = this.receiptFileName;
          
          if (this.useReceiptNumber) {
            if (this.receiptNumberPattern != null)
            {
              String paddedCounter = CommonUtils.padString(5, this.receiptCounter + "", Character.valueOf('0'), true);
              fileName = this.receiptNumberPattern.replaceAll("%%nrbon%%", paddedCounter);
            }
            else
            {
              fileName = this.receiptCounter + this.receiptFileName;
            }
          }
          File receiptFile = new File(receiptDir.getAbsolutePath() + File.separator + fileName);
          // The answer and error files of the previous receipt are removed first, so only what is
          // written for this receipt is read back below.
          new File(receiptDir.getAbsolutePath() + File.separator + this.answerFileName).delete();
          new File(receiptDir.getAbsolutePath() + File.separator + this.errFileName).delete();
          
          FileWriter writer = new FileWriter(receiptFile);
          writer.write(receipt.getText());
          writer.close();
          
          if (StringUtils.isNotEmpty(this.command))
          {
            AppLogger.info(this, "Execut \"" + this.command + "\" din directorul \"" + this.directory.getAbsolutePath() + "\"");
            
            try
            {
              // The command is split on runs of whitespace with no quote handling and runs with
              // the receipt directory as its working directory. Its output and error are discarded
              // and its input is closed at once; waitFor blocks this thread until it exits.
              Process process = new ProcessBuilder(this.command.trim().split("\\s+")).directory(this.directory)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
              process.getOutputStream().close();
              
              int exitCode = 0;
              try
              {
                exitCode = process.waitFor();
              }
              catch (InterruptedException e)
              {
                AppLogger.error(this, e);
              }
              catch (Throwable t)
              {
                AppLogger.error(this, t);
              }
              String status = "Return status : " + exitCode;
              if (exitCode == 0) {
                status = status + " completed";
              } else {
                status = status + " Failed. See " + this.errFileName + " for details.";
              }
              AppLogger.info(this, status);
            }
            catch (IOException e)
            {
              AppLogger.error(this, e);
            }
          }
          
          // give the external program time to write its answer and error files
          Thread.sleep(4000L);
          // A read that throws IOException, for example on a missing answer or error file, leaves
          // that text empty instead of ending the receipt.
          String answerText = "";
          try
          {
            answerText = FileUtils2.readFile(receiptDir.getAbsolutePath() + File.separator + this.answerFileName);
          }
          catch (IOException e) {}
          String errorText = "";
          try
          {
            errorText = FileUtils2.readFile(receiptDir.getAbsolutePath() + File.separator + this.errFileName);
          }
          catch (IOException e) {}
          // Each log entry is "**" with the timestamp, then the receipt after "..", the answer
          // after "--" and the error text after "==".
          this.logWriter.write("** " + DateFormats.dateTimeFormat.format(new Date()) + "\n");
          this.logWriter.write("..\n" + receipt.getText() + "\n");
          this.logWriter.write("--\n" + answerText + "\n");
          this.logWriter.write("==\n" + errorText + "\n");
          this.logWriter.flush();
          AppLogger.info(this, "Printed : " + receipt.getText());
          AppLogger.info(this, "Answer : " + answerText);
          AppLogger.info(this, "Err : " + errorText);
          
          // An exception before this point skips the increment, so the next receipt reuses the
          // same number.
          this.receiptCounter += 1;
          
          // A null expectedAnswer turns the check off; otherwise the dialog appears only when
          // neither the answer text nor the error text contains it.
          if ((this.expectedAnswer != null) && (!answerText.contains(this.expectedAnswer)) && (!errorText.contains(this.expectedAnswer))) {
            Dialogs.showErrorMessage(AppWindow.window, "Answer : " + answerText + "\nErr: " + errorText, "Nu pot tipari bonul fiscal");
          }
        }
        catch (Throwable t)
        {
          // Catching Throwable keeps the loop running, so a failing receipt, already removed from
          // the queue, is dropped and the next one is processed.
          t.printStackTrace();
          AppLogger.error(this, t);
        }
      }
    }
  }
}
