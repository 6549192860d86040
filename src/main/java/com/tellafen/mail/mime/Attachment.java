/*
 * Base type for mail attachments: it holds the name, content type, size and server location (mail
 * id and index) shared by every kind. It writes those five fields to a Parcel in a fixed order
 * that subclasses extend. It also adapts any subclass's getInputStream to a JavaBeans Activation
 * DataSource, so an attachment can back a MIME body part.
 */
package com.tellafen.mail.mime;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tellafen.mail.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.activation.DataSource;

public abstract class Attachment implements Parcelable {

    protected String name;
    protected String contentType;
    protected long size;
    protected long sourceMailId;
    protected int sourceAttachmentIndex;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getReadableSize() {
        return StringUtil.getReadableSize(size);
    }

    public String getSubfix() {
        return StringUtil.getSubfix(name);
    }

    /**
     * True only for a positive mail id and a non-negative index: id 42 with index 0 qualifies,
     * while id 0 or index -1 does not.
     */
    public boolean isServerAttachment() {
        return sourceMailId > 0 && sourceAttachmentIndex >= 0;
    }

    public long getSourceMailId() {
        return sourceMailId;
    }

    public void setSourceMailId(long sourceMailId) {
        this.sourceMailId = sourceMailId;
    }

    public int getSourceAttachmentIndex() {
        return sourceAttachmentIndex;
    }

    public void setSourceAttachmentIndex(int sourceAttachmentIndex) {
        this.sourceAttachmentIndex = sourceAttachmentIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(contentType);
        dest.writeLong(size);
        dest.writeLong(sourceMailId);
        dest.writeInt(sourceAttachmentIndex);
    }

    /**
     * Each call wraps this attachment with the given Context; no data is read until the
     * DataSource's stream is requested.
     */
    public DataSource getDataSource(Context context) {
        return new StreamDataSource(context, this);
    }

    public abstract InputStream getInputStream(Context context) throws Exception;

    /**
     * Read-only DataSource view: each getInputStream call asks the attachment for a new stream.
     */
    class StreamDataSource implements DataSource {

        private Context context;
        private Attachment attachment;

        public StreamDataSource(Context context, Attachment attachment) {
            this.context = context;
            this.attachment = attachment;
        }

        @Override
        public String getContentType() {
            return attachment.getContentType();
        }

        @Override
        public String getName() {
            return attachment.getName();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            Log.d("DraftTrack", "Attachment.getInputStream()");
            try {
                return attachment.getInputStream(context);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // No output stream is offered.
            return null;
        }

        public URL getURL() {
            return null;
        }

    }
}
