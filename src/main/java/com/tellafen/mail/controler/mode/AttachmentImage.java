/*
 * Picks an attachment icon from a file extension or a MIME type. Two static tables map lowercase
 * keys to holders of drawable resource ids. getImage tries the extension table, then the MIME
 * table, then a default file icon. Each holder's Drawable is loaded from resources only the first
 * time that holder is chosen. Because the tables are static, a loaded Drawable is then shared by
 * all later callers in the process.
 */
package com.tellafen.mail.controler.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tellafen.mail.R;

import java.util.HashMap;
import java.util.Map;

public class AttachmentImage {
	/**
	 * Pairs a drawable resource id with the Drawable loaded from it; drawable stays null until
	 * getImage first needs it.
	 */
	static class ImageHolder {
		private Drawable drawable;
		private int id;

		public Drawable getDrawable() {
			return drawable;
		}

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
		
		ImageHolder(){
			
		}
		
		ImageHolder(int id){
			this.id = id;
		}
		
	}
	
	/**
	 * Keys are lowercase extensions without the dot; several entries use the same resource, but
	 * each holder loads its own Drawable.
	 */
	private static final Map<String, ImageHolder> subfixImageMap = new HashMap<String, ImageHolder>();
	/**
	 * Lookups match only these exact strings, so a type carrying parameters such as a charset
	 * suffix falls through to the default icon.
	 */
	private static final Map<String, ImageHolder> contentTypeImageMap = new HashMap<String, ImageHolder>();
	/**
	 * Fallback for any type found in neither table.
	 */
	private static final ImageHolder unknownImage = new AttachmentImage.ImageHolder(R.drawable.icon_file);
	static
	{
		subfixImageMap.put("txt", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("doc", new AttachmentImage.ImageHolder(R.drawable.icon_file_doc));
		subfixImageMap.put("docx", new AttachmentImage.ImageHolder(R.drawable.icon_file_doc));
		subfixImageMap.put("exe", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("bat", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("chm", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("htm", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("html", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("ini", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("jpg", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));	
		subfixImageMap.put("jpeg", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		subfixImageMap.put("tif", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		subfixImageMap.put("png", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		subfixImageMap.put("gif", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		subfixImageMap.put("avi", new AttachmentImage.ImageHolder(R.drawable.icon_file_music));
		subfixImageMap.put("mp3", new AttachmentImage.ImageHolder(R.drawable.icon_file_music));
		subfixImageMap.put("pdf", new AttachmentImage.ImageHolder(R.drawable.icon_file_pdf));
		subfixImageMap.put("ppt", new AttachmentImage.ImageHolder(R.drawable.icon_file_ppt));
		subfixImageMap.put("pptx", new AttachmentImage.ImageHolder(R.drawable.icon_file_ppt));
		subfixImageMap.put("rar", new AttachmentImage.ImageHolder(R.drawable.icon_file_zip));
		subfixImageMap.put("js", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		subfixImageMap.put("xls", new AttachmentImage.ImageHolder(R.drawable.icon_file_xls));
		subfixImageMap.put("xlsx", new AttachmentImage.ImageHolder(R.drawable.icon_file_xls));
		subfixImageMap.put("zip", new AttachmentImage.ImageHolder(R.drawable.icon_file_zip));
		subfixImageMap.put("apk", new AttachmentImage.ImageHolder(R.drawable.icon_file_apk));

		
		
		contentTypeImageMap.put("text/html", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		contentTypeImageMap.put("text/plain", new AttachmentImage.ImageHolder(R.drawable.icon_file));
		contentTypeImageMap.put("image/gif", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		contentTypeImageMap.put("image/tiff", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		contentTypeImageMap.put("image/jpeg", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		contentTypeImageMap.put("image/jpg", new AttachmentImage.ImageHolder(R.drawable.icon_file_img));
		contentTypeImageMap.put("application/pdf", new AttachmentImage.ImageHolder(R.drawable.icon_file_pdf));
		contentTypeImageMap.put("application/msword", new AttachmentImage.ImageHolder(R.drawable.icon_file_doc));
		contentTypeImageMap.put("application/vnd.ms-excel", new AttachmentImage.ImageHolder(R.drawable.icon_file_xls));
		contentTypeImageMap.put("application/x-zip-compressed", new AttachmentImage.ImageHolder(R.drawable.icon_file_zip));
		contentTypeImageMap.put("application/postscript", new AttachmentImage.ImageHolder(R.drawable.icon_file));
	}
	
	/**
	 * The same lowercased string is tried first as an extension and then as a MIME type, so "PDF"
	 * and "application/pdf" both give the pdf icon, while "image/png" matches neither table and
	 * gets the default file icon.
	 */
	public static Drawable getImage(Context context,String type)
	{
		AttachmentImage.ImageHolder image = null;
		image = subfixImageMap.get(type.toLowerCase());
		if (image == null)
		{
			image = contentTypeImageMap.get(type.toLowerCase());
		}
		if (image == null)
		{
			image = unknownImage;
		}
		// load the drawable lazily and keep it for later calls
		Drawable d = image.getDrawable();
		// Resources are read through the context passed on the first call for each holder; later
		// calls reuse that Drawable.
		if (d == null)
		{
			d = context.getResources().getDrawable(image.getId());
			image.setDrawable(d);
		}
		return d;
	}

}
