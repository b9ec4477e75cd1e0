// Stand-in for FancyShowCaseView (not served here): shows overlays one after another.
package me.toptas.fancyshowcase;

import java.util.ArrayList;
import java.util.List;

public class FancyShowCaseQueue {

    private final List<FancyShowCaseView> views = new ArrayList<>();
    private int next;

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        views.add(view);
        return this;
    }

    public void show() {
        next = 0;
        showNext();
    }

    /** Each overlay moves the queue on once it is dismissed or skipped. */
    private void showNext() {
        if (next >= views.size()) {
            return;
        }
        FancyShowCaseView view = views.get(next++);
        view.setQueueListener(new DismissListener() {
            @Override
            public void onDismiss(String id) {
                showNext();
            }

            @Override
            public void onSkipped(String id) {
                showNext();
            }
        });
        view.show();
    }
}
