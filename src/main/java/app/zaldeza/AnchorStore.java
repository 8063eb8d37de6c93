/*
 * Keeps five anchor slots and persists them as JSON in a file beside the storage file. decode
 * accepts either one anchor at the top level or an "anchors" array. loadFromFile clears dirty
 * after reading, and saveToFile writes only while dirty is set. TrackRecorder fills slot 0, sets
 * dirty and saves.
 */
package app.zaldeza;

import app.pedometer.AddressConverter;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dfu.FirmwareCache;
import app.support.AnchorCodec;
import sdk.App;

public final class AnchorStore implements AnchorCodec
{
	public static final int MAX_ANCHOR_ENTRIES = 5;
	public final FirmwareCache storageFile;
	public final AnchorEntry[] entries;
	public boolean dirty;

	public AnchorStore(FirmwareCache storageFile)
	{
		this.storageFile = storageFile;
		entries = new AnchorEntry[MAX_ANCHOR_ENTRIES];
		for(int i = 0; i < entries.length; ++i)
		{
			entries[i] = new AnchorEntry();
		}
	}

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
			target.put("anchors", AddressConverter.toJsonArray(entries));
			return json;
		}
		catch(Exception e)
		{
			App.logger.error("GtCache", "encode error! json=" + json, e);
			return null;
		}
	}

	/**
	 * Any failure returns false after the slots have already been reset and partly filled, for
	 * example an element of "anchors" that is not an object.
	 */
	public final boolean decode(String key, JSONObject source)
	{
		AnchorEntry[] entries = this.entries;
		try
		{
			if(!TextUtils.isEmpty(null))
			{
				source = source.getJSONObject(null);
			}
			AnchorEntry entry = new AnchorEntry();
			// The top level is read as a single entry first. Its decode swallows its own errors,
			// so a source without lastAnchor just leaves it at -1.
			entry.decode(null, source);
			// Clearing first gives every slot a fresh entry with no anchor set, so slots not filled
			// below are never null.
			Arrays.setAll(entries, i -> new AnchorEntry());
			// a single entry stored at the top level fills the first slot
			if(entry.lastAnchor != -1)
			{
				entries[0] = entry;
			}
			else
			{
				JSONArray jsonArray = source.optJSONArray("anchors");
				if(jsonArray != null)
				{
					// Extra elements are ignored, so seven anchors fill the five slots and the
					// last two are dropped.
					int length = Math.min(jsonArray.length(), MAX_ANCHOR_ENTRIES);
					for(int i = 0; i < length; ++i)
					{
						entries[i] = new AnchorEntry();
						entries[i].decode(null, jsonArray.getJSONObject(i));
					}
					return true;
				}
				// When neither form is present, slot 0 holds the empty entry decoded above.
				entries[0] = entry;
			}
			return true;
		}
		catch(Exception e)
		{
			App.logger.error("GtCache", "decode error!", e);
			return false;
		}
	}

	public final void loadFromFile()
	{
		FirmwareCache storageFile = this.storageFile;
		// The sibling name swaps ".dat" for ".json", so track.dat becomes track.json in the same
		// directory.
		String name = storageFile.file.getName().replace(".dat", ".json");
		File file = new File(storageFile.file.getParentFile(), name);
		try(DataInputStream inputStream = new DataInputStream(new FileInputStream(file)))
		{
			byte[] ab = new byte[(int)file.length()];
			inputStream.readFully(ab);
			String json = new String(ab);
			try
			{
				decode(null, new JSONObject(json));
			}
			catch(Exception e)
			{
			}
			// A file that is present but is not valid JSON still clears dirty. A missing or
			// unreadable file leaves dirty unchanged.
			dirty = false;
		}
		catch(Exception e)
		{
		}
	}

	public final void saveToFile()
	{
		if(!dirty)
		{
			return;
		}
		FirmwareCache storageFile = this.storageFile;
		String name = storageFile.file.getName().replace(".dat", ".json");
		File file = new File(storageFile.file.getParentFile(), name);
		try(FileOutputStream outputStream = new FileOutputStream(file))
		{
			String json = describe(false);
			outputStream.write(json.getBytes());
			// dirty is cleared only after the write succeeds, so a failed save is retried by the
			// next call.
			dirty = false;
		}
		catch(Exception e)
		{
		}
	}
}
