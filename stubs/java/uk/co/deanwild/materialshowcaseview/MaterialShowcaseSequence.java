/*
 * Stand-in for the materialshowcaseview library (uk.co.deanwild.materialshowcaseview), which no
 * registry serves here. Written for this project from its callers only: shows its items one after
 * another, each after the previous one is dismissed, reports each dismissal, and remembers under its
 * id that it has run to the end, so that it fires once.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private static final String PREFS = "material_showcaseview_prefs";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener listener;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.listener = listener;
    }

    /** Whether this sequence has already been shown to its end. */
    public boolean hasFired() {
        return prefs().getBoolean(sequenceId, false);
    }

    /** Shows the first item, unless the sequence has fired before. */
    public void start() {
        if (!hasFired()) {
            show(0);
        }
    }

    private void show(int position) {
        if (position >= items.size() || activity.isFinishing()) {
            return;
        }
        MaterialShowcaseView item = items.get(position);
        item.show(activity, config.getFadeDuration(), () -> {
            if (position == items.size() - 1) {
                prefs().edit().putBoolean(sequenceId, true).apply();
            }
            if (listener != null) {
                listener.onDismiss(item, position);
            }
            show(position + 1);
        });
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }
}
