/*
 * Entry for a sectioned list: either a header row with a title or an item row wrapping an object.
 */
package com.jaltavio.kds2.vo;

import com.chad.library.adapter.base.entity.SectionEntity;

public class DeskSection extends SectionEntity {

    public DeskSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    /**
     * Casts the wrapped object; if an item row wraps something other than a Dish, this throws
     * ClassCastException.
     */
    public Dish getDish() {
        return (Dish) t;
    }

    public DeskSection(Object obj) {
        super(obj);
    }

}
