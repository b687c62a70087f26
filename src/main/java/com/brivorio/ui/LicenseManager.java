/*
 * Issues and checks 16-hex-digit license keys. selectProduct fills the shared static salts, trial
 * flag and preference-name suffix, so it must run before checkLicense or computeHash. isLicensed
 * reads license.txt from the working directory and otherwise prompts until a key is valid or the
 * prompt is cancelled. A cancelled prompt starts or enforces a trial through preference nodes.
 * main uses the same hash to print keys, then runs each one back through checkLicense.
 */
package com.brivorio.ui;

import com.brivorio.i18n.Translator;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.prefs.Preferences;

public class LicenseManager {
    /**
     * Overwritten by every checkLicense call with the first 12 digits of the key being checked.
     */
    public static String publicPart = "GGGGGGGGGGGG";
    public static final int MASTER = 0;
    public static final int TEXTURE = 1;
    public static final int MY3DPDF = 2;

    public static final int ENTERPRISE = 0;
    public static final int CREATIVE = 1;

    private static int[] saltValues = null;

    private static boolean trialMode;

    private static String saltSuffix = "";
    
    public static String expiredURL = "http://www.product.example/docs/expired.html";
    /**
     * 14 days × 86,400,000 ms per day = 1,209,600,000 ms.
     */
    public static long trialDuration = (14L * 24L * 60L * 60L * 1000L); // 14 days 
    
    /**
     * The index of a salt in saltValues is the value checkLicense returns, and it matches the
     * ENTERPRISE/CREATIVE edition used as the hash index in main. trialMode and saltSuffix are set
     * only in some branches.
     */
    private static void selectProduct(int which) {
        if (which == MASTER) {
            saltValues = new int[] {0x00000000 /* SALT_PLACEHOLDER */, 0x00000000 /* SALT_PLACEHOLDER */};
	    trialMode = true;
        }
        else if (which == TEXTURE) {
            saltValues = new int[] {0x00000000 /* SALT_PLACEHOLDER */};
	    saltSuffix = "_1";
        } else if (which == MY3DPDF) {
            saltValues = new int[] {0x00000000 /* SALT_PLACEHOLDER */};
	    trialMode = true;
	    saltSuffix = "_2";
        }
    }
    
    /**
     * Same file check as isLicensed, but it never prompts or writes. It returns -1 when the file
     * is missing, unreadable or invalid.
     */
    public static int peekLicensed(int whichSalt) {
        selectProduct(whichSalt);
        
        File licFile = new File("license.txt");
        String license = "";
        int lic = -1;
        try {
            if (licFile.exists()) {
                BufferedReader rdr = new BufferedReader(new FileReader(licFile));
                license = rdr.readLine();
    	  
                rdr.close();
                lic = checkLicense(license);
            }
        } catch (IOException ex) {
            System.err.println("Unable to read license.txt");
        }
        return lic;
    }

    /**
     * @param whichSalt product whose salts are used to check the license
     * @return License.
     *                 -1 if invalid
     *                 then as defined/encoded in salt
     */
    public static int isLicensed(int whichSalt) {
        selectProduct(whichSalt);

        File licFile = new File("license.txt");
        String license = "";
        int lic = -1;
        try {
            if (licFile.exists()) {
                BufferedReader rdr = new BufferedReader(new FileReader(licFile));
                license = rdr.readLine();
    	  
                rdr.close();
                lic = checkLicense(license);
                // A valid stored key is returned without prompting and is not rewritten.
                if (lic >= 0)
                    return lic;
            }
        } catch (IOException ex) {
            System.err.println("Unable to read license.txt");
        }
    
        // The previous input is offered again as the default after each invalid attempt.
        do {
            license = OptionDialogs.showInputDialog(
                Translator.get(null, (trialMode) ? "licenseMsgTrial" :"licenseMsg"),
                Translator.get(null, "licenseTtl"),
                license);

            // A null result means the dialog was cancelled. In trial mode this returns 0, the
            // first salt index, if checkTrialExpiry lets the program go on.
            if (license == null) {
                if (trialMode) {
                    checkTrialExpiry();
                    return 0;
                } else {
                    OptionDialogs.showMessageDialog(
                        Translator.get(null, "licenseEvalMsg"),
                        Translator.get(null, "licenseEvalTtl"),
                        0);
                    return -1;
                }
            }
            lic = checkLicense(license);
        }
        while (lic < 0);

        // write the license
        try {
            // Reached only after checkLicense accepted the input. The raw text is saved, dashes
            // and all, on a single line.
            FileWriter writer = new FileWriter(licFile);
            writer.write(license);
            writer.write('\n');
            writer.close();
        }
        catch (IOException ex) {
            System.err.println("Unable to write license.txt");
        }
        return lic;
    }

    static void checkTrialExpiry() {
        try {
            Preferences sys = Preferences.systemRoot();
            Preferences user = Preferences.userRoot();
            // The system node exists only after a later branch has created it once the trial ran
            // out. From then on the browser opens, the program waits 10 seconds and exits.
            if (sys.nodeExists("1.4.2"+saltSuffix)) { // trial ended
                try {
                    BrowserLauncher.openURL(expiredURL);
                } catch (Exception browserEx) {}
                Thread.sleep(10000);
                System.exit(0);
            } else if (user.nodeExists("1.4.1"+saltSuffix) &&
                    (System.currentTimeMillis() -
                     user.node("1.4.1"+saltSuffix).getLong("", 0)) >
                    trialDuration) {
                // Creating the node is enough to mark the trial as ended. The program keeps
                // running this time, and the next call exits.
                sys.node("1.4.2"+saltSuffix); // mark trial as ended
            } else if (!user.nodeExists("1.4.1"+saltSuffix)) {
                // On the first call, the start time is stored under the empty key. The
                // elapsed-time test above reads it back and defaults to 0.
                user.node("1.4.1"+saltSuffix).putLong("",
                                             System.currentTimeMillis());
            }
        } catch (Exception e) {
            // Any failure in the preference store also ends the program.
            System.exit(0);
        }
    }
    
    /**
     * Left-pads with zeros and keeps the last four characters in upper case. For example "1a"
     * gives "001A" and "12345" gives "2345".
     */
    private static String toFourHexDigits(String text) {
        text = "0000"+text;
        return text.substring(text.length()-4).toUpperCase();
    }
  
    private static String intToHex(int i) {
        return toFourHexDigits(Integer.toHexString(i));
    }

    private static String computeHash(String text, int idx) {
        int hash = saltValues[idx];
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            // FNV-style step: XOR in the character, then multiply by the 32-bit prime. Overflow
            // wraps, which the hash relies on.
            hash = (hash ^ c) * 0x1000193; //16777619
        }
    
        // compress from 32 bit to 16 bit
        return intToHex((hash >>> 16) ^ (hash & 0xFFFF));
    }
  
    public static int checkLicense(String license) {
        if (license == null) return -1;
        byte[] raw;
        String digits;
        try {
            raw = license.toUpperCase().getBytes("ASCII");
            digits = "";
        } catch (Exception ex) {
            return -1;
        }

        for (int i=0; i<raw.length; ++i) {
            char c = (char)raw[i];
            if (c == 'O') c = '0';
            if (c == 'I' || c == 'L') c = '1';
            if ((c >= '0' && c <= '9') ||
                (c >= 'A' && c <= 'F'))
                digits += c;
        }

        // Exactly 12 public digits plus a 4-digit hash are required.
        if (digits.length() != 16) return -1;
        // Each salt is tried in turn. The first one whose hash of the public part equals the last
        // four digits gives the result.
        for (int idx=0; idx<saltValues.length; ++idx) {
            publicPart = digits.substring(0, 12);
            String hash = computeHash(publicPart, idx);
            if (hash.equals(digits.substring(12)))
                return idx;
        }
        return -1;
    }
  
    public static void main(String[] args) {
        // Expects product, edition, vendor code and key count. A wrong argument count exits with
        // status 0; a bad product or edition exits with status 2.
        if (args.length != 4) {
            System.err.println("Usage: LicenseDialog"+
                " {product master/texture/my3dPDF: M|T|P}"+
                " {edition enterprise/creative: E|C}"+
                " {vendor code}"+
                " {# of licenses to generate}");
            System.exit(0);
        }
	    
        String product = args[0];
        if (product.equals("M")) {
            selectProduct(MASTER);
        } else if (product.equals("T")) {
            selectProduct(TEXTURE);
        } else if (product.equals("P")) {
            selectProduct(MY3DPDF);
        } else {
            System.err.println("Product must be M (master) or T (texture) or P (My 3d PDF)");
            System.exit(2);
            return;
        }

        int hashEdition;
        String edition = args[1];
        if (edition.equals("E")) {
            hashEdition = ENTERPRISE;
        } else if (edition.equals("C")) {
            hashEdition = CREATIVE;
        } else {
            System.err.println("Edition must be E (enterprise) or C (creative)");
            System.exit(2);
            return;
        }

        // The vendor argument is padded or cut to four characters, so "7" becomes "0007". A
        // non-hex character gets dropped in checkLicense, which then rejects the generated key.
        String vendor = toFourHexDigits(args[2]);
        // Subtracts 1,000,000,000 ms (about 11.6 days) before converting the time to whole days.
        // The day number is then kept to four hex digits.
        long now = System.currentTimeMillis() - (1000L*1000000L);
        int day = (int)((now / 24L / 60L / 60L / 1000L));
        String date = intToHex(day);
        for (int i=0; i<Integer.parseInt(args[3]); ++i) {
            // The loop index is the serial number, so key 10 carries "000A".
            String s = intToHex(i);
            String license = vendor+"-"+date+"-"+s+"-"+
                computeHash(vendor+date+s, hashEdition);
            // Each key is checked with the same salts before it is printed, as a guard that
            // generation and checking agree.
            if (checkLicense(license) < 0) {
                System.err.println("Generated invalid license!  Something is terribly wrong!");
                System.exit(2);
            }
            System.out.println(license); 
        }
        System.exit(0);
    }
}
