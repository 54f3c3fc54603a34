/*
 * File-system utilities built on java.io and java.nio: delete, rename, recursive directory
 * removal, text read and line write, zip packing, and MD5 and SHA-1 digests of whole files. Errors
 * are caught, logged through OLog and turned into false, null or an empty or partial result, so
 * callers must check return values. Several methods reuse GlassUtils for the emptiness check,
 * quiet closing and directory creation.
 */
package com.soldelix.tonot.sdk.log;

import android.os.Environment;
import android.support.annotation.WorkerThread;
import com.veldafen.olog.OLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IOUtils {
    public static boolean deleteFile(File file) {
        // Same logic as GlassUtils.deleteFile but logs through OLog; a null file counts as
        // success.
        boolean result = true;
        if (file != null) {
            result = file.delete();
            OLog.debug("IOUtils", "delete file %s, result: %b", file.getPath(), result);
        }

        return result;
    }

    public static boolean deleteFilePath(String path) {
        // A null or empty path returns false, whereas deleteFile(null) returns true.
        if(GlassUtils.isEmpty(path)){
            return false;
        }
        return deleteFile(new File(path));
    }

    public static boolean isExternalStorageAvailable() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Free space is converted to MiB, but
        // the test only asks whether any bytes are free: 512 free bytes give about 0.0005 and
        // still pass.
        if (Environment.getExternalStorageState().equals("mounted")) {
            File path = Environment.getExternalStorageDirectory();
            float availableSpace = (float)path.getFreeSpace() / 1024.0F / 1024.0F;
            return availableSpace > 0.0F;
        } else {
            return false;
        }
    }

    public static String readFileToString(String path) {
        File file = new File(path);
        StringBuilder result = new StringBuilder();
        char[] tmp = new char[1024];
        BufferedReader reader = null;

        try {
            // An InputStreamReader without a charset decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            int read;
            while((read = reader.read(tmp)) != -1) {
                result.append(tmp, 0, read);
            }

            return result.toString();
        } catch (Exception e) {
            OLog.e("IOUtils", "read file failed, " + path + e.getMessage());
        } finally {
            GlassUtils.closeQuietly(reader);
        }

        // Reached only after the catch. It returns whatever was read before the failure, so a
        // missing file yields an empty string.
        return result.toString();
    }

    public static void renameFile(String oldName, String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        // A failed rename is only logged, and the caller gets no result to check.
        if (!oldFile.renameTo(newFile)) {
            OLog.error("IOUtils", "rename file failed, oldname: %s, newName: %s", oldName, newName);
        }

    }

    @WorkerThread
    public static boolean zipFiles(String[] files, String zipFile) {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            // Each file is copied in 2048-byte chunks until read returns -1 at end of file.
            byte[] data = new byte[2048];

            for(int i = 0; i < files.length; ++i) {
                OLog.v("Compress", "Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 2048);
                // Each entry is named by the text after the last '/'. Two inputs with the same
                // file name in different folders therefore give a duplicate entry, ZipOutputStream
                // throws, and the call returns false.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);

                int count;
                while((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }

                origin.close();
            }

            // Closing here writes the zip's central directory; the later close in finally then has
            // no further effect on out.
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            GlassUtils.closeQuietly(origin);
            GlassUtils.closeQuietly(out);
        }
    }

    public static boolean exists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static boolean deleteDirectory(String dirPath) {
        boolean success = true;
        File dir = new File(dirPath);
        // A path that does not exist counts as already deleted.
        if (!exists(dirPath)) {
            return success;
        } else {
            // listFiles is null for a plain file or an unreadable directory, and then only the
            // path itself is deleted. Subdirectories are cleared by recursion first, because
            // File.delete fails on a non-empty directory.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    boolean deleted;
                    if (file.isDirectory()) {
                        deleted = deleteDirectory(file.getAbsolutePath());
                    } else {
                        deleted = file.delete();
                    }

                    if (!deleted) {
                        OLog.e("IOUtils", "delete file failed: " + file.getPath());
                        success = false;
                    }
                }
            }

            // If any child could not be deleted, the directory is kept and false is returned; the
            // remaining children are still tried.
            if (success) {
                return GlassUtils.deleteFile(new File(dirPath));
            } else {
                return false;
            }
        }
    }

    public static void writeLinesToFile(String dir, String fileName, List<String> list) throws IOException {
        BufferedOutputStream bos = null;

        try {
            // createFile only prepares the directory and the File object; the FileOutputStream
            // below creates or truncates the file.
            File file = createFile(dir, fileName);
            if (file == null) {
                throw new Exception("create file failed");
            }

            bos = new BufferedOutputStream(new FileOutputStream(file));

            for(int i = 0; i < list.size(); ++i) {
                String line = list.get(i);
                // getBytes uses the platform default charset. Every line, including the last, ends
                // with \n, so an empty list gives an empty file.
                bos.write(line.getBytes());
                line = "\n";
                bos.write(line.getBytes());
            }
        } catch (Exception e) {
            // Failures are logged here and not passed on to the caller.
            OLog.e("IOUtils", "writeLinesToFile failed!", e);
        } finally {
            GlassUtils.closeQuietly(bos);
        }

    }

    public static File createFile(String dir, String fileName) {
        if (dir != null && fileName != null) {
            if (!GlassUtils.createDirectory(dir)) {
                OLog.e("IOUtils", "create parent directory failed, " + dir);
                return null;
            } else {
                // The path is joined with a literal "/". A null dir or fileName, or a directory
                // that cannot be created, gives null.
                String filePath = dir + "/" + fileName;
                return new File(filePath);
            }
        } else {
            return null;
        }
    }

    public static String getFileMd5(String path) {
        File file = new File(path);
        String md5 = null;
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            // The whole file is memory-mapped read-only and digested in one update, and the digest
            // bytes are passed to HexUtils.toHex. Any failure returns null, and an empty file maps
            // zero bytes yet still gets a digest.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, file.length());
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(byteBuffer);
            md5 = HexUtils.toHex(md.digest());
        } catch (Exception e) {
            OLog.e("IOUtils", "get file md5 failed");
        } finally {
            GlassUtils.closeQuietly(in);
        }

        return md5;
    }

    public static long getFileSize(String path) {
        File file = new File(path);
        long count = 0L;

        try {
            // File.length returns 0 for a missing file instead of throwing, so 0 covers both an
            // empty file and an absent one.
            count = file.length();
        } catch (Exception e) {
            OLog.e("IOUtils", "get file size failed");
        }

        return count;
    }

    public static String getFileSha1(String path) {
        File file = new File(path);
        String sha1 = null;
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            // Uses the same mapping approach as getFileMd5, but with the SHA-1 algorithm; returns
            // null on failure.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, file.length());
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(byteBuffer);
            sha1 = HexUtils.toHex(md.digest());
        } catch (Exception e) {
            OLog.e("IOUtils", "get file sha1 failed");
        } finally {
            GlassUtils.closeQuietly(in);
        }

        return sha1;
    }
}
