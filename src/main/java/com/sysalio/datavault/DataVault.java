package com.sysalio.datavault;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DataVault stores encrypted data against a single password.
 * 
 * The password is turned into a 256 bit AES key with Password Based Key
 * Derivation Function 2 (PBKDF2) over HMAC-SHA512, using a salt kept in the
 * application's shared preferences. Data is then encrypted with AES in CBC
 * mode and a fresh initialization vector for every entry.
 * 
 * Encrypted entries are saved to a local database together with their
 * initialization vectors. The password itself is not stored on the device;
 * supply it again whenever a DataVault is created to read the data back.
 * 
 * DataVault does not use a remote service to store your data or key
 * components.
 */
public class DataVault {
    /**
     * databaseName and tableName are static, so the most recently constructed DataVault sets them
     * for DatabaseHelper, which reads them through the two getters below when it is built.
     */
    private static String databaseName;
    private static String tableName;
    private DatabaseHelper dbHelper;
    private static final String ID = "pk_id";
    private final byte[] password;
    private static final String DATA = "data";
    private static final String INIT_VECTOR = "init_vector";

    public static String getDatabaseName() {
        return databaseName;
    }

    public static String getTableName() {
        return tableName;
    }

    /**
     * DataVault can be initialized using just the table name. There isn't a lot
     * that is needed in order to lock and unlock the key selections.
     * 
     * @param context
     *            is a handle to this applications callbacks. Generally
     *            obtained via 'this' (activity) or getApplicationContext()
     *            (anywhere else)
     * @param password
     *            is a key or passphrase that will be used to protect the data
     * @param keyIterations
     *            is the number of times you want a password converted. Higher
     *            values will take longer but be be more resistant to an attack.
     * @param dbName
     *            is the simple name of the database. This doesn't have to be
     *            unique across the whole device, only the application calling
     *            it.
     * @param tblName
     *            is the name of the table in the relational database. Like
     *            dbName, it must be unique to your application but not the
     *            entire Android implementation.
     * @throws EncryptionFailedException
     *             Is thrown if a key cannot be safely generated from the
     *             password
     */
    public DataVault(Context context, byte[] password, int keyIterations, String dbName, String tblName) throws EncryptionFailedException {
        // The sanitized names must be stored before DatabaseHelper.getInstance runs further down,
        // because the helper reads them through getDatabaseName and getTableName when it is built.
        tableName = this.pSQLSanitize(tblName);
        databaseName = this.pSQLSanitize(dbName);
        // The salt is looked up by dbName and tblName, so the same pair must be passed every time;
        // a different pair makes a new random salt, a different key, and earlier entries no longer
        // decrypt.
        byte[] salt = this.getSubMasterSalt(context, dbName, tblName);
        try {
            // 256 bits gives a 32 byte key, which getMeAStandardCipher uses as an AES-256 key.
            // Only the derived key is kept in this.password, not the password passed in.
            this.password = KeyTools.deriveKeyFromPasswordUsingPBKDF2AndSHA512(256, password, salt,
                    keyIterations);
        } catch (SecurityConfigException e) {
            throw new EncryptionFailedException("Couldn't derrive a secure key because of "
                    + e.getMessage());
        }
        // getInstance builds a new helper only for other names than the last one's, so DataVaults
        // of the same names share the database file and table, and each keeps its own.
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Drops and recreates the table, removing every stored entry.
     */
    public void cleanTable() {
    		this.dbHelper.cleanTable();
    }
    
    /**
     * storeData is used to save a piece of data to disk.
     * 
     * @param entryName
     *            should be an un-encoded unique identifier for the data that
     *            you want to store
     * @param data
     *            is the data in the byte array form that you're going to want
     *            to save
     * @throws EncryptionFailedException
     *             is thrown if a secure synchronous block cipher (AES) cannot
     *             be found on the system or the data cannot be encrypted or stored.
     */
    public void storeData(Context context, String entryName, byte[] data)
            throws EncryptionFailedException {
        // A 128 bit AES key is used as 16 random bytes, the AES block size that a CBC
        // initialization vector must match.
        SecretKey initVectorKey = KeyTools.generateSecureKey(128);
        byte[] initVectorBytes = initVectorKey.getEncoded();
        if (initVectorBytes == null) {
            throw new EncryptionFailedException("Couldn't make the iv");
        }

        Cipher encrypt = this
                .getMeAStandardCipher(Cipher.ENCRYPT_MODE, this.password, initVectorBytes);
        if (encrypt == null) {
            throw new EncryptionFailedException("Internal error: could not get the cipher");
        }

        byte[] encryptedData;

        try {
            // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of data give 32 bytes of
            // ciphertext and empty data gives 16.
            encryptedData = encrypt.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            throw new EncryptionFailedException("Internal error: Illegal block size exception called: "+ e.getMessage());
        } catch (BadPaddingException e) { 
            throw new EncryptionFailedException("Internal error: Bad padding exception called: "+ e.getMessage());
        }
        if (encryptedData == null) {
            throw new EncryptionFailedException("Data was not encrypted");
        }

        ContentValues values = new ContentValues();
        // The name is stored in sanitized form; retrieveData and deleteEntry sanitize it the same
        // way so lookups match. The table's UNIQUE ON CONFLICT REPLACE makes a second store under
        // the same name overwrite the first.
        values.put(ID, this.pSQLSanitize(entryName));
        values.put(DATA, encryptedData);
        values.put(INIT_VECTOR, initVectorBytes);
        try {
            this.dbHelper.insertValues(values);
        } catch (IOException e) {
            throw new EncryptionFailedException("Data was not stored: " + e.getMessage());
        }
    }

    public void deleteEntry(Context context, String entryName) throws IOException {
        this.dbHelper.deleteValues(this.pSQLSanitize(entryName));
    }

    /**
     * retrieveData is designed to fetch data from the database. This routine is
     * set up to: 1. fetch and 2. decrypt the data
     * 
     * @param entryName
     *            is the name of the item in the database
     * @return plain text byte[] of the data, or null if there is no such entry
     * @throws EncryptionFailedException
     *             if AES is not present or the data cannot be decrypted
     */
    public byte[] retrieveData(Context context, String entryName)
            throws EncryptionFailedException {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String[] columnList = new String[] { DATA, INIT_VECTOR };
        Cursor stored = db.query(this.dbHelper.tableName, columnList,
                ID + "='" + this.pSQLSanitize(entryName) + "'", null, null, null, null);

        byte[] data = null;
        int count = stored.getCount();
        // A missing entry returns null rather than throwing. The cursor and database are closed on
        // every exit path.
        if (count == 0) {
            stored.close();
            db.close();
            return data;
        }
        stored.moveToFirst();
        int dataColumn = stored.getColumnIndex(DATA);
        int ivColumn = stored.getColumnIndex(INIT_VECTOR);
        byte[] encryptedData = stored.getBlob(dataColumn);
        byte[] initVector = stored.getBlob(ivColumn);

        // The initialization vector must be the one saved with this row. A wrong key, from a
        // different password, salt or iteration count, usually surfaces as BadPaddingException.
        Cipher decrypt = this
                .getMeAStandardCipher(Cipher.DECRYPT_MODE, this.password, initVector);
        try {
            data = decrypt.doFinal(encryptedData);
        } catch (IllegalBlockSizeException e) {
            stored.close();
            db.close();
            throw new EncryptionFailedException("Illegal block size: " + e.getMessage());
        } catch (BadPaddingException e) {
            stored.close();
            db.close();
            throw new EncryptionFailedException("Bad padding: " + e.getMessage());
        }

        stored.close();
        db.close();
        return data;
    }

    // SQL sanitizing getting done here
    private String pSQLSanitize(String parsable) {
        String rval;
        try {
            // URL encoding turns quotes into %27, so a name cannot end the quoted string in a
            // where clause; the brackets make it a quoted SQLite identifier when used as a table
            // name. Example: "my db" becomes "[my+db]".
            rval = "[" + URLEncoder.encode(parsable, "UTF-8") + "]";
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            rval = "[" + parsable + "]";
        }
        rval.replace("%", "\\%");
        rval.replace("_", "\\_");
        return rval;
    }

    /**
     * The key length picks the AES variant: 16, 24 or 32 bytes, anything else makes init throw
     * InvalidKeyException. The initialization vector must be exactly 16 bytes, or init throws
     * InvalidAlgorithmParameterException.
     */
    private Cipher getMeAStandardCipher(int encryptOrDecrypt,
            byte[] secretKeyBytes, byte[] ivParameterBytes) throws EncryptionFailedException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(secretKeyBytes, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivParameterBytes);
            cipher.init(encryptOrDecrypt, secretKey, ivParameterSpec);
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionFailedException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new EncryptionFailedException("PKCS7 Padding not detected. Cannot encrypt data");
        } catch (InvalidKeyException e) {
            throw new EncryptionFailedException("Internal library error: invalid key exception "
                    + e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new EncryptionFailedException(
                    "Internal library error: invalid parameter exception " + e.getMessage());
        }
    }

    /**
     * Get the salt for the password.
     * @throws EncryptionFailedException if the AES encryption standard 
     * isn't present on a device.
     */
    private byte[] getSubMasterSalt(Context context, String dbName, String tblName) throws EncryptionFailedException {
        // The salt is kept in shared preferences under a name built from the database and table names
        final String subkeyIDFragment = dbName+"4"+tblName; 

        // Check in shared preferences.
        SharedPreferences subkeyIDStore = context.getSharedPreferences(subkeyIDFragment, Context.MODE_PRIVATE);
        // The preferences file and the key inside it share the same name.
        String subkeyIDData = subkeyIDStore.getString(subkeyIDFragment, null);
        // If this doesn't exist, make a new salt and store it Base64 encoded

        if (subkeyIDData == null) {
            // The salt is 32 random bytes. Base64.DEFAULT adds a trailing line break that decode
            // ignores.
            byte[] subkeySaltBytes= KeyTools.makeAESSalt();
            byte[] subkeySaltView = Base64.encode(subkeySaltBytes, Base64.DEFAULT);
            subkeyIDData = new String(subkeySaltView);

            SharedPreferences.Editor subkeyIDEditor = subkeyIDStore.edit();
            subkeyIDEditor.putString(subkeyIDFragment, subkeyIDData);
            // commit writes synchronously, so the salt is on disk before any key derived from it
            // encrypts data.
            subkeyIDEditor.commit();
        }
        return Base64.decode(subkeyIDData.getBytes(), Base64.DEFAULT);
        
    }
}
