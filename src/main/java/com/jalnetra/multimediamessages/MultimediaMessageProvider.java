package com.jalnetra.multimediamessages;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Builds outgoing MMS send requests (M-Send.req PDUs, OMA MMS encapsulation with WAP-230 WSP
 * encoding), keeps each in a cache file and serves it by a content Uri to the system's MMS service.
 */
public class MultimediaMessageProvider extends ContentProvider {
    private static final String AUTHORITY = "com.jalnetra.wearmessages.mms";

    /** An encoded send request in a cache file. */
    public static class Message {
        private final File file;

        Message(File file) {
            this.file = file;
        }

        /** The content Uri the MMS service reads the request from. */
        public Uri getUri() {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
        }

        /** Deletes the cache file. */
        public void close() {
            file.delete();
        }
    }

    /**
     * Builds the send request of one image to address: imageData when given, else the image read
     * from the Uri.
     */
    public static Message createMultimediaMessage(Context context, String address, Uri image, byte[] imageData) throws Exception {
        byte[] data = imageData;
        if (data == null) {
            try (InputStream in = context.getContentResolver().openInputStream(image)) {
                data = in.readAllBytes();
            }
        }
        String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        if (contentType == null) {
            contentType = "image/jpeg";
        }
        String to = address.contains("@") ? address : PhoneNumberUtils.stripSeparators(address) + "/TYPE=PLMN";

        File file = File.createTempFile("mms", ".pdu", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encodeSendRequest(to, contentType, data));
        }
        return new Message(file);
    }

    /** Encodes an M-Send.req with one part in a multipart/mixed body. */
    private static byte[] encodeSendRequest(String to, String contentType, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);                        // X-Mms-Message-Type
        out.write(0x80);                        //   m-send-req
        out.write(0x98);                        // X-Mms-Transaction-ID
        writeText(out, "T" + Long.toHexString(System.currentTimeMillis()));
        out.write(0x8D);                        // X-Mms-MMS-Version
        out.write(0x92);                        //   1.2
        out.write(0x89);                        // From, value length 1:
        out.write(0x01);
        out.write(0x81);                        //   insert-address-token
        out.write(0x97);                        // To
        writeText(out, to);
        out.write(0x84);                        // Content-Type, the last header
        out.write(0xA3);                        //   application/vnd.wap.multipart.mixed

        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        writeText(headers, contentType);        // part content type
        headers.write(0x8E);                    // Content-Location
        writeText(headers, "image." + contentType.substring(contentType.indexOf('/') + 1));

        writeUintvar(out, 1);                   // one part
        writeUintvar(out, headers.size());
        writeUintvar(out, data.length);
        out.write(headers.toByteArray(), 0, headers.size());
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** Writes a null-terminated text string. */
    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    /** Writes an unsigned integer in 7-bit groups, most significant first, high bit = more. */
    private static void writeUintvar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the cache file of a message for reading. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.wap.mms-message";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
