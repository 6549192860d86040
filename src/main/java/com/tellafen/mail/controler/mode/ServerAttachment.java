/*
 * Attachment whose bytes live on the mail server, identified by a source mail id and an attachment
 * index. getInputStream downloads the bytes once through ServerManager, as a draft or a mail
 * request depending on type, into a temp file. It keeps that file's path in localFile and opens
 * later reads from that file. The parcel format is the base Attachment fields followed by type;
 * localFile is not parcelled, so an instance rebuilt from a parcel downloads again on its first
 * read.
 */
package com.tellafen.mail.controler.mode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.mime.Attachment;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetMailRequest;
import com.tellafen.mail.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServerAttachment extends Attachment {

    public static final String TYPE_MAIL = "mail";
    public static final String TYPE_DRAFT = "draft";

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, content type, size, mail
     * id and index from the base class, then type.
     */
    public static final Parcelable.Creator<ServerAttachment> CREATOR = new Parcelable.Creator<ServerAttachment>() {

        @Override
        public ServerAttachment createFromParcel(Parcel source) {
            ServerAttachment att = new ServerAttachment();
            att.setName(source.readString());
            att.setContentType(source.readString());
            att.setSize(source.readLong());
            att.setSourceMailId(source.readLong());
            att.setSourceAttachmentIndex(source.readInt());
            att.setType(source.readString());
            return att;
        }

        @Override
        public ServerAttachment[] newArray(int size) {
            return new ServerAttachment[size];
        }
    };

    /**
     * Path of the downloaded copy; while it is empty or null, nothing has been fetched yet.
     */
    private String localFile;
    private String type;

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public InputStream getInputStream(Context context) throws Exception {
        Log.d("DraftTrack", "ServerAttachment.getInputStream()");
        // Requires a positive source mail id and a non-negative index; anything else fails with an
        // IOException before any request is made.
        if (!isServerAttachment())
            throw new IOException("无法获取附件数据");

        FileManager fm = new FileManager(context);
        FileInputStream stream = null;
        if (StringUtil.isNullOrEmpty(localFile)) {
            GetMailRequest request = new GetMailRequest();
            request.setType(GetMailRequest.TYPE_ATTACHMENT);
            request.setId(getSourceMailId());
            request.setAttachmentIndex(getSourceAttachmentIndex());
            InputStream remoteStream = null;

            try {

                // The temp file name joins mail id and index: mail 42, attachment 1 gives "42_1",
                // so the attachments of one mail get different files.
                String fileName = getSourceMailId() + "_" + getSourceAttachmentIndex();
                // Only the exact value "draft" fetches through GetDraft; "mail", null or any other
                // type goes through GetMail.
                if (TYPE_DRAFT.equals(type)) {
                    remoteStream = ServerManager.getManager(context).GetDraft(request);
                } else {
                    remoteStream = ServerManager.getManager(context).GetMail(request);
                }

                fm.writeFile(remoteStream, "temp", fileName);

                // Set only after writeFile returns, so a failed download leaves localFile empty
                // and the next call tries the download again.
                localFile = fm.getFilePath("temp", fileName);

                stream = new FileInputStream(localFile);

            } finally {
                // The remote stream is closed whether or not writing succeeded; a failure while
                // closing is only printed and not rethrown.
                if (remoteStream != null)
                    try {
                        remoteStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } else
            stream = new FileInputStream(localFile);
        return stream;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type is appended after the base fields, which is the order CREATOR reads.
        super.writeToParcel(dest, flags);
        dest.writeString(type);
    }

}
