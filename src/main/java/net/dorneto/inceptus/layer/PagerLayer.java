/*
 * Pages through the lines of an IPageable and recomputes how many fit on a page from the window
 * height on each draw. The key handler uses the last drawn page size, so paging follows what is on
 * screen. credits builds one from a bundled text file split into lines.
 */
package net.dorneto.inceptus.layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.IPageable;
import net.dorneto.inceptus.util.Key;

/**
 * Shows a text page by page; left and right turn the pages, confirm or cancel closes it.
 */
public class PagerLayer extends Layer {
    private static final int LINE_HEIGHT = 20;

    private final IPageable pageable;
    private int page;
    /**
     * Starts at 1, so the page count never divides by zero before draw has run.
     */
    private int linesPerPage = 1;

    public PagerLayer(GameEngine engine, IPageable pageable) {
        super(engine);
        this.pageable = pageable;
    }

    public static PagerLayer credits(GameEngine engine) {
        final String text;
        try (InputStream in = PagerLayer.class.getResourceAsStream("/data/credits.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the credits", e);
        }
        return new PagerLayer(engine, new IPageable() {
            @Override
            public String getTitle() {
                return "Credits";
            }

            @Override
            public List<String> getElements() {
                return Arrays.asList(text.split("\n"));
            }
        });
    }

    public int getPage() {
        return page;
    }

    @Override
    public boolean onKeyDown(Key key, int player) {
        // Ceiling division; e.g. 45 lines at 20 per page give 3 pages, so right stops at page
        // index 2.
        int pages = (pageable.getElements().size() + linesPerPage - 1) / linesPerPage;
        if (key == Key.MENU_RIGHT && page + 1 < pages) {
            page++;
        } else if (key == Key.MENU_LEFT && page > 0) {
            page--;
        } else if (isConfirm(key) || isCancel(key)) {
            engine.popLayer();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void draw(Graphics2D g, int width, int height) {
        clear(g, width, height);
        // Reserves 90 pixels for the title and footer; e.g. a height of 600 gives (600 - 90) / 20
        // = 25 lines.
        linesPerPage = Math.max(1, (height - 90) / LINE_HEIGHT);
        List<String> lines = pageable.getElements();
        // At least one page, so an empty list shows 1/1.
        int pages = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
        g.setColor(Color.YELLOW);
        g.drawString(pageable.getTitle(), 30, 35);
        g.setColor(Color.WHITE);
        for (int i = 0; i < linesPerPage && page * linesPerPage + i < lines.size(); i++)
            g.drawString(lines.get(page * linesPerPage + i), 30, 70 + LINE_HEIGHT * i);
        g.setColor(Color.GRAY);
        g.drawString("Page " + (page + 1) + "/" + pages + "  (left/right, Escape)", 30, height - 15);
    }
}
