/*
 * Attachment backed by an Android content Uri: its bytes are read through the ContentResolver on
 * demand, and the Uri travels in the parcel after the base Attachment fields.
 */
package com.tellafen.mail.controler.mode;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellafen.mail.mime.Attachment;

import java.io.InputStream;

public class UriAttachment extends Attachment {

    public static final Parcelable.Creator<UriAttachment> CREATOR = new Parcelable.Creator<UriAttachment>() {

        @Override
        public UriAttachment createFromParcel(Parcel source) {
            UriAttachment att = new UriAttachment();
            att.setName(source.readString());
            att.setContentType(source.readString());
            att.setSize(source.readLong());
            att.setSourceMailId(source.readLong());
            att.setSourceAttachmentIndex(source.readInt());
            // The Uri is read last, mirroring writeToParcel, which appends it after the base
            // fields.
            att.setUri(source.readParcelable(getClass().getClassLoader()));
            return att;
        }

        @Override
        public UriAttachment[] newArray(int size) {
            return new UriAttachment[size];
        }
    };

    private Uri uri;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public InputStream getInputStream(Context context) throws Exception {
        // Opens a new stream on each call; closing it is left to the caller.
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(uri, 0);
    }

}
