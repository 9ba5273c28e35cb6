/*
 * Packs a user name and data limit into Wi-Fi network names and unpacks them, and classifies
 * network names and scan results. buildSsid produces either a readable "'s Wifi-linq-" name
 * (invite mode, through buildSsidWithNumber) or a "linqp2-" coded name whose letters are shifted
 * by three random values stored in the name itself. decodeSsid reverses that using the stored
 * values, and parseTrailingNumber recovers the trailing megabyte figure. encodeSsid turns a coded
 * name plus a MAC address into a nine-character string, or returns the invite key for free-style
 * names. The remaining predicates test names by prefix and marker substrings, and scan results by
 * capability flags.
 */
package com.i2e1.calredor.hotspot;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.application.AppController;

import java.util.ArrayList;
import java.util.Random;

public class SsidCodec {

    /**
     * Shared source of the three shift values and buildSsidWithNumber's random letters.
     */
    private static Random random = new Random();

    static String buildSsid(Context context, String user) {
        String ssid;
        if (HotspotSessionManager.getInstance(context).isInviteMode()) {
            long perUserDataLimitMb = -1;
            if (HotspotSessionManager.getInstance(context).getPerUserDataLimit() != -1) {
                // Converts bytes to whole megabytes by truncation, e.g. 52428800 bytes gives 50;
                // -1 means no limit.
                perUserDataLimitMb = (long) (HotspotSessionManager.getInstance(context).getPerUserDataLimit() / (float) (1024 * 1024));
            }
            ssid = buildSsidWithNumber(context, user, perUserDataLimitMb);
        } else {
            // Invite mode is false in this branch, so the prefix always becomes "linqp2-".
            String prefix = HotspotSessionManager.getInstance(context).isInviteMode() ? "linqf" : "linqp";
            prefix += 2 + "-";

            // Each value is 0 to 25 and is later written into the name as a letter A to Z, so
            // decodeSsid can recover it.
            int key = random.nextInt(26);
            int secret = random.nextInt(26);
            int seed = random.nextInt(26);
            // decodeSsid recomputes this from the stored letters, so both sides agree on whether
            // the mirror step applies.
            boolean flipOrder = key > secret;

            // Keeps only the first word, trimmed, with at most 7 characters.
            user = user.split(" ")[0];
            if (user.trim().length() > 7) {
                user = user.trim().substring(0, 7).toUpperCase();
            } else {
                user = user.trim();
            }

            String seedName = "";
            char[] userBytes = user.toUpperCase().toCharArray();

            if (flipOrder) {
                for (int i = 0; i < userBytes.length; i++) {
                    char ch = userBytes[i];
                    // Mirrors the alphabet around 155: 'A' (65) becomes 90 ('Z') and 'C' (67)
                    // becomes 88 ('X').
                    userBytes[i] = (char) (155 - ch);
                }
            }

            // For each character, the code emits one of three forms. If ch minus seed is still at
            // least 65, it emits that letter and records the position letter in seedName.
            // Otherwise, if ch plus offset stays within 90, it emits the shifted letter. Otherwise
            // it emits a two-digit overflow. Example with key 3, secret 5, seed 10 and user "AB":
            // 'A' gives 68 'D' and 'B' gives 71 'G', producing "linqp2-DG". With seed 25 and
            // secret 5, 'X' (88) at an odd position gives overflow 5+2, written "07".
            for (int i = 0; i < userBytes.length; i++) {
                char ch = userBytes[i];
                int offset = i % 2 == 0 ? key : secret;

                if ((ch - seed) >= 65) {
                    seedName += Character.toString((char) (i + 65));
                    prefix += Character.toString((char) (ch - seed));
                } else if ((ch + offset) <= 90) {
                    prefix += Character.toString((char) (ch + offset));
                } else {
                    int overflow = offset + (90 - ch);
                    prefix += (overflow > 9 ? "" : "0") + overflow;
                }
            }

            // Stores the shifts as letters, e.g. 3, 5 and 10 become "DFK".
            String seedBytes = (char) (key + 65) + "" + (char) (secret + 65) + "" + (char) (seed + 65);
            // The seed-position list becomes a fourth dash part only when it is non-empty. Our
            // example gives "linqp2-DG-DFK".
            prefix = prefix + "-" + seedBytes + "" + (seedName.isEmpty() ? "" : "-" + seedName);

            // Appends the megabyte limit as the last dash part, which parseTrailingNumber later
            // reads back.
            if (HotspotSessionManager.getInstance(context).getPerUserDataLimit() != -1) {
                prefix = prefix + "-" + (long) (HotspotSessionManager.getInstance(context).getPerUserDataLimit() / (float) (1024 * 1024));
            }
            ssid = prefix;
        }
        return ssid;
    }

    /**
     * Readable names return the text before their marker. Names starting with "linq" are decoded.
     * Anything else comes back unchanged.
     */
    public static String decodeSsid(String ssid) {

        if (ssid == null)
            return null;

        if (ssid.contains("'s Wifi-linq-")) {
            return ssid.substring(0, ssid.indexOf("'s Wifi-linq-"));
        } else if (ssid.contains("'s Wifi-SwApp-")) {
            return ssid.substring(0, ssid.indexOf("'s Wifi-SwApp-"));
        } else if (ssid.startsWith("linq")) {
            String decodedSsid = "";

            // Inserting a space before each '+' and splitting on runs of spaces keeps only the
            // text before the first space or '+'.
            String spacedSsid = ssid.replaceAll("\\+", " +");
            String[] ssidWords = spacedSsid.split(" +");
            String[] ssidData = ssidWords[0].split("-");

            // A name without a name part and a three-letter shift part is returned unchanged.
            if (ssidData.length < 3 || ssidData[2].length() < 3) {
                return ssid;
            }

            //Decode 3 characters at offsets
            int key = ssidData[2].charAt(0) - 65;
            int secret = ssidData[2].charAt(1) - 65;
            int seed = ssidData[2].charAt(2) - 65;

            //Index of difference vector
            ArrayList<Integer> differences = new ArrayList<>();
            String differenceVector = "";
            // A numeric fourth part is the data limit, not a seed-position list, so only a
            // non-numeric one is used.
            if (ssidData.length >= 4) {
                try {
                    Integer.parseInt(ssidData[3]);
                } catch (Exception e) {
                    differenceVector = ssidData[3];
                }
            }
            for (int i = 0; i < differenceVector.length(); i++) {
                char c = differenceVector.charAt(i);
                // Each letter becomes a position, e.g. "A" marks position 0.
                differences.add(c - 65);
            }

            int extended = -1;
            char[] dataBytes = ssidData[1].toCharArray();
            for (int i = 0; i < dataBytes.length; i++) {
                char ch = dataBytes[i];
                // The offset alternates by output length, not input index. A two-digit overflow
                // therefore counts as one position, matching the encoder's index i.
                int offset = decodedSsid.length() % 2 == 0 ? key : secret;

                // Letters are unshifted by adding seed at recorded positions and by subtracting
                // offset elsewhere. Digits pair up: the first is held in extended, and the second
                // completes n, giving 90 - n + offset, e.g. "07" with offset 5 gives 88 'X'.
                if (ch >= 'A' && ch <= 'Z') {
                    //We received an uppercase character
                    if (differences.contains(decodedSsid.length())) {
                        decodedSsid += Character.toString((char) (ch + seed));
                    } else {
                        decodedSsid += Character.toString((char) (ch - offset));
                    }
                } else {
                    int number = Character.getNumericValue(ch);
                    if (extended == -1) {
                        extended = number;
                    } else {
                        int newNumber = (10 * extended) + number;
                        decodedSsid += Character.toString((char) (90 - newNumber + offset));
                        extended = -1;
                    }
                }
            }

            // The mirror is undone after unshifting, the reverse of the encoder, which mirrored
            // before shifting.
            boolean flipOrder = key > secret;
            if (flipOrder) {
                decodedSsid = decodedSsid.toUpperCase();
                char[] bytes = decodedSsid.toCharArray();
                for (int i = 0; i < bytes.length; i++) {
                    char ch = bytes[i];
                    bytes[i] = (char) (155 - ch);
                }
                decodedSsid = new String(bytes);
            }

            // The result is fully upper-cased; the two substrings both get upper case.
            if (decodedSsid != null && !decodedSsid.isEmpty())
                decodedSsid = decodedSsid.substring(0, 1).toUpperCase() + decodedSsid.substring(1).toUpperCase();

            ssid = decodedSsid;
        }

        return ssid;
    }

    /**
     * Free-style names return the invite key without needing a MAC. Otherwise it needs a MAC and a
     * three-letter shift part, or it returns null.
     */
    public static String encodeSsid(Context context, String ssid, String swappMacAddress) {

        if (ssid == null) {
            return null;
        }

        if (ssid.startsWith("linqf") || ssid.contains("'s Wifi-linq-")) {
            return HotspotSessionManager.getInstance(context).getInviteKey();
        } else if (ssid.startsWith("SWAPF") || ssid.contains("'s Wifi-SwApp-")) {
            return HotspotSessionManager.getInstance(context).getInviteKey();
        }

        if (swappMacAddress == null)
            return null;
        swappMacAddress = swappMacAddress.toUpperCase();

        ssid = ssid.replaceAll("\\+", " +");
        String[] ssidWords = ssid.split(" +");
        String[] ssidData = ssidWords[0].split("-");

        if (ssidData.length < 3 || ssidData[2].length() < 3) {
            return null;
        }

        if (ssidData.length == 5) {
            try {
                Integer.parseInt(ssidData[4]);
            } catch (Exception e) {
            }
        }

        //Encode 3 characters at offsets
        int key = ssidData[2].charAt(0) - 65;
        int secret = ssidData[2].charAt(1) - 65;
        int seed = ssidData[2].charAt(2) - 65;

        //Use the offsets to get positions with 8 possible combinations
        int kP = Math.abs(key - seed) % 8;
        int sP = Math.abs(secret - seed) % 8;
        int skP = Math.abs(key - secret) % 8;

        //Move colliding positions apart, at most three times
        int maxTrials = 3;
        // Each pass moves a colliding sP or skP to another slot, at most three passes.
        while (maxTrials-- > 0) {
            if (kP == sP || sP == skP || kP == skP) {
                if (kP == sP) {
                    sP = (kP + 3) % 8;
                }

                if (kP == skP) {
                    skP = (kP + 5) % 8;
                } else if (sP == skP) {
                    skP = (sP + 2) % 8;
                }
            }
        }

        int pB;

        // kP decides how the three values are reassigned. With kP 7, the last branch sets pB to 10
        // and seed to 5, and key stays 3.
        if (kP < 3) {
            pB = key;
            key = secret;
        } else if (kP < 6) {
            pB = secret;
            int previousSeed = seed;
            seed = key;
            key = previousSeed;
        } else {
            pB = seed;
            seed = secret;
        }

        String[] details = swappMacAddress.split(":");
        char[] macSsid = new char[9];

        // Each value is offset by 35. Values 39 and 44 to 47 are replaced with 64, and 58, 59, 60
        // and 62 with 97, e.g. pB 10 gives 45, which becomes 64.
        int[] afterKeys = {
                pB + 35,
                key + 35,
                seed + 35
        };

        for (int i = 0; i < afterKeys.length; i++) {
            int a = afterKeys[i];
            if (a == 39 || a == 44 || a == 45 || a == 46 || a == 47) {
                afterKeys[i] = 64;
            } else if (a == 58 || a == 59 || a == 60 || a == 62) {
                afterKeys[i] = 97;
            }
        }

        macSsid[kP] = (char) afterKeys[0];
        macSsid[sP] = (char) afterKeys[1];
        macSsid[skP] = (char) afterKeys[2];

        // k is the first index from 0 to 3 not already used, which is 0 in the example.
        int k = 0;
        for (int i = 0; i < 4; i++) {
            if (!(i == kP || i == sP || i == skP)) {
                k = i;
                break;
            }
        }

        // charA is the smaller of the first two shift letters; charB is the first letter if the
        // third is below charA, otherwise charA. "DFK" gives 'D'.
        char charA;
        if (ssidData[2].charAt(0) < ssidData[2].charAt(1))
            charA = ssidData[2].charAt(0);
        else
            charA = ssidData[2].charAt(1);

        char charB;
        if (ssidData[2].charAt(2) < charA)
            charB = ssidData[2].charAt(0);
        else
            charB = charA;

        macSsid[k] = charB;

        int offsetsAdded = 0;
        // Uses the MAC octets after the first one, except the last; a six-octet MAC gives four.
        // Each maps to 65 + (value + seed) % 63. Results from 91 to 96 are raised by seed (8 when
        // seed is 0) until they leave that range, and results above 122 drop by secret. Example:
        // 0x1A with seed 5 gives 96, which becomes 101 'e'.
        for (int i = 0; i < details.length - 2; i++) {
            int value = Integer.parseInt(details[i + 1], 16);

            char current;
            current = (char) (65 + ((value + seed) % 63));

            if (current > 90 && current < 97) {
                //This is a non acceptable character, we need to convert this to something else
                while (current > 90 && current < 97) {
                    int s = seed == 0 ? 8 : seed;
                    current = (char) (s + current);
                }
            } else if (current > 122) {
                current = (char) (current - secret);
            }

            // Skips reserved slots. With slots 7, 5, 2 and 0 reserved, the four octets land at
            // indexes 1, 3, 4 and 6.
            while ((i + offsetsAdded == kP) || (i + offsetsAdded == sP) ||
                    (i + offsetsAdded == skP) || (i + offsetsAdded == k)) {
                offsetsAdded++;
            }
            macSsid[i + offsetsAdded] = current;
        }

        // The last character uses the larger of the first two letters, or the first letter if the
        // third exceeds it. "DFK" gives 'D'.
        if (ssidData[2].charAt(0) > ssidData[2].charAt(1))
            charA = ssidData[2].charAt(0);
        else
            charA = ssidData[2].charAt(1);

        if (ssidData[2].charAt(2) > charA)
            charB = ssidData[2].charAt(0);
        else
            charB = charA;

        macSsid[8] = charB;

        return new String(macSsid);
    }

    /**
     * Returns the number after the last separator, or -1. For example, "linqp2-DG-DFK-50" gives
     * 50, and a name ending in "-LQ" gives -1.
     */
    public static long parseTrailingNumber(String ssid) {
        long number = -1;
        if (ssid == null)
            return number;

        String separator = "-";
        if (ssid.contains("'s Wifi-linq-"))
            separator = "'s Wifi-linq-";
        else if (ssid.contains("'s Wifi-SwApp-"))
            separator = "'s Wifi-SwApp-";

        ssid = ssid.replaceAll("\\+", " +");
        // The regex is a literal space followed by '+', so this cuts at the first '+' after the
        // space insertion above.
        String[] ssidWords = ssid.split(" \\+");

        if (ssidWords.length == 0)
            return number;

        String[] data = ssidWords[0].split(separator);
        String lastPart = data[data.length - 1];

        try {
            number = Long.parseLong(lastPart);
        } catch (Exception e) {
        }

        return number;
    }

    /**
     * A real limit is appended as digits, and -1 appends "LQ". parseTrailingNumber reads either
     * back, as the number or as -1.
     */
    public static String buildSsidWithNumber(Context context, String user, long number) {
        String ssid = user + "\'s Wifi-linq-";
        if (number != -1)
            ssid += number;
        else {
            char c1 = (char) (random.nextInt(26) + 65);
            char c2 = (char) (random.nextInt(26) + 65);

            ssid += "LQ";
        }

        return ssid;
    }

    /**
     * Coded prefixes need at least three dash parts; readable names pass on their marker alone.
     */
    public static boolean isSsidCoded(String ssid) {

        if (ssid == null) {
            return false;
        }

        if (ssid.startsWith("linqp") || ssid.startsWith("linqf") ||
                ssid.startsWith("SWAPP") || ssid.startsWith("SWAPF")) {
            String[] data = ssid.split("-");
            if (data.length < 3) {
                return false;
            }
            return true;
        } else if (ssid != null && (ssid.contains("'s Wifi-linq-") || ssid.contains("'s Wifi-SwApp-"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the BSSID is a stored marker. Otherwise it returns true only if the name
     * matches one of the name markers and the capabilities contain neither "WPA" nor "PSK". This
     * list has one more substring than isI2e1Name.
     */
    public static boolean isJoinableNetwork(ScanResult scanResult) {

        if (scanResult == null)
            return false;

        //Only i2e1 marked networks or open networks with an i2e1 name qualify
        if (!LocalDatabaseUtils.getInstance(AppController.getInstance()).isI2e1Marker(scanResult.BSSID) &&
                (!(scanResult.SSID.toUpperCase().contains("I2E1") == true ||
                        scanResult.SSID.toUpperCase().contains("KELP") == true ||
                        scanResult.SSID.toUpperCase().contains("WOFR") == true ||
                        scanResult.SSID.trim().equalsIgnoreCase("0ne Free Wifi") == true) ||
                        scanResult.capabilities.contains("WPA") == true || scanResult.capabilities.contains("PSK") == true)) {
            return false;
        }

        return true;
    }

    /**
     * Matches case-insensitive substrings, or the fixed name after trimming; null and empty names
     * are false.
     */
    public static boolean isI2e1Name(String ssid) {
        return (ssid != null && !ssid.isEmpty() &&
                (ssid.toUpperCase().contains("I2E1") == true ||
                        ssid.toUpperCase().contains("KELP") == true ||
                        ssid.trim().equalsIgnoreCase("0ne Free Wifi") == true));
    }

    /**
     * A stored BSSID marker decides first; a null BSSID falls through to the name check.
     */
    public static boolean isI2e1Network(String ssid, String bssid) {
        if (ssid == null || ssid.isEmpty())
            return false;

        //Check if I2E1 bssid
        if (bssid != null && LocalDatabaseUtils.getInstance(AppController.getInstance()).isI2e1Marker(bssid))
            return true;
        else if ((ssid.toUpperCase().contains("I2E1") == true ||
                ssid.toUpperCase().contains("KELP") == true ||
                ssid.trim().equalsIgnoreCase("0ne Free Wifi") == true))
            return true;

        return false;
    }

    /**
     * Decides only by the absence of "WPA" and "PSK" in capabilities, so "[WEP][ESS]" counts as
     * open.
     */
    public static boolean isOpenNetwork(ScanResult scanResult) {

        if (scanResult == null)
            return false;

        //Password protected networks are not open
        if ((scanResult.capabilities.contains("WPA") == true || scanResult.capabilities.contains("PSK") == true))
            return false;
        else
            return true;
    }

    /**
     * Free means a "linqf" or "SWAPF" prefix with at least three dash parts, or a readable marker
     * name.
     */
    public static boolean isFreeCoded(String ssid) {

        if (ssid == null) {
            return false;
        }

        if (ssid.startsWith("linqf") || ssid.startsWith("SWAPF")) {
            String[] data = ssid.split("-");
            if (data.length < 3) {
                return false;
            }
            return true;
        } else if (ssid != null && (ssid.contains("'s Wifi-linq-") || ssid.contains("'s Wifi-SwApp-"))) {
            return true;
        }
        return false;
    }

    /**
     * Only the coded prefix forms count as private; readable marker names are never private.
     */
    public static boolean isPrivateCoded(String ssid) {

        if (ssid == null)
            return false;

        if (ssid.startsWith("linqp") || ssid.startsWith("SWAPP")) {
            String[] data = ssid.split("-");
            if (data.length < 3) {
                return false;
            }
            return true;
        }
        return false;
    }
}
