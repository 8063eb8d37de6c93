/*
 * Holds one anchor, made of an index in lastAnchor (-1 means none) and its raw bytes, and converts
 * both to and from JSON. AnchorStore keeps five of these and serializes each one through toJson
 * and decode.
 */
package app.zaldeza;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AnchorCodec;
import sdk.App;

public final class AnchorEntry implements AnchorCodec
{
	public int lastAnchor = -1;
	public byte[] anchorData;

	@Override
	public final JSONObject toJson(String key, JSONObject target)
	{
		JSONObject json = new JSONObject();
		try
		{
			if(TextUtils.isEmpty(null))
			{
				target = json;
			}
			else
			{
				target = new JSONObject();
				json.put(null, target);
			}
			target.put("lastAnchor", lastAnchor);
			// Bytes are written only when an anchor is set. JSONArray boxes each signed byte, so
			// 0xFF is stored as -1.
			if(anchorData != null && lastAnchor != -1)
			{
				JSONArray array = new JSONArray(anchorData);
				target.put("anchorData", array);
			}
			return json;
		}
		catch(Exception e)
		{
			App.logger.error("GtCache", "encode error! json=" + json, e);
			return null;
		}
	}

	public final boolean decode(String key, JSONObject source)
	{
		try
		{
			if(!TextUtils.isEmpty(null))
			{
				source = source.getJSONObject(null);
			}
			lastAnchor = source.optInt("lastAnchor", -1);
			JSONArray array = source.optJSONArray("anchorData");
			// A missing array yields an empty array, never null. The byte cast turns a stored -1
			// back into 0xFF, and would wrap 300 to 44.
			anchorData = new byte[array != null ? array.length() : 0];
			for(int i = 0; i < anchorData.length; ++i)
			{
				anchorData[i] = (byte)array.optInt(i, 0);
			}
			return true;
		}
		catch(Exception e)
		{
			App.logger.error("GtCache", "decode error!", e);
			return false;
		}
	}
}
