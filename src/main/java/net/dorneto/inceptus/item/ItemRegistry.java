/*
 * Loads each entry of the items JSON into a map from id to ItemType and keeps the config section.
 * The static generate finds this registry through the assets and builds a new GameItem from the
 * type's id and name.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import java.util.HashMap;
import java.util.Map;

import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

/**
 * The item types of /data/items.json, by id.
 */
public class ItemRegistry {
	public static class ItemType {
		public final String id;
		public final String name;

		public ItemType(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public GameItem generate() {
			return new GameItem(id, name);
		}
	}

	private final Map<String, ItemType> types = new HashMap<>();
	private final JSON config;

	public ItemRegistry() {
		JSON data = Assets.getInstance().getLoader(JSONLoader.class).get("/data/items.json");
		config = data.get("config");
		JSON items = data.get("items");
		for (String id : items.keys())
			types.put(id, new ItemType(id, items.get(id).getString("name")));
	}

	public ItemType get(String id) {
		ItemType type = types.get(id);
		// An unknown id throws here, so generate never builds an item without a type.
		if (type == null)
			throw new IllegalArgumentException("No item " + id);
		return type;
	}

	public JSON getConfig() {
		return config;
	}

	public static GameItem generate(String id) {
		return Assets.getInstance().getRegistry(ItemRegistry.class).get(id).generate();
	}
}
