/*
 * Maps the approved, declined and voided payment tabs to their icon selector drawables, returning
 * fixed resource ids from the generated R class.
 */
package ru.telvoro.mpos;

import ru.drarelor.merchant.IDrawableMapper;

public class DrawableMapper implements IDrawableMapper {

    @Override
    public int getTabApproveSelector() {
        return R.drawable.tab_approve_icon_selector;
    }

    @Override
    public int getTabDeclinedSelector() {
        return R.drawable.tab_declined_icon_selector;
    }

    @Override
    public int getTabVoidedSelector() {
        return R.drawable.tab_voided_icon_selector;
    }
}
