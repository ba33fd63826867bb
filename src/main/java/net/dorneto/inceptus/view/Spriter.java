package net.dorneto.inceptus.view;

/**
 * A sprite named by its sheet and its index on that sheet.
 */
public class Spriter implements ISprite {
    public final String sheet;
    public final int index;

    public Spriter(String sheet, int index) {
        this.sheet = sheet;
        this.index = index;
    }
}
