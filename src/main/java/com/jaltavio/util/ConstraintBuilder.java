/*
 * Edits the constraints of one ConstraintLayout through two ConstraintSet snapshots: one taken
 * from the layout when the builder is made, and one taken again from the layout on each startChain
 * call. Calls on the returned ConstraintChain change only that second snapshot until its apply
 * writes it to the layout. The builder's own apply writes back the first snapshot, which returns
 * views to the constraints they had at construction. The animated variants begin a delayed
 * transition on the layout first, so the next constraint change is animated.
 */
package com.jaltavio.util;

import android.transition.TransitionManager;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class ConstraintBuilder {
    /**
     * Snapshot of the layout's constraints at construction; it is never cloned again, so apply and
     * applyAnimated always restore this state.
     */
    private ConstraintSet originalSet = new ConstraintSet();
    /**
     * Working copy that the chain writes to; it is reset from the layout's current constraints on
     * every startChain call.
     */
    private ConstraintSet editSet = new ConstraintSet();
    private ConstraintLayout layout;
    /**
     * Created on the first startChain and reused after that, so every chain from this builder is
     * the same object and shares editSet.
     */
    private ConstraintChain chain;

    public ConstraintBuilder(ConstraintLayout layout) {
        this.layout = layout;
        originalSet.clone(layout);
    }

    public ConstraintChain startChain() {
        // The lock is the class object, shared by all builders, and it covers only the lazy
        // creation, not the clone below.
        synchronized (ConstraintChain.class) {
            if (chain == null) {
                chain = new ConstraintChain();
            }
        }
        // Cloning after the chain exists discards any edits from an earlier chain that were never
        // applied.
        editSet.clone(layout);
        return chain;
    }

    public ConstraintChain startAnimatedChain() {
        // The transition captures the layout now and animates the changes made before the next
        // layout pass, so the chain's apply has to come before that pass for the move to be
        // animated.
        TransitionManager.beginDelayedTransition(layout);
        return startChain();
    }

    public void apply() {
        // Restores the constraints captured in the constructor, undoing any chain applied since.
        originalSet.applyTo(layout);
    }

    public void applyAnimated() {
        TransitionManager.beginDelayedTransition(layout);
        originalSet.applyTo(layout);
    }

    public class ConstraintChain {
        public ConstraintChain connectTopToTop(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.TOP, target, ConstraintSet.TOP);
            return this;
        }

        public ConstraintChain connectBottomToBottom(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.BOTTOM, target, ConstraintSet.BOTTOM);
            return this;
        }

        public ConstraintChain connectLeftToLeft(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.LEFT, target, ConstraintSet.LEFT);
            return this;
        }

        public ConstraintChain connectRightToRight(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.RIGHT, target, ConstraintSet.RIGHT);
            return this;
        }

        public ConstraintChain connectLeftToRight(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.LEFT, target, ConstraintSet.RIGHT);
            return this;
        }

        public ConstraintChain connectRightToLeft(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.RIGHT, target, ConstraintSet.LEFT);
            return this;
        }

        public ConstraintChain connectTopToBottom(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.TOP, target, ConstraintSet.BOTTOM);
            return this;
        }

        public ConstraintChain connectBottomToTop(@IdRes int holder, @IdRes int target) {
            editSet.connect(holder, ConstraintSet.BOTTOM, target, ConstraintSet.TOP);
            return this;
        }

        /**
         * side takes a ConstraintSet side constant such as ConstraintSet.TOP, not a view id.
         */
        public ConstraintChain clearSide(int id, int side) {
            editSet.clear(id, side);
            return this;
        }

        /**
         * Removes every constraint of each listed view; a call with no ids leaves editSet
         * unchanged.
         */
        public ConstraintChain clearConstraints(@IdRes int... ids) {
            for (int id : ids) {
                editSet.clear(id);
            }
            return this;
        }

        public void apply() {
            // Only this call touches the layout; the connect, clear, margin and size methods only
            // record into editSet.
            editSet.applyTo(layout);
        }

        /**
         * Delegates to the four single-side setters: the left value goes to the START side, and
         * the others go to TOP, RIGHT and BOTTOM.
         */
        public ConstraintChain setMargins(@IdRes int id, int left, int top, int right, int bottom) {
            setStartMargin(id, left);
            setTopMargin(id, top);
            setRightMargin(id, right);
            setBottomMargin(id, bottom);
            return this;
        }

        public ConstraintChain setStartMargin(@IdRes int id, int start) {
            editSet.setMargin(id, ConstraintSet.START, start);
            return this;
        }

        public ConstraintChain setTopMargin(@IdRes int id, int top) {
            editSet.setMargin(id, ConstraintSet.TOP, top);
            return this;
        }

        public ConstraintChain setRightMargin(@IdRes int id, int right) {
            editSet.setMargin(id, ConstraintSet.RIGHT, right);
            return this;
        }

        public ConstraintChain setBottomMargin(@IdRes int id, int bottom) {
            editSet.setMargin(id, ConstraintSet.BOTTOM, bottom);
            return this;
        }

        /**
         * width goes straight to constrainWidth, so it is a pixel size or a ConstraintSet sizing
         * constant such as MATCH_CONSTRAINT.
         */
        public ConstraintChain setWidth(@IdRes int id, int width) {
            editSet.constrainWidth(id, width);
            return this;
        }

        public ConstraintChain setHeight(@IdRes int id, int height) {
            editSet.constrainHeight(id, height);
            return this;
        }
    }

}
