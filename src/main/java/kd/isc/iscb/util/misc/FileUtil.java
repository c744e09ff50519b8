/*
 * Reads whole text files, classpath resources and byte ranges from streams, and checks file paths
 * before they are used. Text is decoded as UTF-8. The stream-based readers leave closing to the
 * caller, while read(File) opens and closes its own stream.
 */
package kd.isc.iscb.util.misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;

public class FileUtil {

    public static String read(String path){
        File file = new File(path);
        if (!file.exists()) {
            // A missing file gives null rather than an exception; other I/O failures are rethrown
            // through D.e.
            return null;
        }
        try{
            return read(file);
        } catch (Exception e) {
            throw D.e(e);
        }
    }

    public static String read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try{
            return read(in);
        } finally {
            in.close();
        }
    }

    public static String read(InputStream in) {
        try{
            InputStreamReader reader = new InputStreamReader(new BufferedInputStream(in), D.UTF_8);

            StringBuilder sb = new StringBuilder();
            // Reads one char at a time through the buffered reader; the reader is never closed, so
            // the caller's stream stays open.
            int c = reader.read();
            while (c >= 0) {
                sb.append((char) c);
                c = reader.read();
            }
            return sb.toString();
        } catch(IOException e){
            throw CommonError.INPUT_READER_FAILURE.wrap(e);
        }
    }

    public static String load(String resource) throws IOException {
        InputStream is = FileUtil.class.getClassLoader().getResource(resource).openStream();
        return NetUtil.readText(is);
    }

    public static void checkFilePath(String filePath) {
        if (filePath.indexOf('%') >= 0) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("文件路径中禁止包含%。", "FileUtil_0", "isc-iscb-util",
                            new Object[0]));
        }
        // Backslashes become slashes and the path gets a slash on each side, so a ".." segment is
        // caught at the start, middle or end: "..\a" becomes "/../a/" and is rejected, while
        // "a..b" passes because ".." is not a whole segment there.
        if (("/" + filePath.replace('\\', '/') + "/").contains("/../")) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("文件路径中禁止包含双小数点。", "FileUtil_1",
                            "isc-iscb-util", new Object[0]));
        }
    }

    public static byte[] readBytes(InputStream inputStream, long offset, int limit)
            throws IOException {
        while (offset > 0) {
            long skipped = inputStream.skip(offset);
            // skip may return 0 without reaching the end, so one byte is read to make progress; if
            // that read finds the end, the offset lies past the data and an empty array is
            // returned. At least one byte is subtracted on each pass, so the loop always ends.
            if (skipped <= 0 && inputStream.read() < 0) {
                return new byte[0];
            }
            offset -= Math.max(skipped, 1);
        }
        return readBytes(inputStream, limit);
    }

    public static byte[] readBytes(InputStream inputStream, int limit) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(limit);
        try {
            byte[] buffer = new byte[8192];
            int readSize;
            // Each read asks for no more than what is left of limit, so the result never exceeds
            // it: with a limit of 10000 the reads ask for 8192 and then 1808 bytes. A limit of 0
            // asks for zero bytes and returns an empty array.
            while ((readSize = inputStream.read(buffer, 0,
                    Math.min(buffer.length, limit - outputStream.size()))) != -1) {
                outputStream.write(buffer, 0, readSize);
                if (outputStream.size() >= limit) {
                    break;
                }
            }
            return outputStream.toByteArray();
        } finally {
            outputStream.close();
        }
    }
}
