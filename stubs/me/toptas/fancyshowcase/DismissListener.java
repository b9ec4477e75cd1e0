// Stand-in for FancyShowCaseView (not served here): hears when an overlay closes or is skipped.
package me.toptas.fancyshowcase;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
