/*
 * Saves one attachment, given as a name and an open input stream, into a cache folder, then copies
 * it to a temp folder or to a chosen directory. getCacheFile resolves the cache path and keeps it
 * in tempFile, so the save methods depend on it running first. saveTempAttachment and
 * saveLocalAttachment reuse the cached copy when it exists. Names are checked for ".." segments
 * before any path is built from them.
 */
package com.tellafen.mail.mime;

import android.content.Context;

import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.controler.TempFileControler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class AttachmentInfo {
    private String name;
    private int size;
    private InputStream inputStream;
    private String tempFile;
    private String filePath;
    private String externalTempFile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTempFile() {
        return tempFile;
    }

    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    public String getExternalTempFile() {
        return externalTempFile;
    }

    public void setExternalTempFile(String externalTempFile) {
        this.externalTempFile = externalTempFile;
    }

    public void saveAttachmentToCacheFolder(Context context) throws Exception {
        FileManager fm = new FileManager(context);
        // Called for its side effect of setting tempFile, which writeFile below needs.
        this.getCacheFile(context);
        // Cache and download files are named by the attachment alone, so one already there may
        // be another mail's: this part's own content is always written.
        fm.writeFile(inputStream, tempFile, true);
    }

    public String saveTempAttachment(Context context) throws Exception {
        checkName(name);
        FileManager fm = new FileManager(context);
        File cacheFile = this.getCacheFile(context);
        // The temp path is returned even when no cache file exists; in that case nothing is
        // written or registered.
        externalTempFile = fm.getFilePath("temp", name);
        if (cacheFile.exists()) {
            fm.writeFile(new FileInputStream(cacheFile), externalTempFile, true);
            TempFileControler.getInstance(context).addTempFile(externalTempFile);
        }
        return externalTempFile;
    }

    public void saveLocalAttachment(Context context, String path) throws Exception {
        checkName(name);
        FileManager fm = new FileManager(context);
        // Path "/sdcard/Download" and name "a.pdf" give "/sdcard/Download/a.pdf"; a path ending in
        // a slash would give a double slash.
        filePath = path + "/" + name;
        // A file of the same name may be another mail's, so this attachment is always written.
        File catchFile = this.getCacheFile(context);
        // Without a cached copy the original inputStream is written; otherwise the cached file,
        // whose path getCacheFile just set in tempFile, is copied.
        if (!catchFile.exists())
            fm.writeFile(inputStream, filePath, true);
        else
            fm.writeFile(new FileInputStream(tempFile), filePath, true);
    }

    public File getCacheFile(Context context) throws Exception {
        // Resolved once: after tempFile is set, later name changes do not move the cache file, and
        // checkName is not run again.
        if (tempFile == null) {
            checkName(name);
            FileManager fm = new FileManager(context);
            tempFile = fm.getFilePath("cache", name);
        }
        return new File(tempFile);
    }

    /**
     * Splits on both / and \ and rejects a segment that is exactly "..": "a/../b" throws, while
     * "a..b" and "..x" pass. A null name passes unchecked.
     */
    private static void checkName(String name) {
        if (name == null)
            return;
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part))
                throw new IllegalArgumentException("invalid attachment name: " + name);
        }
    }
}
