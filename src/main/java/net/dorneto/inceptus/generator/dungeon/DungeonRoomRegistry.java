/*
 * Reads every room map listed in the data file when constructed. Each map is parsed as XML, and
 * the cells of its first layer are split on commas into rows that are width cells wide. A failure
 * on any room stops construction with an IllegalStateException that names that room's path.
 */
package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

/**
 * The room templates listed in /data/dungeonrooms.json ("rooms": paths of Tiled maps). Each map's
 * first layer, in CSV, is a room's interior as gids by row.
 */
public class DungeonRoomRegistry {
	private final List<int[][]> rooms = new ArrayList<>();

	public DungeonRoomRegistry() {
		JSON paths = Assets.getInstance().getLoader(JSONLoader.class).get("/data/dungeonrooms.json").get("rooms");
		for (int i = 0; i < paths.size(); ++i) {
			String path = paths.get(JSON.cString, i);
			// Room maps are class-path resources; unlike the JSON files, they are not looked up in
			// mods.
			try (InputStream in = DungeonRoomRegistry.class.getResourceAsStream(path)) {
				Element layer = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("layer").item(0);
				int w = Integer.parseInt(layer.getAttribute("width"));
				// Splitting on commas with any whitespace around them also absorbs the line breaks
				// between rows.
				String[] cells = layer.getElementsByTagName("data").item(0).getTextContent().trim().split("\\s*,\\s*");
				int[][] gids = new int[cells.length / w][w];
				// Cell c goes to row c / w and column c % w; with width 4, cell 5 lands at row 1,
				// column 1.
				for (int c = 0; c < cells.length; ++c)
					gids[c / w][c % w] = Integer.parseInt(cells[c]);
				rooms.add(gids);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read room " + path, e);
			}
		}
	}

	public List<int[][]> getRooms() {
		return rooms;
	}
}
