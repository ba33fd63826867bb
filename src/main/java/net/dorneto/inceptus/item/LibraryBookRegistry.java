/*
 * Reads the books list of the books JSON into a map keyed by each entry's id. A later entry with
 * the same id replaces an earlier one, and get returns null for an unknown id.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import java.util.HashMap;
import java.util.Map;

import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

/**
 * The books of /data/books.json, by id.
 */
public class LibraryBookRegistry {
	private final Map<Integer, LibraryBook> books = new HashMap<>();

	public LibraryBookRegistry() {
		JSON list = Assets.getInstance().getLoader(JSONLoader.class).get("/data/books.json").get("books");
		for (int i = 0; i < list.size(); i++) {
			JSON b = list.get(i);
			// Author and contentURL may be absent; the book then gets null for them.
			JSON author = b.opt("author");
			JSON url = b.opt("contentURL");
			int id = b.getInt("id");
			books.put(id, new LibraryBook(id, b.getString("title"), author == null ? null : author.asString(),
					b.getString("content"), url == null ? null : url.asString()));
		}
	}

	public LibraryBook get(int id) {
		return books.get(id);
	}
}
