/*
 * Reads a whole asset into a string once, at construction, so getJsonString only returns the
 * stored text.
 */
package com.qualetra.sdk.json;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a JSON asset's text.
 */
public class JSONAssetReader {

    private final String jsonString;

    /**
     * @throws IOException when the asset can't be opened or read
     */
    public JSONAssetReader(AssetManager assetManager, String path) throws IOException {
        // try-with-resources closes the asset stream even when opening succeeds but reading
        // throws.
        try (InputStream inputStream = assetManager.open(path)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Decoding after all chunks are gathered keeps intact any multi-byte UTF-8 character
            // that straddles a 4096-byte chunk boundary.
            jsonString = outputStream.toString("UTF-8");
        }
    }

    public String getJsonString() {
        return jsonString;
    }
}
