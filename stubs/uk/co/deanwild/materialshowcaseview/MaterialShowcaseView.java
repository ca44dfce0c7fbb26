/*
 * Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, not served by any
 * registry): a plain dimmed overlay with the text and a dismiss button, no drawing code.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A first-run hint: after its delay it is added over the activity's decor view, with the content
 * text and a dismiss button placed below the target (above it when the target is in the lower
 * half). Tapping the button, or anywhere when dismiss on touch is set, removes it. A single-use
 * hint records its id as fired when dismissed and is not shown again.
 */
public class MaterialShowcaseView extends FrameLayout {

    private final Activity activity;
    private final TextView contentView;
    private final Button dismissButton;
    private View target;
    private String singleUseId;
    long delay;
    private Runnable onDismissed;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xB0000000);
        setClickable(true);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        box.addView(contentView);
        dismissButton = new Button(activity);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        box.addView(dismissButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the hint after its delay, unless its single-use id has fired; onDismissed, if not
     * null, runs once it is dismissed.
     */
    void show(Runnable onDismissed) {
        if (singleUseId != null && new PrefsManager(activity, singleUseId).hasFired())
            return;
        this.onDismissed = onDismissed;
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing())
                    return;
                placeNearTarget(decor);
                decor.addView(MaterialShowcaseView.this, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    private void placeNearTarget(ViewGroup decor) {
        LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
        if (target == null) {
            params.gravity = Gravity.CENTER_VERTICAL;
            return;
        }
        int[] location = new int[2];
        target.getLocationInWindow(location);
        if (location[1] + target.getHeight() / 2 <= decor.getHeight() / 2) {
            params.gravity = Gravity.TOP;
            params.topMargin = location[1] + target.getHeight();
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = decor.getHeight() - location[1];
        }
    }

    private void dismiss() {
        if (getParent() == null)
            return;
        ((ViewGroup) getParent()).removeView(this);
        if (singleUseId != null)
            new PrefsManager(activity, singleUseId).setFired();
        if (onDismissed != null)
            onDismissed.run();
    }

    public static class Builder {

        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(int resId) {
            view.contentView.setText(resId);
            return this;
        }

        public Builder setDismissText(int resId) {
            view.dismissButton.setText(resId);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.setOnClickListener(dismissOnTouch ? new OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.dismiss();
                }
            } : null);
            view.setClickable(true);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show(null);
            return view;
        }
    }
}
