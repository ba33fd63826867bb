package net.dorneto.inceptus.util;

import java.util.List;

/**
 * Text shown page by page: a title and its lines.
 */
public interface IPageable {
    String getTitle();

    List<String> getElements();
}
