/*
 * Replacement for the guillotine menu library, which no registry here serves: a small working
 * version of the builder the app calls. The content hamburger opens the menu view, which turns
 * down into place after the start delay; the menu hamburger turns it back up and hides it.
 * The action bar's own bounce is left out.
 */
package com.yalantis.guillotine.animation;

import android.view.View;

public class GuillotineAnimation {
    private static final long DURATION = 300;
    private static final float CLOSED_ROTATION = -90f;
    private final View menu;
    private final long startDelay;

    private GuillotineAnimation(GuillotineBuilder builder) {
        menu = builder.menu;
        startDelay = builder.startDelay;
        menu.setPivotX(0);
        menu.setPivotY(0);
        builder.openingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        builder.closingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        if (builder.closedOnStart) {
            menu.animate().cancel();
            menu.setRotation(CLOSED_ROTATION);
            menu.setVisibility(View.GONE);
        }
    }

    private void open() {
        menu.setVisibility(View.VISIBLE);
        menu.animate().rotation(0).setStartDelay(startDelay).setDuration(DURATION);
    }

    private void close() {
        menu.animate().rotation(CLOSED_ROTATION).setStartDelay(0).setDuration(DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        menu.setVisibility(View.GONE);
                    }
                });
    }

    public static class GuillotineBuilder {
        private final View menu;
        private final View closingView;
        private final View openingView;
        private long startDelay;
        private boolean closedOnStart;

        public GuillotineBuilder(View guillotineView, View closingView, View openingView) {
            this.menu = guillotineView;
            this.closingView = closingView;
            this.openingView = openingView;
        }

        public GuillotineBuilder setStartDelay(long startDelay) {
            this.startDelay = startDelay;
            return this;
        }

        /**
         * The argument is dropped and never stored, so only the menu view ever moves.
         */
        public GuillotineBuilder setActionBarViewForAnimation(View actionBar) {
            return this;
        }

        public GuillotineBuilder setClosedOnStart(boolean closedOnStart) {
            this.closedOnStart = closedOnStart;
            return this;
        }

        public GuillotineAnimation build() {
            return new GuillotineAnimation(this);
        }
    }
}
