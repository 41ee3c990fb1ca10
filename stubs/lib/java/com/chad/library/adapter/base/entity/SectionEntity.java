/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base), which no registry
 * serves: one row of a BaseSectionQuickAdapter, either a header (isHeader, header) or an item (t).
 */
package com.chad.library.adapter.base.entity;

public abstract class SectionEntity {
    public boolean isHeader;
    public Object t;
    public String header;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public SectionEntity(Object t) {
        this.isHeader = false;
        this.t = t;
    }
}
