/*
 * Static helpers over app-private SharedPreferences, where fileName picks the preferences file and
 * the constants supply file and key names. Strings are written with commit, so each put is stored
 * before it returns. Objects are kept as Base64 text of their Java serialization, going through
 * putString and getString.
 */
package com.tellafen.mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigUtil {
	public static final String DEFAULT_CONFIG = "config";
	public static final String REGIST_CONFIG = "regist_config";
	public static final String DELAY_CONFIG = "delay_config";
	public static final String UNLOCK_CONFIG = "unlock_config";
	public static final String REGAIN_CONFIG = "regain_config";
	
	public static final String HIDECERTNAME = "hide_certName";
	public static final String CACHE = "cache";
	public static final String REGIST = "regist";
	public static final String DELAY = "delay";
	
	public static void clearConfig(Context context, String fileName){
		SharedPreferences sp=context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Empties only the named preferences file; other files keep their keys.
		editor.clear();
		editor.commit();
	}
	
	public static void putString(Context context, String fileName, String key, String value){
		SharedPreferences sp=context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public static String getString(Context context, String fileName, String key){
		String value = null;
		SharedPreferences sp=context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		if (sp!=null) {
			value = sp.getString(key, null);
		}
		return value;
	}
	
	public static String optString(Context context, String fileName, String key, int defId){
		SharedPreferences sp=context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String value = sp.getString(key, null);
		// A missing or empty value falls back to the string resource defId.
		if(value == null || "".equals(value)){
			value = context.getString(defId);
		}
		return value;
	}
	
	public static void putObject(Context context, String fileName, String key, Object object){
        // A null object writes nothing, so any value already under the key stays.
        if(object != null){
        	String objBase64 = null;
    		ObjectOutputStream oos = null;
            try{
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                // A non-serializable object throws NotSerializableException, an IOException, so it
                // is logged and nothing is stored.
                oos.writeObject(object);
                // Base64.DEFAULT inserts line breaks, which decoding with the same flag accepts.
                objBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

                putString(context, fileName, key, objBase64);
            }
            catch (IOException e){
                e.printStackTrace();
            }
            finally
            {
            	if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            }
        }
	}
	

	public static Object getObject(Context context, String fileName, String key){
		Object value = null;
		// Returns null when the key is absent or when decoding or deserialization fails; callers
		// cast the result themselves.
		String objStr = getString(context, fileName, key);
		if (objStr != null) {
			ObjectInputStream ois = null;
	        try {
	            byte[] base64 = Base64.decode(objStr.getBytes(), Base64.DEFAULT);
	            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
	            ois = new ObjectInputStream(bais);
	            value = ois.readObject();
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        finally
            {
	        	if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
            }
		}
		
		return value;
	}
}
