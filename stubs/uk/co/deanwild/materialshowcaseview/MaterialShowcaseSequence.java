/*
 * Stand-in for MaterialShowcaseSequence of MaterialShowcaseView
 * (uk.co.deanwild.materialshowcaseview, not served by any registry).
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another, each once the previous one is dismissed. When the last one
 * is dismissed the sequence id is recorded as fired, and the sequence does not start again.
 */
public class MaterialShowcaseSequence {

    private final PrefsManager prefsManager;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int next;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        prefsManager = new PrefsManager(activity, sequenceId);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void start() {
        if (!prefsManager.hasFired())
            showNext();
    }

    private void showNext() {
        if (next == items.size()) {
            prefsManager.setFired();
            return;
        }
        MaterialShowcaseView item = items.get(next++);
        if (config != null)
            item.delay = config.delay;
        item.show(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        });
    }
}
