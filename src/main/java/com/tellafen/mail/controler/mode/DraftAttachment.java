/*
 * Represents an attachment of a locally saved draft, located by draft id and by an index stored in
 * the draft's attachment records. getInputStream reloads the draft from the draft cache, finds the
 * record with that index, and reads the data either from the server, via the source mail, or from
 * the record itself. Parcel support adds draftId and index after the base Attachment fields.
 */
package com.tellafen.mail.controler.mode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.mime.Attachment;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetMailRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DraftAttachment extends Attachment{
	private long draftId;
	private int index;
	public long getDraftId() {
		return draftId;
	}

	public void setDraftId(long draftId) {
		this.draftId = draftId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	private DraftInfo draft;
	public DraftInfo getDraft() {
		return draft;
	}

	public void setDraft(DraftInfo draft) {
		this.draft = draft;
	}

	/**
	 * The first five reads consume what super.writeToParcel writes, so their order must match it;
	 * draftId and index follow in the order writeToParcel appends them.
	 */
	public static final Parcelable.Creator<DraftAttachment> CREATOR = new Parcelable.Creator<DraftAttachment>() {

		@Override
		public DraftAttachment createFromParcel(Parcel source) {

			DraftAttachment att = new DraftAttachment();

			att.setName(source.readString());
			att.setContentType(source.readString());
			att.setSize(source.readLong());

			att.setSourceMailId(source.readLong());
			att.setSourceAttachmentIndex(source.readInt());
			
			att.setDraftId(source.readLong());
			att.setIndex(source.readInt());

			return att;
		}

		@Override
		public DraftAttachment[] newArray(int size) {
			return new DraftAttachment[size];
		}

	};
	
	private DraftAttachmentInfo info;
	/**
	 * Matches on each record's stored index, not its list position, and replaces the draft field
	 * with a fresh cache read on every call. With no matching record an IOException is thrown.
	 */
	@Override
	public InputStream getInputStream(Context context) throws Exception {
		Log.d("DraftTrack", "DraftAttachment.getInputStream()");
		draft = CacheManager.getDraftCache(context).getDraft(draftId);
		List<DraftAttachmentInfo> list = draft.getAttachments();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).getIndex() == index)
			{
				DraftAttachmentInfo dinfo = list.get(i);
				// attachments kept on the server are fetched from the source mail
				if (dinfo.isServerAttachment()){
					GetMailRequest request = new GetMailRequest();
					request.setType(GetMailRequest.TYPE_ATTACHMENT);
					// The mail id and attachment index come from this object's base fields, not
					// from the draft record.
					request.setId(this.getSourceMailId());
					request.setAttachmentIndex(this.getSourceAttachmentIndex());
					return ServerManager.getManager(context).GetMail(request);
				}
				return list.get(i).getInputStream();
			}
		}
		throw new IOException("无法获取附件数据");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(draftId);
		dest.writeInt(index);
	}

}
