/*
 * Stores objects as encrypted files in a folder inside the app's private files directory. A value
 * is converted to JSON with Gson and encrypted with the se.simbio Encryption helper, using a fixed
 * key, the cache key and a fixed IV. The result is written to <base>/<key>.json, and reading
 * reverses these steps. Reads return null when the file is missing or when reading or decrypting
 * fails. Write failures are only logged, so callers cannot tell a failed write from a successful
 * one.
 */
package com.qualetra.sdk;

import android.content.Context;

import com.qualetra.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import se.simbio.encryption.Encryption;

public class FlareSDKCacheStorage {

    /* --------- */
    /* Constants */
    /* --------- */

    private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static final byte[] ENCRYPTION_IV = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /* ------ */
    /* Fields */
    /* ------ */

    private final String LOG_TAG;

    /**
     * Built from the app's files directory plus the suffix, e.g. "<filesDir>/user" for the suffix
     * "user"; instances with different suffixes keep separate sets of files.
     */
    private final String storageBasePath;

    /**
     * Static and shared by all instances; built with default Gson settings.
     */
    private static final Gson gson = new GsonBuilder().create();


    /* ----------------------- */
    /* Initialization methods */
    /* ----------------------- */

    public FlareSDKCacheStorage(Context context, String basePathSuffix) {
        LOG_TAG = String.format("FlareSDKCacheStorage(%s)", basePathSuffix);
        storageBasePath = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), basePathSuffix);

        File cacheFolder = new File(storageBasePath);
        // Only the base folder is created. A failure is logged and construction continues, so
        // later writes fail and are logged.
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            Logger.warn(LOG_TAG, "Warning while creating cache directory: " + storageBasePath);
        }
    }

    /* -------------- */
    /* Public methods */
    /* -------------- */

    public void setCacheObjectForKey(String key, Object value) {
        String stringContent = serialize(value);

        FileOutputStream fileOutputStream = null;
        try {
            // The cache key is also passed to Encryption.getDefault, and the read path builds it
            // the same way, so a file is decrypted with the same key it was written under.
            String encrypted = Encryption.getDefault(ENCRYPTION_KEY, key, ENCRYPTION_IV).encrypt(stringContent);
            // Opening the stream truncates any existing file, so each write replaces the previous
            // value for that key.
            fileOutputStream = new FileOutputStream(getAbsoluteCacheObjectFilePath(key));
            // The encrypted text is written as UTF-8 bytes with no trailing newline.
            fileOutputStream.write(encrypted.getBytes(Charset.forName("UTF-8")));
            fileOutputStream.flush();
        } catch (IOException e) {
            Logger.warn(LOG_TAG, "Error while writing cache file", e);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | InvalidKeySpecException | BadPaddingException | IllegalBlockSizeException e) {
            Logger.warn(LOG_TAG, "Error while encrypting cache file", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Logger.warn(LOG_TAG, "Error while writing cache file", e);
                }
            }
        }
    }

    public <T> T getCacheObjectForKey(String key, Type type) {
        File cacheFile = new File(getAbsoluteCacheObjectFilePath(key));
        // A missing file returns null without logging.
        if (!cacheFile.exists()) { return null; }

        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new FileReader(cacheFile));
            String nextLine = reader.readLine();
            while (nextLine != null) {
                // Each line is rejoined with a trailing "\n", so the text passed to decrypt ends
                // with a newline even though none was written.
                builder.append(nextLine).append("\n");
                nextLine = reader.readLine();
            }
            reader.close();

            String encrypted = builder.toString();
            String decrypted = Encryption.getDefault(ENCRYPTION_KEY, key, ENCRYPTION_IV).decrypt(encrypted);

            // The Type parameter lets callers pass a generic type, such as one from a Gson
            // TypeToken, so collections come back with their element types.
            return deserialize(decrypted, type);
        } catch (FileNotFoundException e) {
            Logger.warn(LOG_TAG, "File not found! " + cacheFile.getName(), e);
        } catch (IOException e) {
            Logger.warn(LOG_TAG, "IOException! " + cacheFile.getName(), e);
        }  catch (IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | InvalidKeySpecException | BadPaddingException | IllegalBlockSizeException e) {
            Logger.warn(LOG_TAG, "Error while decrypting cache file", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.warn(LOG_TAG, "IOException! " + cacheFile.getName(), e);
            }
        }

        // Reached after any caught read or decrypt failure, so callers get the same null as for a
        // missing file.
        return null;
    }

    public String getStorageBasePath() {
        return this.storageBasePath;
    }

    /* --------------- */
    /* Private methods */
    /* --------------- */

    private String getAbsoluteCacheObjectFilePath(String key) {
        // The key goes into the file name unchanged; a key containing "/" points into a subfolder
        // that the constructor does not create.
        return (new File(storageBasePath + "/" + key + ".json")).getAbsolutePath();
    }

    private String serialize(Object object) {
        return gson.toJson(object);
    }

    private  <T> T deserialize(String serializedObject, Type type) {
        return gson.fromJson(serializedObject, type);
    }

}
