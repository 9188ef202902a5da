/*
 * Guards against a second running instance through a JSON PID file in the application directory.
 * managePidFile reads any existing file, parses it with Gson and checks whether the recorded
 * process is still alive, using kill -0 on Linux and macOS or a tasklist scan on Windows. If the
 * process is alive, the callback receives the old record. Otherwise the file is rewritten with
 * content the callback builds from this JVM's PID. A written file is removed at JVM exit through
 * both deleteOnExit and a PidFileDeleter shutdown hook. killProcess chooses a platform kill
 * command the same way.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ro.ixsanix.ecr.EcrPidJsonBean;

public class PidFileUtil {

    /**
     * Reads the PID from the runtime MXBean name, which has the form pid@host, so "1234@box" gives
     * 1234. If there is no "@" or the prefix is not a number, it tries reflection on a private jvm
     * field and its getProcessId method instead. If that also fails, it returns -1.
     */
    private static int getPid() {
        String JVM = null;
        try {

            JVM = ManagementFactory.getRuntimeMXBean().getName();
            if (JVM.contains("@")) {
                int pid = Integer.parseInt(JVM.split("@")[0]);
                AppLogger.info(PidFileUtil.class, "Java Process PID is " + pid);
                return pid;
            } else {
                throw new Exception("Cannot find pid from string: " + JVM);
            }
        } catch (Exception e) {
            // fallback
            AppLogger.error(PidFileUtil.class, "Retrieving Java Process PID failed with first method, trying second ...");

            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                // This reflection needs a field and method that the runtime class may lack; any
                // failure here is swallowed and leads to -1.
                Field jvmField = runtime.getClass().getDeclaredField("jvm");
                jvmField.setAccessible(true);
                Object jvmObj = jvmField.get(runtime);
                Method getProcessId = jvmObj.getClass().getDeclaredMethod("getProcessId");
                getProcessId.setAccessible(true);
                int pid = (Integer) getProcessId.invoke(jvmObj);

                AppLogger.info(PidFileUtil.class, "Java Process iD is " + pid);
                return pid;
            } catch (Exception ee) {
            }
        }
        return -1;
    }

    /**
     * Linux and macOS share the kill -9 path, and Windows uses taskkill /F; any other operating
     * system returns false without trying.
     */
    public static boolean killProcess(int pid) {
        OperatingSystem os = CommonUtils.detectOperatingSystem();
        AppLogger.warning(PidFileUtil.class, "Detected OS " + os);
        switch (os) {
        case LINUX:
        case MAC:
            return killOnUnix(pid);
        case WINDOWS:
            return killOnWindows(pid);
        default:
            return false;
        }
    }

    private static boolean killOnUnix(int pid) {

        Process process = null;
        try {
            // A true result only means the kill command was started, because its exit code is
            // never read.
            process = Runtime.getRuntime().exec("kill -9 " + pid);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null process means exec threw an IOException, which was printed above.
        if (process == null) {
            AppLogger.error(PidFileUtil.class, "Could not kill the process with the id=" + pid);
            System.err.println("Could not kill the process with the id=" + pid);
            return false;
        }
        return true;
    }

    private static boolean killOnWindows(int pid) {

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("taskkill /F /PID " + pid);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (process == null) {
            AppLogger.error(PidFileUtil.class, "Could not kill the process with the id=" + pid);
            System.err.println("Could not kill the process with the id=" + pid);
            return false;
        }
        return true;
    }

    /**
     * The process names matter only on Windows; on Linux and macOS the PID alone decides.
     */
    public static boolean isProcessRunning(int pid, String... processNames) {
        OperatingSystem os = CommonUtils.detectOperatingSystem();

        switch (os) {
        case LINUX:
            AppLogger.info("PidFileUtil", "Detected UNIX OS");
            return isRunningOnUnix(pid);
        case MAC:
            AppLogger.info("PidFileUtil", "Detected MAC OS");
            return isRunningOnUnix(pid);
        case WINDOWS:
            AppLogger.info("PidFileUtil", "Detected WINDOWS OS");
            return isRunningOnWindows(pid, processNames);
        default:
            return false;
        }
    }

    private static boolean isRunningOnUnix(int pid) {

        boolean running;
        try {
            // kill -0 sends no signal and only tests whether the PID can be signalled; exit code 0
            // counts as running.
            Process process = Runtime.getRuntime().exec(new String[]{"kill", "-0", String.valueOf(pid)});
            // waitFor blocks until kill has exited.
            int rc = process.waitFor();
            running = rc == 0;
            AppLogger.info(PidFileUtil.class, "isProcessRunningOnUnix(" + pid + ") returned " + rc + ", process running = " + running);
        } catch (Exception e) {
            running = false;
            AppLogger.error(PidFileUtil.class, "Cannot retrieve status of PID " + pid + ". Assuming that the process not running.");
        }
        return running;
    }

    /**
     * Scans tasklist output line by line for a line that contains the PID as a substring. If
     * process names are given, that line must also contain one of them, compared in lower case;
     * with no names, the PID match alone counts. The first accepted line ends the scan.
     */
    private static boolean isRunningOnWindows(int pid, String... processNames) {

        boolean running = false;
        String s;
        try {
            InputStream is = CommonUtils.runCommand(null, new String[]{"tasklist"});
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));

            while ((s = reader.readLine()) != null) {
                // The match is by substring: for pid 12, a line showing 3120 also passes this
                // check, and the name filter then narrows it.
                if (s.contains(String.valueOf(pid))) {
                    if (processNames != null && processNames.length > 0) {
                        for (int i = 0; i < processNames.length; i++) {
                            // Once a name has matched, the remaining names are skipped, although
                            // the loop still runs through them.
                            if (!running) {
                                String processToSearch = processNames[i];
                                String sLower = s.trim().toLowerCase();
                                if (sLower.contains(processToSearch.toLowerCase())) {
                                    System.out.println("PROCESS/PID " + processToSearch + "/" + pid + " found running : Line from tasklist : " + s);
                                    running = true;
                                }
                            }
                        }
                    } else {
                        System.out.println("PID " + pid + " found running : Line from tasklist : " + s);
                        running = true;
                    }
                    if (running) {
                        break;
                    }
                }
            }
            // After a break, s holds the matching line; after a full scan, it is null.
            String message = "isProcessRunningOnWindows(" + pid + ") returned " + s + ", process running = " + running;
            AppLogger.info(PidFileUtil.class, message);
        } catch (Throwable e) {
            e.printStackTrace();
            AppLogger.error(PidFileUtil.class, "Cannot retrieve status of PID " + pid + "; assuming process not running.");

            running = false;
        }
        return running;

    }

    /**
     * Creates the file if it is missing, overwrites it with the content and arranges its removal
     * at exit. A write error is printed and swallowed, but an IOException from createNewFile still
     * reaches the caller.
     */
    private static void writePidFile(String filePath, String content) throws IOException {
        File file = new File(filePath);
        boolean newFile = file.createNewFile();
        try (FileWriter fw = new FileWriter(filePath)) {
            AppLogger.info(PidFileUtil.class, "Writing PID file " + filePath + " content : " + content);
            fw.write(content);
            fw.close();

            // Removal is registered only after a successful write; PidFileDeleter checks that the
            // file exists first, so it does nothing if deleteOnExit has already removed the file.
            file.deleteOnExit();
            Runtime.getRuntime().addShutdownHook(new PidFileDeleter(file));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example paths: with no file, a new one is written. With an empty file, nothing is written. A
     * missing, non-positive or unparsable PID causes the file to be replaced. A PID whose process
     * is alive goes to callback.onExistingPid and the file stays. A PID whose process has gone
     * causes the file to be replaced.
     */
    public static void managePidFile(String appName, PidCallback callback) throws IOException {
        String dataFolder = FileUtils2.getAppDir().getAbsolutePath();
        // For example, appName "ecr" gives ecr_pid.json in the application directory.
        String filePath = dataFolder + File.separator + appName + "_pid.json";
        File file = new File(filePath);
        if (file.exists()) {
            file.setReadable(true);
            String content = FileUtils2.readFile(file.getAbsolutePath());
            if (StringUtils.isNotEmpty(content)) {
                PidInfo existingPid = new PidInfo();
                try {
                    Gson gson = new GsonBuilder().create();
                    // Gson builds an EcrPidJsonBean, which is assigned to a PidInfo variable, so
                    // that bean must be a PidInfo type.
                    existingPid = gson.fromJson(content, EcrPidJsonBean.class);
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                    existingPid.setCorrupted(true);
                }
                // Blank content parses to null; an empty PidInfo takes its place, and its missing
                // PID replaces the file below.
                if (existingPid == null) {
                    existingPid = new PidInfo();
                }
                AppLogger.warning(PidFileUtil.class, "Existing PID from file " + file.getAbsolutePath() + " for appname " + appName + " is " + existingPid.toString());
                Integer pid = existingPid.getProcessId();
                if (pid == null || pid <= 0 || existingPid.isCorrupted()) {
                    boolean delete = file.delete();
                    // The result of the delete is not checked; writePidFile creates or overwrites
                    // the file either way, and a PID of -1 from getPid is still passed to the
                    // callback.
                    writePidFile(filePath, callback.createContent(getPid()));
                    return;
                }
                // These names filter the Windows tasklist match; Linux and macOS ignore them.
                boolean processRunning = isProcessRunning(pid, "fiscalwire", "fprint", "fiscalwire_win10", "fprint_win10");
                AppLogger.warning(PidFileUtil.class, "Is Process " + pid + " running : " + processRunning);
                // When the old process is alive, this method returns without writing, so this run
                // leaves no PID file of its own.
                if (processRunning) {
                    callback.onExistingPid(existingPid);
                    return;
                }
                boolean delete = file.delete();
                writePidFile(filePath, callback.createContent(getPid()));
            }
            // Reached when the file exists but reads as empty, and nothing is written.
            return;
        }
        writePidFile(filePath, callback.createContent(getPid()));
    }

}
