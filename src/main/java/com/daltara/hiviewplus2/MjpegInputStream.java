package com.daltara.hiviewplus2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads the microscope's HTTP multipart MJPEG stream (multipart/x-mixed-replace): each part's
 * headers, then its JPEG, taken by Content-Length when the part gives one, else up to the JPEG's
 * end marker.
 */
public class MjpegInputStream extends DataInputStream {

    public interface OnStreamFinishedListener {
        void onTakePicture();
    }

    private static final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private static final byte[] EOI_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private static final String CONTENT_LENGTH = "content-length";
    private static final int HEADER_MAX_LENGTH = 1000;

    private OnStreamFinishedListener listener;
    private int int_skip = 0;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    public void setListener(OnStreamFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * skip: how many frames, from now on, are read and dropped (readMjpegFrame returns null for
     * them). The device's trigger counter and the connection mode are passed too; this stream
     * carries no trigger of its own, so they change nothing here.
     */
    public void setSkip(int skip, int snapnumber, int mode) {
        int_skip = skip;
    }

    /**
     * Reads the next part and decodes its JPEG; null for a dropped frame or one that does not
     * decode. Throws EOFException when the stream ends.
     */
    public Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        readUntil(SOI_MARKER, header, HEADER_MAX_LENGTH);
        int contentLength = parseContentLength(header.toString("ISO-8859-1"));
        byte[] frame;
        if (contentLength >= SOI_MARKER.length) {
            frame = new byte[contentLength];
            System.arraycopy(SOI_MARKER, 0, frame, 0, SOI_MARKER.length);
            readFully(frame, SOI_MARKER.length, contentLength - SOI_MARKER.length);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(SOI_MARKER);
            readUntil(EOI_MARKER, out, Integer.MAX_VALUE);
            frame = out.toByteArray();
        }
        if (int_skip > 0) {
            int_skip--;
            return null;
        }
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }

    /**
     * Copies the bytes up to and including the marker into out, looking at most limit bytes ahead.
     */
    private void readUntil(byte[] marker, ByteArrayOutputStream out, int limit) throws IOException {
        int matched = 0;
        for (int i = 0; matched < marker.length; i++) {
            if (i == limit) {
                throw new IOException("no marker in " + limit + " bytes");
            }
            int c = read();
            if (c < 0) {
                throw new EOFException();
            }
            out.write(c);
            matched = (c == (marker[matched] & 0xFF)) ? matched + 1 : (c == (marker[0] & 0xFF) ? 1 : 0);
        }
    }

    private static int parseContentLength(String header) {
        for (String line : header.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(CONTENT_LENGTH)) {
                try {
                    return Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
