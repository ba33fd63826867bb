package net.dorneto.inceptus.item;

import java.io.Serializable;

import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class GameItem {
	/**
	 * Changes how an item is named and drawn, and carries extra data such as a book's id.
	 */
	public interface IModifier extends Serializable {
		String getModifiedName(String baseName);

		ISprite createModifiedSprite(ISpriteFactory factory, ISprite baseSprite);
	}

	private final String id;
	private final String name;
	private IModifier modifier;

	public GameItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String id() {
		return id;
	}

	public String getName() {
		return modifier == null ? name : modifier.getModifiedName(name);
	}

	public IModifier getModifier() {
		return modifier;
	}

	public void setModifier(IModifier modifier) {
		this.modifier = modifier;
	}
}
