/*
 * Holds a book's id, title, author and text, and presents the book as a pageable dialog or as a
 * game item. When a content URL is given, the constructor starts an asynchronous Unirest GET and
 * replaces content with the response body on status 200. Content therefore starts as the
 * constructor value and may change later on another thread, hence the volatile field. Items carry
 * only the book id through Modifier, which looks the book up again in LibraryBookRegistry.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.IPageable;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class LibraryBook {

	/**
	 * Leaves the name and sprite unchanged and stores only the book id, so getBook resolves the
	 * book from the registry on each call.
	 */
	public static class Modifier implements GameItem.IModifier {

		private static final long serialVersionUID = 1L;
		
		private int bookId;
		
		public Modifier(int bookId) {
			this.bookId = bookId;
		}

		@Override
		public String getModifiedName(String baseName) {
			return baseName;
		}

		@Override
		public ISprite createModifiedSprite(ISpriteFactory factory, ISprite baseSprite) {
			return baseSprite;
		}
		
		public LibraryBook getBook()
		{
			return Assets.getInstance().getRegistry(LibraryBookRegistry.class).get(bookId);
		}
	}
	
	private int id;
	private String title;
	private String author;
	private volatile String content;
	
	public LibraryBook(int id_, String title_, String author_, String content_, final String contentURL) {
		id = id_;
		title = title_;
		author = author_;
		content = content_;
		if (contentURL != null) {
			try {
				Unirest.get(contentURL).asStringAsync(new Callback<String>() {
	
					@Override
					public void cancelled() {
					}
	
					@Override
					public void completed(HttpResponse<String> response) {
						if (response.getCode() == 200) {
							content = response.getBody();
						} else {
							// Non-200 responses are routed to failed, which only logs, so content
							// keeps its earlier value.
							failed(new UnirestException(
								"HTTP query returned " + response.getCode()));
						}
					}
	
					@Override
					public void failed(UnirestException e) {
						System.err.println("Failure getting " + contentURL);
						e.printStackTrace();
					}
	
					public void progress(double done, double total) {
					}
					
				});
			}
			catch (Exception e) {
				System.err.println("Failure getting " + contentURL);
				e.printStackTrace();
			}
		}
	}
	
	public int id() { return id; }
	
	public String getTitle(GameEngine engine) {
		return GameDialog.substituteText(engine, title);
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getContent() {
		return content;
	}
	
	public List<String> getElements(GameEngine engine) {
		List<String> r = new ArrayList<String>();
		if (author != null) r.add("Author(s): " + author);
		r.add("");
		// Reads the volatile field once, so a single call works on one snapshot of the content.
		String c = content;
		if (engine != null) {
			c = GameDialog.substituteText(engine, content);
		}
		// The result is the author line when there is one, then a blank line, then one element per
		// line of content.
		r.addAll(Arrays.asList(c.split("\n")));
		return r;
	}
	
	public void modifyItem(GameItem item)
	{
		item.setModifier(new Modifier(id()));
	}
	
	public GameItem asItem()
	{
		ItemRegistry itemRegistry = Assets.getInstance().getRegistry(ItemRegistry.class);
		// The container item type comes from the defaultLibraryBookContainer config entry, and the
		// book is attached to it as a modifier.
		String containerId = itemRegistry.getConfig().get("defaultLibraryBookContainer").asString();
		GameItem containerItem = itemRegistry.get(containerId).generate();
		modifyItem(containerItem);
		return containerItem;
	}
	
	public IPageable asPageable(final GameEngine engine)
	{
		return new IPageable() {

			@Override
			public String getTitle() {
				return LibraryBook.this.getTitle(engine);
			}

			@Override
			public List<String> getElements() {
				// Recomputed on every call, so text that arrives after the pageable is created is
				// picked up.
				return LibraryBook.this.getElements(engine);
			}
			
		};
	}
}
