/*
 * Rebuilds a server-side draft as a local DraftInfo from two sources: the raw MIME stream, parsed
 * for body, template and attachments, and a GetMailInfo call made with the draft flag set, which
 * supplies addresses, subject, archive settings and security flags. The template and each
 * attachment are written to temporary files registered with TempFileControler. parse returns the
 * DraftInfo itself and leaves the draftinfo and stream fields of this class untouched. Any failure
 * is printed and rethrown as ResponseDataException with only its message.
 */
package com.tellafen.mail.server.response;

import android.content.Context;

import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.controler.TempFileControler;
import com.tellafen.mail.mime.AttachmentInfo;
import com.tellafen.mail.mime.MailInfo;
import com.tellafen.mail.mime.MailParser;
import com.tellafen.mail.mime.MimeUtil;
import com.tellafen.mail.server.ResponseDataException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetMailInfoRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetServerDraftResponse {
	private DraftInfo draftinfo;
	private InputStream stream;
	
	public DraftInfo getDraftinfo() {
		return draftinfo;
	}
	public void setDraftinfo(DraftInfo draftinfo) {
		this.draftinfo = draftinfo;
	}
	public InputStream getStream() {
		return stream;
	}
	public void setStream(InputStream stream) {
		this.stream = stream;
	}
	
	public  static DraftInfo parse(InputStream stream,Context context,long mailID) throws ResponseDataException{

		try {
			DraftInfo draftinfo=new DraftInfo();
			FileManager fm=new FileManager(context);
			MailParser parser=new MailParser(context);
			MailInfo mailInfo=parser.parse(stream);

			GetMailInfoRequest request=new GetMailInfoRequest();
			request.setId(mailID);
			request.setIsServerDraft(1);
			// The request carries the same mailID with isServerDraft set to 1, and the header
			// fields below are taken from this response, not from the parsed MIME.
			GetMailInfoResponse r=ServerManager.getManager(context).GetMailInfo(request);

			draftinfo.setFrom(r.getFrom());
			draftinfo.setTo(r.getTo());
			draftinfo.setCc(r.getCc());
			draftinfo.setBcc(r.getBcc());
			draftinfo.setSubject(r.getSubject());
		    draftinfo.setArchiveMailbox(r.getArchiveMailbox());
		    draftinfo.setArchiveisForced(r.getArchiveisForced());
			// A null or empty template name means the body comes from the MIME parts; otherwise
			// the attachment with that name is the template.
			if(r.getTemplateContentName()==null || r.getTemplateContentName().equals("")){//判断模版名称为空时，正文内容设置
				// Only text with no HTML counts as plain; a mail with both, or with HTML alone,
				// takes the else branch, keeping the text as content and the HTML as source
				// content.
				if(mailInfo.hasTextContent()&&!mailInfo.hasHtmlContent()){
					draftinfo.setContent(mailInfo.getTextContent());
					draftinfo.setContentType("text/plain");
				}else{
					draftinfo.setContent(mailInfo.getTextContent());
					draftinfo.setSourceContent(mailInfo.getHtmlContent());
					draftinfo.setContentType("text/html");
				}
			}else{//模版名称不为空时，设置模版内容
			    // If no attachment has that name, templateInfo is null and the resulting
			    // NullPointerException ends as ResponseDataException.
			    AttachmentInfo templateInfo=mailInfo.getAttachment(r.getTemplateContentName());
			    String templateFile=fm.getFilePath("temp",templateInfo.getName());
			    // The stream is reset to its last mark before copying, so the temp file is written
			    // from that point rather than from where an earlier read stopped.
			    templateInfo.getInputStream().reset();
			    fm.writeFile(templateInfo.getInputStream(), templateFile, false);
			    TempFileControler.getInstance(context).addTempFile(templateFile);
			    // The draft reads the template from the temp file, and its size is taken from the
			    // written file, not from the attachment.
			    draftinfo.setTemplateInputStream(new FileInputStream(templateFile));
			    draftinfo.setTemplateFileSize(new File(templateFile).length());
			    draftinfo.setTemplateName(r.getTemplateContentName());
			}
			
			draftinfo.setSigned(r.isSigned());
			draftinfo.setEnveloped(r.isEnveloped());
			draftinfo.setEnableSMS(r.isSms_flag());
			draftinfo.setMailType("1");
			draftinfo.setMailId(mailID);

			List<AttachmentInfo> attachments=mailInfo.getAttachmentList(r.getTemplateContentName());
			if(!attachments.isEmpty()){
				List<DraftAttachmentInfo> list=new ArrayList<DraftAttachmentInfo>();
				int i = 0;
				for(AttachmentInfo attachment:attachments){
					String localFile=attachment.saveTempAttachment(context);//文件存入缓存目录下
					TempFileControler.getInstance(context).addTempFile(attachment.getFilePath());
					// The MIME type comes from the temp file's extension; text/html,
					// message/rfc822 and text/plain become application/octet-stream so these files
					// travel as plain binary attachments, while every other type passes through.
					String contenttype=MimeUtil.getMimeTypeByExtension(attachment.getTempFile());
					if (contenttype.equals("text/html")){//text/html 类型的文件改为二进制流类型
						contenttype="application/octet-stream";
					}else if (contenttype.equals("message/rfc822")){//message/rfc822 类型的文件改为二进制流类型
						contenttype="application/octet-stream";
					}else if (contenttype.equals("text/plain")){//text/plain 类型的文件改为二进制流类型
						contenttype="application/octet-stream";
					}
					
					DraftAttachmentInfo info=new DraftAttachmentInfo();
					// index is taken before the increment and sourceAttachmentIndex after it, so
					// the first attachment gets 0 and 1, the second 1 and 2.
					info.setIndex(i);i++;//邮件附件的序号索引
					info.setContentType(contenttype);
					info.setName(attachment.getName());
					info.setInputStream(attachment.getInputStream());
					info.setSize(attachment.getSize());
					info.setLocalFile(localFile);
					info.setLocalSize(attachment.getSize());
					info.setSourceAttachmentIndex(i);//原邮件附件的序号索引
					info.setSourceMailId(draftinfo.getMailId());
					list.add(info);
				}
				draftinfo.setAttachments(list);
			}
			//标记为服务器草稿
			draftinfo.setIsServerDraft(1);
			return draftinfo;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResponseDataException(e.getMessage());
		}
	}
}
