/*
 * Builds a SwipeToastView banner and shows it on top of an Activity's window decor view.
 * OverlayBuilder collects options, and the private constructor creates the banner and passes it
 * those options. show() then calls reattachBanner to insert the banner. Insertion first looks for
 * an undismissed banner already in the decor view. If there is one, that banner is hidden and the
 * new banner is added from the hide callback; otherwise the new banner is added at once. A null
 * options object takes a reset path instead, which dismisses a banner found in the decor or
 * content view.
 */
package app.brabedor.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class OverlayAttacher {

    private final Activity activity;
    /**
     * Banner created from the options. It stays null on the reset path, which turns reattachBanner
     * into a no-op.
     */
    private SwipeToastView banner;

    /**
     * Settings handed to SwipeToastView.show. The builder only exposes the message, so every other
     * field keeps the default shown here: auto-dismiss and animation on, 2000 ms duration, 200 ms
     * enter and 300 ms exit.
     */
    static final class OverlayOptions {
        public String   message;
        public int      iconRes;
        public boolean  autoDismiss = true;
        public boolean  animated = true;
        public long     durationMs = 2000;
        public int      extraOffset = 0;
        public int      enterMs = 200;
        public int      exitMs = 300;
        public int      gravity;

        public IndexChangeListener  callback;
    }

    private OverlayAttacher(Activity activity, OverlayOptions options) {
        // Сохраняем ссылку на Activity

        this.activity = activity;
        // A null options object means no new banner is made: existing banners are dismissed and
        // the banner field stays null. create() always passes the builder's own final options
        // object, so the builder does not reach this path.
        if (options == null){
            attachToDecor();
            return;
        }

        // The banner is configured here but not attached. show() attaches it through
        // reattachBanner; create() leaves it detached.
        banner = new SwipeToastView(activity);
        banner.show(options);
    }

    private void attachToDecor() {
        // Checks the decor view and then its android.R.id.content container, dismissing a
        // SwipeToastView that is a direct child of each.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        resetBanner(decorView);
        resetBanner(rootView);
        return;
    }

    /**
     * Instantly dismisses the first undismissed banner among the children with index below
     * skipIndex, then stops. Children at or above skipIndex are left alone.
     */
    private void dismissOthers(ViewGroup container, int skipIndex) {
        for (int ii = 0; ii < skipIndex; ++ii) {
            View view = container.getChildAt(ii);

            if (!(view instanceof SwipeToastView))
                continue;

            SwipeToastView banner = (SwipeToastView)view;

            if (!banner.isDismissed()) {
                banner.dismissWithoutAnimation();
                return;
            }
        }
    }

    /**
     * Runs as the hide callback. It forwards the change id to the outgoing banner's listener
     * first, then appends the incoming banner, so the new banner ends up last in drawing order.
     */
    private static void addAfterDismiss(IndexChangeListener listener, ViewGroup container, SwipeToastView banner, int changeId) {
        if (listener != null) {
            listener.onIndexChanged(changeId);
        }
        container.addView(banner);
    }

    private void insertBanner(ViewGroup container, SwipeToastView banner) {
        // A banner that already has a parent stays where it is, so repeated calls do not add it
        // twice.
        if (banner.getParent() != null)
            return;

        View view;
        // Scans from the last child down, so the topmost undismissed banner is the one found.
        // Example: children [content, A dismissed, B] find B at index 2, and only indexes below 2
        // are checked for other banners to dismiss.
        for (int ii =  container.getChildCount() - 1; ii >= 0; --ii) {
            view = container.getChildAt(ii);

            if (!(view instanceof SwipeToastView))
                continue;

            SwipeToastView oldBanner = (SwipeToastView)view;

            if (!oldBanner.isDismissed()) {
                this.dismissOthers(container, ii);

                // Captured now so the lambda passed to hide can forward the change id to the old
                // banner's listener.
                IndexChangeListener callback = oldBanner.getCallback();
                oldBanner.hide((changeId) -> addAfterDismiss(callback,
                        container, banner, changeId));
                return;
            }
        }

        // No undismissed banner was found, so the new banner is added immediately.
        container.addView(banner);
    }

    private void reattachBanner() {
        // Получаем корневой контейнер (Decor View) окна Activity,
        // к которому будем прикреплять баннер
        if (banner == null)
            return;

        ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();

        if (banner.getParent() == null)
            this.insertBanner(container, banner);
    }

    public static OverlayBuilder builder(Activity activity) {
        return new OverlayBuilder(activity);
    }

    private void resetBanner(ViewGroup container) {
        int nChildren = container.getChildCount();
        View view;

        for (int ii = 0; ii < nChildren; ++ii) {
            view = container.getChildAt(ii);

            if (!(view instanceof SwipeToastView))
                continue;

            SwipeToastView banner = (SwipeToastView)view;
            banner.dismiss();
            return;
        }
    }

    public static class OverlayBuilder {

        /**
         * One options object per builder, filled by the setters and shared by every attacher this
         * builder creates.
         */
        private final OverlayOptions options = new OverlayOptions();
        private final Activity activity;

        OverlayBuilder(Activity activity) {
            this.activity = activity;
        }

        public OverlayBuilder setMessage(String message) {
            options.message = message;
            return this;
        }

        /**
         * Создаёт OverlayAttacher без отображения баннера.
         */
        public OverlayAttacher create() {
            return new OverlayAttacher(activity, options);
        }

        /**
         * Создаёт OverlayAttacher и сразу прикрепляет баннер к Activity
         */
        public OverlayAttacher show() {
            OverlayAttacher attacher = this.create();
            // Must follow create, because the constructor only builds the banner and inserting it
            // needs the window's decor view.
            attacher.reattachBanner();
            return attacher;
        }
    }
}
