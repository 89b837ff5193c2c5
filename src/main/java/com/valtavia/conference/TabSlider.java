/*
 * A custom tab bar in which a thumb image slides over a strip of small tab icons, and picking a
 * position switches the holder activity's view. setTabs renders the strip bitmap and the per-tab
 * thumb images, then adds the background and slider child views. onSizeChanged supplies the width
 * used in the layout math. A touch either jumps to the tapped tab or drags the thumb while an
 * overlay shows the tab's big icon and title. TabAnimation then moves the thumb to a slot and
 * calls holder.changeView if the index changed. When the icons are wider than the view, the strip
 * scrolls opposite to the thumb in proportion.
 */
package com.valtavia.conference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavia.conference.activities.TabsHolderActivity;
import com.valtavia.conference.interfaces.TabView;

import java.util.Date;

public class TabSlider extends RelativeLayout {
    public static final boolean DEBUG = true;

    /**
     * Set only in onSizeChanged, so it is zero until the first layout pass.
     */
    private float screenWidth, screenHeight;
    /**
     * bgPosX is the strip's left offset, zero or negative; maxWidth is the rightmost thumb
     * position, the width minus one icon.
     */
    private int bgPosX = 0, maxWidth;

    /**
     * False when the icons don't all fit; slots then shrink to helperIconWidth and the strip
     * scrolls.
     */
    private boolean tabsFitScreen = true;
    /**
     * Set when setPadding picks a new index, and cleared by onPostExecute after changeView, so the
     * view switches once per animation.
     */
    private boolean indexChanged = false;
    /**
     * While true, onTouchEvent hands every event to the superclass, so touches are ignored during
     * an animation.
     */
    private boolean animationActive = false;
    /**
     * True after a tap away from the thumb started a jump; it skips drag handling and overlay
     * updates until ACTION_UP.
     */
    private boolean directSwitch = false;

    private int visibleIndex;
    private int viewCount;
    private ImageView backgroundView;
    private BitmapDrawable bgDrawable;
    private BitmapDrawable[] tabImgs;

    private int sliderPosX = 0;
    /**
     * Offset from the finger to the thumb's centre taken at ACTION_DOWN, so dragging keeps the
     * point where the thumb was grabbed.
     */
    private int sliderDownX = 0;

    private RelativeLayout tabOverlay;
    private ImageView tabOverlayImage;
    private TextView tabOverlayText;
    private ImageView sliderView;

    private int bgWidth;
    private int tabIconWidth;
    private int tabIconHeight;
    /**
     * Spacing between slot positions; equals tabIconWidth when the tabs fit.
     */
    private int helperIconWidth;

    private TabsHolderActivity holder;

    public TabSlider(Context context) {
        super(context);
        initTabView(context);
    }

    public TabSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTabView(context);
    }

    public TabSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTabView(context);
    }

    private void initTabView(Context context) {
        tabIconWidth = context.getResources().getDimensionPixelSize(R.dimen.tab_slider_width);
        tabIconHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_slider_height);
    }

    public void setTabs(RelativeLayout tabOverlay, TabView[] views, TabsHolderActivity holder) {
        setTabs(tabOverlay, views, holder, 0);
    }

    /**
     * visibleIndex must be a valid index into a non-empty views array.
     */
    public void setTabs(RelativeLayout tabOverlay, TabView[] views, TabsHolderActivity holder, int visibleIndex) {
        if(holder != null) {
            removeAllViews();
        }
        this.holder = holder;
        helperIconWidth = tabIconWidth;

        viewCount = views.length;
        // On the first call sliderView is still null and screenWidth may be zero, so fitting is
        // left to onSizeChanged.
        if(sliderView != null) {
            if (tabIconWidth * viewCount > screenWidth) {
                tabsFitScreen = false;
                // Example: width 480, icon 80, 8 tabs gives 640 > 480, so the spacing is
                // (480-80)/7 = 57 and the last slot sits at 399, next to maxWidth 400.
                helperIconWidth = (int) ((screenWidth - tabIconWidth) / (viewCount - 1));
            } else {
                tabsFitScreen = true;
            }
        }

        this.visibleIndex = visibleIndex;

        this.tabOverlay = tabOverlay;
        tabOverlayImage = (ImageView) tabOverlay.findViewById(R.id.tabOverlayImage);
        tabOverlayImage.setImageResource(views[visibleIndex].getBigIconResource());
        tabOverlayText = (TextView) tabOverlay.findViewById(R.id.tabOverlayText);
        tabOverlayText.setText(views[visibleIndex].getTitleResource());

        bgWidth = views.length * tabIconWidth;
        Bitmap bgImg = Bitmap.createBitmap(views.length * tabIconWidth, tabIconHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bgImg);

        tabImgs = new BitmapDrawable[views.length];

        for (int i = 0; i < views.length; i++) {
            Bitmap temp = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(
                    views[i].getTinyIconResource())).getBitmap(), tabIconWidth, tabIconHeight, false);
            // Tiny icon i goes at x = i*tabIconWidth, making up the strip.
            c.drawBitmap(temp, i * tabIconWidth, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
            // The thumb image for each tab is scaled to the same size as a strip cell.
            tabImgs[i] = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(((BitmapDrawable) getResources()
                    .getDrawable(views[i].getTabIconResource())).getBitmap(), tabIconWidth, tabIconHeight, false));

        }

        bgDrawable = new BitmapDrawable(getResources(), bgImg);
        bgDrawable.draw(c);

        createBackground();

        createTabSlider();

        // Starts an animation to the visible slot, which also blocks touches until it ends.
        adjustSliderPos();
    }

    private void createBackground() {
        // width is without tab!
        backgroundView = new ImageView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The measured width includes bgPosX, which is zero or negative, so the view
                // narrows in step with its negative left padding as the strip scrolls.
                setMeasuredDimension(bgPosX + bgDrawable.getBitmap().getWidth(), bgDrawable.getBitmap().getHeight());
            }
        };
        backgroundView.setImageDrawable(bgDrawable);
        backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        addView(backgroundView);
    }

    private void createTabSlider() {
        sliderView = new ImageView(getContext());
        sliderView.setImageDrawable(tabImgs[visibleIndex]);
        sliderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(sliderView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!animationActive) {
            int action = event.getAction();
            switch (action) {

            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                // A touch horizontally outside the thumb counts as a jump to the tab under the
                // finger.
                if ((sliderPosX > x) || (sliderPosX + tabIconWidth < x)) {
                    directSwitch = true;
                    // The slot comes from x measured on the strip, clamped to the last tab.
                    // Example: bgPosX -100, x 150, icon 80 gives 250/80 = 3, so the target is
                    // 3*helperIconWidth.
                    int newPosX = Math.min((int)((x - bgPosX)/tabIconWidth), viewCount - 1);
                    newPosX *= helperIconWidth;
                    setSliderPos(newPosX);
                } else {
                    directSwitch = false;
                    tabOverlay.setVisibility(View.VISIBLE);
                    // moveTab adds this back and subtracts half an icon, so the thumb moves
                    // exactly by the finger's movement.
                    sliderDownX = sliderPosX + (tabIconWidth / 2) - (int) x;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (directSwitch) {
                    break;
                } else {
                    final int historySize = event.getHistorySize();

                    // Replays the batched samples in order so each position in between updates the
                    // index and the overlay.
                    for (int i = 0; i < historySize; i++) {
                        float hx1 = event.getHistoricalX(i);
                        float hy1 = event.getHistoricalY(i);
                        moveTab(sliderDownX + hx1, hy1);
                    }

                    float x1 = event.getX();
                    float y1 = event.getY();
                    moveTab(sliderDownX + x1, y1);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!animationActive && !directSwitch) {
                    // After a drag, snaps the thumb to the slot of the index the drag ended on.
                    adjustSliderPos();
                }
                directSwitch = false;
                break;

            default:
                return super.onTouchEvent(event);
            }
            return true;
        } else
            return super.onTouchEvent(event);
    }

    private void moveTab(float x, float y) {

        sliderPosX = (int) (x - (tabIconWidth / 2));

        // Keeps the thumb between 0 and maxWidth.
        sliderPosX = Math.max(0, Math.min(maxWidth, sliderPosX));
        setPadding();
    }

    private void setPadding() {
        sliderView.setPadding(sliderPosX, 0, 0, 0);
        if (!tabsFitScreen) {
            // Maps the thumb's range 0..width-icon onto the strip offset 0..-(bgWidth-width).
            // Example: bgWidth 640, width 480, icon 80, thumb at 400 gives -400*(160/400) = -160,
            // lining up the strip's right end with the edge.
            bgPosX = (int) (-sliderPosX * ((bgWidth - screenWidth) / (screenWidth - tabIconWidth)));
            backgroundView.setPadding(bgPosX, 0, 0, 0);
            backgroundView.invalidate();
        }

        // Rounds to the nearest slot and clamps it. Example: spacing 57, thumb at 90 gives
        // (90+28)/57 = 2.
        int newIndex = Math.min((sliderPosX + (helperIconWidth / 2)) / helperIconWidth, viewCount - 1);

        if (visibleIndex != newIndex) {
            visibleIndex = newIndex;
            sliderView.setImageDrawable(tabImgs[visibleIndex]);

            // A jump leaves the overlay alone while it moves; onPostExecute updates it once if the
            // index changed.
            if (!directSwitch) {
                switchOverlayContent();
            }

            indexChanged = true;
        }
    }

    private void switchOverlayContent() {

        tabOverlayText.setText(holder.getView(visibleIndex).getTitleResource());

        int res = holder.getView(visibleIndex).getBigIconResource();
        // Resource ids are positive, so zero or below keeps the previous image.
        if (res > 0) {
            tabOverlayImage.setImageResource(res);
        }
    }

    /**
     * Moves sliderPosX linearly over duration ms. Positions are computed on a background thread
     * and applied through setPadding on the UI thread.
     */
    private class TabAnimation extends AsyncTask<Void, Void, Void> {
        private final int startPosX;
        private final float distanceX;
        private long startTime;
        private final int duration;
        private int timeLeft;

        public TabAnimation(int startPosX, int distanceX, int duration) {
            this.startPosX = startPosX;
            this.distanceX = distanceX;
            this.duration = duration;
            this.timeLeft = duration;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread as the task is queued, so touches are blocked from then on.
            animationActive = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            startTime = new Date().getTime();
            while (timeLeft >= 0 && !Thread.currentThread().isInterrupted()) {
                // Linear interpolation. Example: start 0, distance 114, duration 180, 90 ms left
                // gives 57.
                sliderPosX = (int) (startPosX + ((distanceX / duration) * (duration - timeLeft)));
                if (!tabsFitScreen) {
                    bgPosX = (int) (-sliderPosX * ((bgWidth - screenWidth) / (screenWidth - tabIconWidth)));
                }
                publishProgress();

                try {
                    // Steps about every 30 ms, roughly six frames for the 180 ms used here.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Log.e("TabSlider", e.getMessage(), e);
                }
                timeLeft = (int) (duration - (new Date().getTime() - startTime));
            }
            // Sets the exact end position, so rounding and timing cannot leave the thumb short of
            // its slot.
            sliderPosX = startPosX + (int) distanceX;
            if (!tabsFitScreen) {
                bgPosX = (int) (-sliderPosX * ((bgWidth - screenWidth) / (screenWidth - tabIconWidth)));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            setPadding();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Applies the final position, which may set indexChanged itself.
            setPadding();
            if (indexChanged) {
                switchOverlayContent();

                holder.changeView(visibleIndex);

                indexChanged = false;
            }
            // Hides the overlay shown on touch down.
            tabOverlay.setVisibility(View.GONE);

            animationActive = false;
        }
    }

    private void setSliderPos(int newPosX) {
        // The duration is fixed at 180 ms; even a zero distance runs that long and blocks touches
        // meanwhile.
        new TabAnimation(sliderPosX, newPosX - sliderPosX, 180).execute();
    }

    private void adjustSliderPos() {
        setSliderPos(visibleIndex * helperIconWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenWidth = w;
        screenHeight = h;
        // The thumb's left edge can go no further right than one icon width from the edge.
        maxWidth = (int) (screenWidth - tabIconWidth);
        // Refits only once tabs are set, using the same formula as setTabs.
        if(holder != null && holder.getView(0) != null) {
            if (tabIconWidth * viewCount > w) {
                tabsFitScreen = false;
                helperIconWidth = (int) ((screenWidth - tabIconWidth) / (viewCount - 1));
            } else {
                tabsFitScreen = true;
            }
        }
    }
}
