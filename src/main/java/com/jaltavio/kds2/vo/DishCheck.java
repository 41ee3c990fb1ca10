/*
 * Pairs a Dish with a checked flag; both can be replaced after construction and the dish reference
 * is stored as given.
 */
package com.jaltavio.kds2.vo;

public class DishCheck {
    private Dish dish;
    private boolean checked;

    public DishCheck(Dish dish, boolean checked) {
        this.dish = dish;
        this.checked = checked;
    }

    public Dish getDish() {
        return dish;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDish(Dish dish) {
        this.dish = dish;
    }
}
