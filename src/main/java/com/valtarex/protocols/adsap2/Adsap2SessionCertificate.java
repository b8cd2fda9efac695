/*
 * Holds the values of an ADSAP2 session certificate: username, password, preemption, mode,
 * expiration, role and a list of address levels. An instance is built empty, from explicit values,
 * or from an X509Certificate by reading its subject common name and a series of UTF extension
 * values through PKIHelper. The extension keys, log text and mode names come from the static
 * lookupStrings table, which is built once at class load by decodeChars followed by decodeString.
 * The is...Mode predicates compare the stored mode, ignoring case, against entries of that table
 * and return false whenever mode is null.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A session certificate to be used with the ADSAP2 protocol.
 * @see Adsap2Message
 */
public class Adsap2SessionCertificate implements InterfaceAdsap2
{
    private String username = null;
    private String password = null;
    private String preemption = null;
    private String mode = null;
    private String expiration = null;
    private String role = null;
    /**
     * Stays null, not an empty array, when the X509 constructor finds no address-level extension.
     */
    private String [] addressLevels = null;
    /**
     * Entries are looked up by position: 7 is the prefix of the address-level extension keys, 8 to
     * 11 and 14 are extension keys, 12 and 13 are the log arguments, and the rest are mode names
     * used by the predicates.
     */
    private static final String lookupStrings[] = { decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};
    /**
     * The default constructor.
     */
    public Adsap2SessionCertificate()
    {
        // Every field starts as null, so each getter returns null until the matching setter runs.
        super();
        this.username = null;
        this.password = null;
        this.preemption = null;
        this.mode = null;
        this.expiration = null;
        this.role = null;
        this.addressLevels = null;
    }
    /**
     * Creates an ADSAP2 session certificate given an X509 certificate.
     *
     * @param certificate an X509 certificate which might be valid.
     */
    public Adsap2SessionCertificate(X509Certificate certificate)
    {
        super();
        this.username = null;
        this.password = null;
        this.preemption = null;
        this.mode = null;
        this.expiration = null;
        this.role = null;
        this.addressLevels = null;
        // Set before the try block, so the username is kept even when a later extension read
        // throws IOException.
        setUsername(PKIHelper.getCertificateSubjectCommonName(certificate));
        try
        {
            // Extensions are read one after another, so if one throws IOException, the fields read
            // earlier keep their values and the later ones stay null.
            setPassword(PKIHelper.getCertificateExtensionUTFValue(certificate, lookupStrings[8]));
            setPreemption(PKIHelper.getCertificateExtensionUTFValue(certificate, lookupStrings[11]));
            setMode(PKIHelper.getCertificateExtensionUTFValue(certificate, lookupStrings[9]));
            setExpiration(PKIHelper.getCertificateExtensionUTFValue(certificate, lookupStrings[10]));
            setRole(PKIHelper.getCertificateExtensionUTFValue(certificate, lookupStrings[14]));
            List<String> levels = new ArrayList<String>();
            // Collects address levels from consecutive extensions and stops at the first missing
            // one or after 128 entries, whichever comes first.
            for (int i = 0;; ++i)
            {
                if (i < 128)
                {
                    // The key suffix runs from 128 to 255: i = 0 reads the prefix plus "128", and
                    // i = 127 reads the prefix plus "255".
                    String level = PKIHelper.getCertificateExtensionUTFValue(certificate, lookupStrings[7] + (128 + i));
                    // A nonzero Adsap2Message.loopBreakFlag makes the loop keep the first value,
                    // even a null one, and then stop.
                    if (level != null || Adsap2Message.loopBreakFlag != 0)
                    {
                        levels.add(level);
                        if (Adsap2Message.loopBreakFlag != 0)
                        {
                            break;
                        }
                        continue;
                    }
                }
                // Reached when a lookup returns null with the flag at zero, or when i hits 128.
                break;
            }
            // For example, if only the extensions for 128 and 129 exist, levels holds two entries;
            // with none, setAddressLevels is not called.
            if (levels.size() > 0)
            {
                setAddressLevels(levels.toArray(new String [levels.size()]));
            }
        }
        catch (IOException e)
        {
            // The exception is logged and not rethrown, so construction finishes with whatever
            // values were read before the failure.
            Trace.logError(lookupStrings[13], lookupStrings[12]);
        }
    }
    /**
     * Creates an ADSAP2 session certificate given its values.
     *
     * @param username the username of the certificate.
     * @param password the password of the certificate.
     * @param preemption the preemption level of the certificate.
     * @param mode the mode of this certificate.
     * @param expiration the expiration of the certificate.
     * @param role the role name of the certificate.
     * @param addressLevels the list of address levels.
     */
    public Adsap2SessionCertificate(String username, String password, String preemption, String mode, String expiration, String role, String [] addressLevels)
    {
        // The values are stored through the setters without checks; nulls are accepted and the
        // array is kept by reference.
        super();
        this.username = null;
        this.password = null;
        this.preemption = null;
        this.mode = null;
        this.expiration = null;
        this.role = null;
        this.addressLevels = null;
        setUsername(username);
        setPassword(password);
        setPreemption(preemption);
        setMode(mode);
        setExpiration(expiration);
        setRole(role);
        setAddressLevels(addressLevels);
    }
    public String getUsername()
    {
        return this.username;
    }
    public void setUsername(String username)
    {
        this.username = username;
    }
    public String getPassword()
    {
        return this.password;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
    public String getPreemption()
    {
        return this.preemption;
    }
    public void setPreemption(String preemption)
    {
        this.preemption = preemption;
    }
    public String getMode()
    {
        return this.mode;
    }
    /**
     * True when mode matches, ignoring case, any one of four table entries (indices 2, 0, 3 and
     * 1).
     */
    public boolean isShareMode()
    {
        if (this.mode == null)
        {
            return false;
        }
        else
        {
            if (!this.mode.equalsIgnoreCase(lookupStrings[2]) && !this.mode.equalsIgnoreCase(lookupStrings[0]) && !this.mode.equalsIgnoreCase(lookupStrings[3]) && !this.mode.equalsIgnoreCase(lookupStrings[1]))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
    /**
     * True when mode matches either table entry 6 or entry 5, ignoring case.
     */
    public boolean isPreemptMode()
    {
        if (this.mode == null)
        {
            return false;
        }
        else
        {
            if (!this.mode.equalsIgnoreCase(lookupStrings[6]) && !this.mode.equalsIgnoreCase(lookupStrings[5]))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
    /**
     * This and the next three predicates each compare mode against a single table entry (4, 15, 17
     * and 16 in turn).
     */
    public boolean isNormalMode()
    {
        if (this.mode == null)
        {
            return false;
        }
        else
        {
            if (this.mode.equalsIgnoreCase(lookupStrings[4]))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    public boolean isScanMode()
    {
        if (this.mode == null)
        {
            return false;
        }
        else
        {
            if (this.mode.equalsIgnoreCase(lookupStrings[15]))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    public boolean isStealthMode()
    {
        if (this.mode == null)
        {
            return false;
        }
        else
        {
            if (this.mode.equalsIgnoreCase(lookupStrings[17]))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    public boolean isExclusiveMode()
    {
        if (this.mode == null)
        {
            return false;
        }
        else
        {
            if (this.mode.equalsIgnoreCase(lookupStrings[16]))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    public void setMode(String mode)
    {
        this.mode = mode;
    }
    public String getExpiration()
    {
        return this.expiration;
    }
    public void setExpiration(String expiration)
    {
        this.expiration = expiration;
    }
    public String getRole()
    {
        return this.role;
    }
    public void setRole(String role)
    {
        this.role = role;
    }
    /**
     * Returns the stored array itself, so changes made by the caller show in this object; it may
     * be null.
     */
    public String [] getAddressLevels()
    {
        return this.addressLevels;
    }
    public void setAddressLevels(String [] addressLevels)
    {
        this.addressLevels = addressLevels;
    }
    
    
    
    /**
     * Only a one-character input is changed here, with its single character XORed by 0x38; longer
     * or empty input passes through untouched.
     */
    private static char[] decodeChars(String code) 
    {
	    char[] buffer = code.toCharArray();
	    if (buffer.length == 1) {
	        buffer[0] ^= 0x38;
	    }
	    return buffer;
	}
    
    /**
     * XORs each character with one of five key values, chosen by its index modulo 5, so characters
     * 0 and 5 share the key 0x0D.
     */
    private static String decodeString(char[] raw) 
    {
	    int length = raw.length;
	    // temp is the same array as raw, so the caller's array is changed in place.
	    char[] temp = raw;
	    for (int i = 0; i < length; i++) {
	        switch (i % 5) {
	        case 0:
	            temp[i] ^= 0x0D;
	            break;
	        case 1:
	            temp[i] ^= 0x3D;
	            break;
	        case 2:
	            temp[i] ^= 0x5D;
	            break;
	        case 3:
	            temp[i] ^= 0x7B;
	            break;
	        default:
	            temp[i] ^= 0x38;
	            break;
	        }
	    }
	    // Interning makes equal table entries share one String instance.
	    return (new String(temp)).intern();
	}
    
}
