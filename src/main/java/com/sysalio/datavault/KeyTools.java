package com.sysalio.datavault;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The KeyTools Class abstracts a good deal of complex key handling/generation
 * for DataVault. This class is also handy for any other cryptographic
 * operations
 * 
 */
public final class KeyTools {

    /**
     * debugMode starts true and the static block runs once, when the class loads, so the warning
     * is logged before turnOffDebugMode can be called.
     */
    private static boolean debugMode = true;

    static {
        if (KeyTools.debugMode) {
            // log a warning message in debug mode
            Log.w("KeyLib", "Debug mode enabled. Turn off once production is set!");
        }
    }

    /**
     * Clears the debug mode flag.
     */
    public static void turnOffDebugMode() {
        // Only clears the flag; the load time warning has already been logged.
        KeyTools.debugMode = false;
    }

    public static SecretKey generateSecureKey512() throws EncryptionFailedException {
        return KeyTools.generateSecureKey(512);
    }

    public static SecretKey generateSecureKey256() throws EncryptionFailedException {
        return KeyTools.generateSecureKey(256);
    }

    /**
     * Make a salt for AES Encryption. This salt must be at least 8 bytes (64
     * bits) long. The salt does not have to be kept secure, but it is best to
     * keep it in a place which is not consistent and shared with the public.
     * 
     * @return byte[] which has at least 8 bytes of data
     * @throws EncryptionFailedException
     **/
    public static byte[] makeAESSalt() throws EncryptionFailedException {
        // A 256 bit key gives 32 random bytes, well above the 8 byte minimum the key derivation
        // enforces.
        SecretKey salt = KeyTools.generateSecureKey(256);
        byte[] saltyBytes = salt.getEncoded();
        if (saltyBytes == null) {
            throw new EncryptionFailedException("Couldn't make a salt");
        }
        return saltyBytes;
    }

    /**
     * Generate an AES key using SecureRandom.
     * 
     * @param howLong
     *            is the key size in bits.
     * @throws EncryptionFailedException
     *             is thrown if there is no secure means to generate a key for
     *             cryptography.
     */
    public static SecretKey generateSecureKey(int howLong) throws EncryptionFailedException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGen;
        SecretKey key = null;
        try {
            keyGen = KeyGenerator.getInstance("AES");
            if (keyGen != null) {
                // A provider whose AES KeyGenerator accepts only 128, 192 or 256 bits refuses
                // other sizes, and init then tries the next provider. Only if none accepts the
                // size does its InvalidParameterException, which is unchecked, pass through.
                keyGen.init(howLong, secureRandom);
                key = keyGen.generateKey();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionFailedException("Couldn't find the AES encryption algorithm");
        }
        if (key == null) {
            throw new EncryptionFailedException("No key was able to be generated");
        }
        return key;
    }

    /**
     * A good deal of keys need to be given to users. byteArrayToHexString
     * converts a byte array to a hex string for this purpose. Each byte
     * becomes two hex digits followed by a space.
     * 
     * @param in
     *            is the byte[] input
     * @return String representing that byte [] in Hex format.
     */
    public static String byteArrayToHexString(byte[] in) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < in.length; i++) {
            // Each byte is printed unsigned with a trailing space: {0x0f, -1} gives "0f ff ".
            hex.append(String.format("%02x ", in[i]));
        }
        return hex.toString();
    }

    /**
     * Derive a key via PBKDF2 and SHA512
     * 
     * @param bitsize
     *            must be a multiple of 8 and is the size of the key.
     * @param password
     *            (raw) for the protector of the key
     * @param salt
     *            must be at least a 64-bit (8 byte) value. This is non-secret,
     *            but must be unique so rainbow tables don't decode your secrets
     *            if they are used.
     * @param iterations
     *            is the number of times to convert the password/key before
     *            quitting. Higher numbers will take considerably longer but be
     *            safer.
     * @throws EncryptionFailedException
     *             is thrown if the encryption library cannot be built up from
     *             the platform
     * @throws SecurityConfigException
     *             is thrown if a parameter or value of the arguments are not
     *             secure
     * @return a byte[] representing the key to use for future encrypting
     */
    public static byte[] deriveKeyFromPasswordUsingPBKDF2AndSHA512(int bitsize, String password,
            byte[] salt, int iterations) throws SecurityConfigException, EncryptionFailedException {
        // getBytes uses the platform default charset, so the same password can give different
        // bytes, and a different key, where defaults differ.
        byte[] pwData = password.getBytes();
        return KeyTools.deriveKeyFromPasswordUsingPBKDF2AndSHA512(bitsize, pwData, salt,
                iterations);
    }

    /**
     * Derive a key via PBKDF2 and SHA512
     * 
     * @param bitsize
     *            must be a multiple of 8 and is the size of the key.
     * @param password
     *            (raw) for the protector of the key
     * @param salt
     *            must be at least a 64-bit (8 byte) value. This is non-secret,
     *            but must be unique so rainbow tables don't decode your secrets
     *            if they are used.
     * @param iterations
     *            is the number of times to convert the password/key before
     *            quitting. Higher numbers will take considerably longer but be
     *            safer.
     * @throws EncryptionFailedException
     *             is thrown if the encryption library cannot be built up from
     *             the platform
     * @throws SecurityConfigException
     *             is thrown if a parameter or value of the arguments are not
     *             secure
     * @return a byte[] representing the key to use for future encrypting
     */
    public static byte[] deriveKeyFromPasswordUsingPBKDF2AndSHA512(int bitsize, byte[] password,
            byte[] salt, int iterations) throws SecurityConfigException, EncryptionFailedException {
        byte[] key;

        // bitsize is converted to whole bytes later: 256 gives a 32 byte key.
        if (bitsize % 8 != 0) {
            throw new SecurityConfigException("A multiple of 8 is required for bitsize");
        }

        if (salt.length < 8) {
            throw new SecurityConfigException("Salt should be a unique value at least "
                    + "64 bits long (8 bytes). "
                    + "You can use a pair of 32-bit integers, an UUID, or even generateSecureKey()");
        }

        Mac sha512mac;
        try {
            sha512mac = Mac.getInstance("HMACSHA512");
            key = KeyTools.encryptViaPBKDF2(sha512mac, password, salt, iterations, bitsize);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionFailedException(
                    "Internal error: couldn't detect HMACSHA512 algorithm");
        } catch (InvalidKeyException e) {
            throw new EncryptionFailedException("The password or salt isn't long enough");
        }
        return key;
    }

    /**
     * Set up encryption via PBKDF2
     * 
     * @param sha512mac
     *            is used as the basis for the pi function of PBKDF2.
     * @param password
     *            is the basis for the key.
     * @param salt
     *            is non-secret and a way to keep rainbow tables from
     *            accidentally or intentionally decoding your stuff. This does
     *            NOT have to be securely stored and can be public (and
     *            should not be changed for a specific set of your secrets).
     * @param numGenerations
     *            is the number of PBKDF2 iterations.
     * @param dkLen
     *            is the length of the derived key in bits.
     * @return a protected key using PBKDF2
     * @throws InvalidKeyException
     *             if the password or salt isn't of sufficient length
     */
    public static byte[] encryptViaPBKDF2(Mac sha512mac, byte[] password, byte[] salt,
            int numGenerations, int dkLen) throws InvalidKeyException {
        // The password bytes are the HMAC key. SecretKeySpec throws IllegalArgumentException on an
        // empty array, so an empty password fails here unchecked.
        Key rootKey = new SecretKeySpec(password, sha512mac.getAlgorithm());
        sha512mac.init(rootKey);
        double dkLenDouble = dkLen;
        int hashSizeInt = sha512mac.getMacLength();
        double hashSizeDouble = hashSizeInt;
        // dkLen is in bits and the MAC length in bytes. For dkLen 256 and HMAC-SHA512 (64 bytes)
        // blockCount is ceil(256 / 64) = 4, so 256 bytes are computed and only the first 32 kept.
        int blockCount = (int) Math.ceil(dkLenDouble / hashSizeDouble);
        int dkInBytes = dkLen / 8; // is our real size in bytes

        int i = 0;
        byte[] outPBK = new byte[blockCount * hashSizeInt];
        byte[] destPBK;
        byte[] inPBK;
        while (i < blockCount) {
            inPBK = KeyTools.processPBKBlock(sha512mac, password, salt, numGenerations, i);
            int positionInOutHash = i * hashSizeInt;
            System.arraycopy(inPBK, 0, outPBK, positionInOutHash, inPBK.length);
            i++;
        } // end of building up the arrays
          // now, throw whatever is left over away
        destPBK = new byte[dkInBytes];
        // For dkLen up to 512 the returned bytes come entirely from the first block, so the extra
        // blocks do not change the key.
        System.arraycopy(outPBK, 0, destPBK, 0, dkInBytes);
        return destPBK;
    }

    private static byte[] processPBKBlock(Mac sha512Generator, byte[] rootKey, byte[] salt,
            int numGenerations, int blockNum) throws InvalidKeyException {

        int extraByteLen = 4;
        // saltExt is the salt with the 4 byte block index appended
        byte[] realKeyIn;
        byte[] saltExt;
        byte[] out;
        byte[] in;

        int j = 1;

        // PBKDF2 block indexes are 1 based and big-endian: loop index 0 appends 00 00 00 01.
        byte[] intData = KeyTools.int2byteArray(blockNum + 1);

        byte[] extraSalt = new byte[extraByteLen];
        saltExt = new byte[salt.length + extraSalt.length];

        System.arraycopy(salt, 0, saltExt, 0, salt.length);
        System.arraycopy(intData, 0, saltExt, salt.length, intData.length);

        // This is U1 = HMAC(password, salt || INT(i)). out and in start as the same array; in must
        // be reassigned before the first XOR, since XORing an array with itself would zero it.
        realKeyIn = sha512Generator.doFinal(saltExt);
        out = realKeyIn;

        // the block is hashed numGenerations times in total, each result xored into out
        in = realKeyIn;
        // U1 counts as the first iteration: numGenerations of 1, 0 or a negative value all return
        // U1 alone.
        while (j < numGenerations) {
          in = sha512Generator.doFinal(in);
          KeyTools.xorDestructiveForPBKDF2(out, in);
          j++;
        }

        return out;
    }

    private static byte[] int2byteArray(int value) {
        byte[] ret = new byte[4];
        // The cast keeps only the low 8 bits, so the sign of the shift does not matter. Example:
        // 258 gives {0, 0, 1, 2}.
        ret[0] = (byte) ((value & 0xff000000) >> 24);
        ret[1] = (byte) ((value & 0xff0000) >> 16);
        ret[2] = (byte) ((value & 0xff00) >> 8);
        ret[3] = (byte) ((value & 0xff));
        return ret;
    }

    // out[i] ^= in[i] over the length of the shorter array
    private static void xorDestructiveForPBKDF2(byte[] out, byte[] in) {
        int l;
        l = out.length;
        if (in.length < l) {
            l = in.length;
        }
        int i = 0;
        while (i < l) {
            out[i] ^= in[i];
            i++;
        }
    }
}
