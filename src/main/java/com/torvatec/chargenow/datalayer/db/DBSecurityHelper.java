/*
 * Turns an encrypted, zipped database blob into a file on disk. unzipFromStream decrypts the bytes
 * with AES256JNCryptor using the class's fixed password, then hands the plaintext to unzip as a
 * stream. unzip copies the archive's first entry into chargenow.db under the destination
 * directory. Each step logs a failure and returns false instead of throwing.
 */
package com.torvatec.chargenow.datalayer.db;

import android.util.Log;

import com.torvatec.chargenow.datalayer.aes.AES256JNCryptor;
import com.torvatec.chargenow.datalayer.aes.CryptorException;
import com.torvatec.chargenow.datalayer.aes.JNCryptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class DBSecurityHelper {

    private static final String TAG = "DBSecurityHelper";

    private static final int BUFFER_SIZE = 10240; // 10 KB

    private static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";

    private static String DB_NAME = "chargenow.db";

    /**
     * Decryption failures are caught here and other failures inside unzip, so the result is false
     * whenever either step fails.
     */
    static boolean unzipFromStream(byte[] dbStream, String destination) {
        boolean hasInstalled;

        JNCryptor cryptor = new AES256JNCryptor();
        byte[] decryptedData;
        try {
            decryptedData = cryptor.decryptData(dbStream, DB_PASSWORD.toCharArray());
            InputStream stream = new ByteArrayInputStream(decryptedData);
            hasInstalled = unzip(stream, destination);
        } catch (CryptorException e) {
            hasInstalled = false;
            Log.e(TAG, "Error decrypting the database");
        }

        return hasInstalled;
    }

    private static boolean unzip(InputStream stream, String destination) {
        boolean isUnzipped = false;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            ZipInputStream zin = new ZipInputStream(stream);
            // Only the first entry is read, and any later entries in the archive are ignored.
            zin.getNextEntry();

            // This is plain string concatenation, so destination must end with a separator: "dbs/"
            // gives "dbs/chargenow.db".
            String filePath = destination + DB_NAME;
            File f = new File(filePath);
            FileOutputStream fout;
            if (f.exists()) {
                // Passing append as false truncates the existing file, so no old bytes remain
                // beyond the length of the new data.
                fout = new FileOutputStream(f, false);
            } else {
                File databasesDirectory = new File(destination);
                databasesDirectory.mkdirs();

                File outputFile = new File(databasesDirectory, DB_NAME);
                fout = new FileOutputStream(outputFile);
            }

            int count;
            // Only count bytes are written, because the last read usually fills just part of the
            // 10240-byte buffer.
            while ((count = zin.read(buffer)) != -1) {
                fout.write(buffer, 0, count);
            }

            zin.closeEntry();
            fout.close();
            zin.close();
            isUnzipped = true;
        } catch (Exception e) {
            Log.e(TAG, "Error unzipping the database", e);
        }

        return isUnzipped;
    }
}
