package com.obmeren.twicebdz;

import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache map: which URL is cached in which local file, and its state. The entries sit in
 * a ConcurrentHashMap, so the loader, saver and updater threads may use a map the service holds.
 * read and write keep a map in a file as a JSON array.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String fileName, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public DeleteListener deleteListener;
	public CacheController.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The entry for fileName, created when missing. */
	private CacheItem item(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileName;
			CacheItem old = items.putIfAbsent(fileName, item);
			if (old != null) {
				item = old;
			}
		}
		return item;
	}

	/** Sets the state, creating the entry when missing, and tells the status listener. */
	public void setStatus(String fileName, CacheItem.CacheState status) {
		item(fileName).state = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(fileName, status);
		}
	}

	public CacheItem.CacheState getStatus(String fileName) {
		return getCacheItem(fileName).state;
	}

	public void setAvailable(String fileName, boolean available) {
		item(fileName).available = available;
	}

	public void setProgress(String fileName, int progress) {
		item(fileName).progress = progress;
	}

	public void setPosition(String fileName, int position) {
		item(fileName).position = position;
	}

	public void setFilePath(String fileName, String filePath) {
		item(fileName).filePath = filePath;
	}

	/** The local file of the entry, or "" when there is no entry. */
	public String getFilePath(String fileName) {
		return getCacheItem(fileName).filePath;
	}

	/**
	 * A file in the cache folder for uri: the name guessed from the URL behind a UUID made from
	 * the whole URL, so different URLs with the same file name do not meet.
	 */
	public String makeFilePath(String uri) {
		String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + "_"
				+ URLUtil.guessFileName(uri, null, null);
		return new File(getCacheDir(), name).getPath();
	}

	public String getCacheDir() {
		return CacheSettings.getCacheDir();
	}

	/** True when the entry's file is downloaded and usable. */
	public boolean isInCache(String fileName) {
		return getCacheItem(fileName).available;
	}

	/** True when the map has any entry for fileName. */
	public boolean hasFile(String fileName) {
		return getCacheItem(fileName) != CacheItem.empty();
	}

	/** The entry, or CacheItem.empty() when there is none. */
	public CacheItem getCacheItem(String fileName) {
		CacheItem item = fileName != null ? items.get(fileName) : null;
		return item != null ? item : CacheItem.empty();
	}

	/** Adds the entries of other whose keys this map lacks. */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	/** Reads a map written by write; null when there is no such file. */
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = map.item(json.getString("key"));
				item.filePath = json.getString("path");
				item.state = CacheItem.CacheState.valueOf(json.getString("state"));
				item.available = json.getBoolean("available");
				item.position = json.optInt("position");
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}

	/** Writes each entry's key, path, state, availability and position; the file is replaced whole or not at all. */
	void write(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (CacheItem item : items.values()) {
				array.put(new JSONObject().put("key", item.fileName).put("path", item.filePath)
						.put("state", item.state.name()).put("available", item.available).put("position", item.position));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}
}
