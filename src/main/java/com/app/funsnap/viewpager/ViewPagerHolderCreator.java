/*
 * Supplies a ViewPagerHolder, raw-typed, whose createView and onBind then build and fill a page.
 */
package com.app.funsnap.viewpager;

public interface ViewPagerHolderCreator {
    ViewPagerHolder createViewHolder();
}
