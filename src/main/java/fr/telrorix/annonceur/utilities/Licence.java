/*
 * Checks a licence key against one derived from the device UUID. The UUID string plus a fixed salt
 * is MD5-hashed, the hash is written in base 36, and ten characters are taken from an offset
 * chosen by the hash, wrapping to the start. The no-argument check reads the key stored in
 * preferences, and both return false on a null, empty or non-matching key or when MD5 is
 * unavailable.
 */
package fr.telrorix.annonceur.utilities;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import fr.telrorix.annonceur.preferences.Preferences_;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

@EBean
public class Licence
{
    private static String mMagicWord = "#$@%?!~";

    @Pref
    public Preferences_ preferences; 

    @Bean
    DeviceUuidFactory deviceUuidFactory;
    
    public boolean VerifLicence(String licenceCle)
    {
        boolean result = false;

        if (licenceCle==null||licenceCle.equals(""))
            return result;

        /****************** les variables **************/

        int taille = 10; // le nombre de caractères retourné
        String chaine = deviceUuidFactory.getDeviceUuid().toString();
        String sel = mMagicWord;
        String _chaine = chaine + sel;


        /********************** on modifie la chaine **************/
        MessageDigest m = null;
        try
        {
            m = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return result;
        }
        byte[] data = _chaine.getBytes();
        m.update(data, 0, data.length);
        byte[] hash = m.digest();
        BigInteger i = new BigInteger(1, hash);
        String sMD5 = baseConvert(i.toString(16), 16, 36);
        // The first hash byte masked to 0..255 picks the start: byte 220 with a 25-character sMD5
        // gives offset 220 % 25 = 20.
        int offset = (int) (hash[0]) & 255;
        offset = offset % sMD5.length();

        // n characters come from the offset onward and p from the start: offset 20 in 25
        // characters gives n = 5 and p = 5, which is indices 20..24 then 0..4.
        int n = Math.min(sMD5.length() - offset, taille);
        int p = taille - n;

        String s = (n > 0) ? sMD5.substring(offset, offset + n) : "";
        s += (p > 0) ? sMD5.substring(0, p) : "";

        result = s.equals(licenceCle);

        return result;
    }
    
    public boolean VerifLicence()
    {
        boolean result = VerifLicence(preferences.licenceCle().get());
        return result;
    }

    // convertir base pour un nombre
    private static String baseConvert(String numberInput, int fromBase, int toBase) {

	// Each pass divides the fromBase digit list by toBase in place and prepends the remainder as
	// the next output digit, until no quotient digits remain. Input must use lowercase characters
	// of tab: hex ff gives 255 = 7*36+3, so the result is 73.
	String tab = "0123456789abcdefghijklmnopqrstuvwxyz";
	int max = numberInput.length();
	String erg = "";

	char[] tab2 = numberInput.toCharArray();

	ArrayList<Integer> dif = new ArrayList<Integer>();

	for (int i = 0; i < numberInput.length(); i++) {
	    dif.add(tab.indexOf(tab2[i]));
	}

	int i = 0;
	int n = 0;
	int next = 0;

	do {
	    for (i = 0; i < max; i++) {
		n = n * fromBase + dif.get(i);
		if (n >= toBase) {
		    if (next == dif.size()) {
			dif.add(0);
		    }
		    ++next;
		    dif.set(next - 1, n / toBase);
		    n = n % toBase;
		} else if (next > 0) {
		    if (next == dif.size()) {
			dif.add(0);
		    }
		    ++next;
		    dif.set(next - 1, 0);
		}
	    }

	    max = next;
	    next = 0;
	    erg = tab.substring(n, n + 1) + erg;
	    n = 0;

	} while (max != 0);

	return erg;
    }
	
}
