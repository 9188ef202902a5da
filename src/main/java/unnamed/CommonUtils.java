package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommonUtils {

    public static boolean swapSeparators;

    public static boolean swapEnabled = true;

    public static boolean isNearZero(double d) {
        if (d > -0.0001 && d < 0.0001) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPositive(double d) {
        if (d > 0.0001) {
            return true;
        } else {
            return false;
        }
    }

    public static double parseDouble(String str) {
        try {
            return DateFormats.decimalFormat.parse(str).doubleValue();
        } catch (ParseException ex) {
            throw new NumberFormatException(ex.getMessage());
        }
    }

    public static double parseDoubleFormatted(String str) {
        try {
            return DateFormats.decimalFormat.parse(str).doubleValue();
        } catch (ParseException ex) {
            throw new NumberFormatException(ex.getMessage());
        }
    }

    public static int parseInt(String str) {
        try {
            return DateFormats.integerFormat.parse(str).intValue();
        } catch (ParseException ex) {
            throw new NumberFormatException(ex.getMessage());
        }
    }

    /**
     * Termina executia aplicatiei
     */
    public static final void exit() {
        System.exit(0);
    }

    /**
     * Porneste un Thread pentru a termina executia aplicatiei dupa un timp stabilit.
     */
    public static final void startExitTimer() {
        (new ExitDelayThread()).start();
    }

    /**
     * Separa un String intr-un Vector, in functie de caracterul delimitator.
     * 
     * @param string  String-ul initial
     * @param separator  Caracterul delimitator
     * @return  Vector-ul cu String-urile rezultate
     */
    public static Vector split(String string, char separator) {
        StringTokenizer strTok = new StringTokenizer(string, String.valueOf(separator));
        Vector v = new Vector();
        while (strTok.hasMoreTokens()) {
            v.add(strTok.nextToken());
        }
        return v;
    }

    /**
     * Separa un String intr-un Vector, in functie de caracterul delimitator.
     * Inlocuieste caracterul separator cu caracterul replacement ori de cate ori sunt
     * doua sau mai multe separator-uri consecutive.
     * 
     * @param string  String-ul initial
     * @param separator  Caracterul delimitator
     * @param replacement  Caracterul inlocuitor
     * @return  Vector-ul cu String-urile rezultate
     */
    public static Vector splitWithReplacement(String string, char separator, char replacement) {
        StringTokenizer strTok = new StringTokenizer(string, String.valueOf(separator), true);
        Vector v = new Vector();
        String token;
        boolean lastTokenIsDelimiter = false;
        while (strTok.hasMoreTokens()) {
            token = strTok.nextToken();
            if (token.equalsIgnoreCase(String.valueOf(separator))) {
                if (lastTokenIsDelimiter) {
                    v.add(String.valueOf(replacement));
                }
                lastTokenIsDelimiter = true;
            } else {
                lastTokenIsDelimiter = false;
                v.add(token);
            }
        }
        return v;
    }

    public static String sha1Hash(String pass) {
        try {
            if (pass != null && pass.length() > 0) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update((pass + "SALT_PLACEHOLDER").getBytes());
                byte[] hash = md.digest();
                StringBuffer hexString = new StringBuffer(hash.length);
                for (int i = 0; i < hash.length; i++) {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
                return hexString.toString();
            } else {
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String insertDecimalPoint(String number, int decimalPlaces) {
        String tempStr = number.replace(".", "").replace(",", "");
        if (tempStr.length() < decimalPlaces) {
            tempStr = padString(decimalPlaces, tempStr, '0', true);
        }
        String integerPart = tempStr.substring(0, tempStr.length() - decimalPlaces);
        if (integerPart.equals("")) {
            integerPart = "0";
        }
        String floatPart = tempStr.substring(tempStr.length() - decimalPlaces, tempStr.length());
        return integerPart + "." + floatPart;
    }

    /**
     * Adauga caractere in fata sau la sfarsitul unui string
     * pana se ajunge la lungimea fixata.
     * 
     * @param lengthToCompleteTo Lungimea ceruta a String-ului intors.
     * @param str String-ul de prelucrat.
     * @param charToComplete Caracterul folosit pentru completare.
     * @param charAtBegining Daca true, adauga caractere in fata, daca false, la sfarsit.
     * @return String-ul rezultat, in functie de valoarea parametrului <i>charAtBegining</i>.
     */
    public static String padString(int lengthToCompleteTo, String str, Character charToComplete, boolean charAtBegining) {
        if (str == null) {
            str = "";
        }
        // daca lungimea String-ului depaseste specificatul, este returnat un String trunchiat
        if (str.length() > lengthToCompleteTo) {
            return str.substring(0, lengthToCompleteTo);
        } else if (str.length() < lengthToCompleteTo) {
            String tempStr = str;
            if (charToComplete != null) {
                for (int i = str.length(); i < lengthToCompleteTo; i++) {
                    if (charAtBegining) {
                        tempStr = charToComplete + tempStr;
                    } else {
                        tempStr = tempStr + charToComplete;
                    }
                }
            }
            return tempStr;
        }
        return str;
    }

    public static InputStream runCommand(String workingDir, String... commandExpression) throws IOException {
        String expr = "";
        for (String str : commandExpression) {
            expr += str + " ";
        }
        ProcessBuilder pb = new ProcessBuilder();
        if (workingDir != null) {
            File f = new File(workingDir);
            System.out.println("Execut \"" + expr + "\" din directorul \"" + f.getAbsolutePath() + "\"");
            pb.directory(f);
        } else {
            System.out.println("Execut \"" + expr + "\" din directorul default");
        }
        pb.command(commandExpression);
        pb.redirectErrorStream(true);

        Process proc = pb.start();
        return proc.getInputStream();
    }

    public static OperatingSystem detectOperatingSystem() {
        OperatingSystem result = null;
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("linux")) {
            result = OperatingSystem.LINUX;
        } else if (os.startsWith("windows")) {
            result = OperatingSystem.WINDOWS;
        } else if (os.startsWith("mac")) {
            result = OperatingSystem.MAC;
        }
        return result;
    }

    public static Properties loadProperties(String fileName, Class clazz) {
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = clazz.getResourceAsStream(fileName);
            props.load(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return props;
    }

    public static Field[] sortFieldsByScore(Field[] fields, Map<String, Double> fieldNames) {
        Vector v = new Vector();
        for (int i = 0; i < fields.length; i++) {
            v.add(fields[i]);
        }
        Collections.sort(v, new FieldScoreComparator(fieldNames));
        Field[] result = new Field[v.size()];
        int i = 0;
        for (Object obj : v) {
            result[i++] = (Field) obj;
        }
        return result;
    }

    /**
     * Validates if an email is valid.
     * 
     * @param email The email address.
     * @return True if the entry is valid and false if not.
     */
    public static boolean isValidEmail(String email) {
        // Set the email pattern string
        Pattern p = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");

        // Match the given string with the pattern
        Matcher m = p.matcher(email);

        // Check whether match is found
        boolean result = m.matches();

        return result;
    }

    public static String formatNumber(double value) {
        String result = "";
        result = DateFormats.displayFormat.format(value);
        if (swapEnabled && swapSeparators) {
            String s = result;
            char[] array = new char[s.length()];
            s.getChars(0, s.length(), array, 0);
            for (int i = 0; i < array.length; i++) {
                if (array[i] == '.') {
                    array[i] = ',';
                } else if (array[i] == ',') {
                    array[i] = '.';
                }
            }
            result = new String(array);
        }
        return result;
    }
}
