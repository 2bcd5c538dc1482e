/*
 * A singleton holding the current character (server id, id, name, level). It persists them as one
 * JSON string under "character_info" in the private sdk568play preferences. The constructor loads
 * any saved copy. Setters change memory only, so saveCharacterInfo must be called for changes to
 * survive a restart. Save or load failures go to ErrorUtils and leave the in-memory values as they
 * were.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

class CharacterInfo {
	private static CharacterInfo instance = null;
	
	private Context context;
	private SharedPreferences pref;
	
	private String serverId;
	private String id;
	private String name;
	private int level;

	/**
	 * Not synchronized, and only the first context passed is kept.
	 */
	public static CharacterInfo getInstance(Context context) {
		if (instance == null) {
			instance = new CharacterInfo(context);
		}
		return instance;
	}
	
	private CharacterInfo(Context context) {
		this.context = context;
		this.pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
		// Empty strings and level 0 stand for no character and remain if nothing was saved.
		this.serverId = "";
		this.id = "";
		this.name = "";
		this.level = 0;
		getSavedCharacterInfo();
	}

	public void saveCharacterInfo() {
		try {
			JSONObject json = new JSONObject();
			json.put("character_id", id);
			json.put("character_name", name);
			json.put("character_level", level);
			json.put("character_server_id", serverId);

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("character_info", json.toString());
			// commit writes synchronously; its boolean result is not checked.
			editor.commit();
		} catch (Exception e) {
			ErrorUtils.getInstance(context).logException(e);
		}
	}

	public String getServerId() {
		LogUtil.getInstance().log(
				"[CharacterInfo] getServerId: " + serverId);
		return serverId;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	public String getId() {
		LogUtil.getInstance().log(
				"[CharacterInfo] getId: " + id);
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		LogUtil.getInstance().log(
				"[CharacterInfo] getName: " + name);
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}
	
	public String getLevelString() {
		LogUtil.getInstance().log(
				"[CharacterInfo] getLevelString: " + level);
		return String.valueOf(level);
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	private void getSavedCharacterInfo() {
		try {
			String str = pref.getString("character_info", null);
			// Null or empty means nothing was ever saved, so the defaults stay.
			if (TextUtils.isEmpty(str)) {
				return;
			}
			JSONObject json = new JSONObject(str);
			// The opt getters use the constructor's defaults for any missing key, so a partial
			// record still loads.
			id = json.optString("character_id", "");
			name = json.optString("character_name", "");
			level = json.optInt("character_level", 0);
			serverId = json.optString("character_server_id", "");
		} catch (Exception e) {
			ErrorUtils.getInstance(context).logException(e);
		}
	}
}
