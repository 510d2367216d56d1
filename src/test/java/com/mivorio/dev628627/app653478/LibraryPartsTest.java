/*
 * Exercises library views and helpers on their own, through constructors, attributes and public
 * calls, under native graphics so that drawing yields real pixels. render measures, lays out and
 * draws a view into a bitmap, and the tests check chosen pixels and offsets against worked values.
 * InterstitialHelperBase keeps static state that resetInterstitialStatics clears before each test,
 * so no receiver or item carries over from one test to the next. Behaviour over time, such as
 * slide messages and broadcast delivery, is driven by advancing the main looper's clock.
 */
package com.mivorio.dev628627.app653478;

import static com.mivorio.dev628627.app653478.InterstitialState.AFTER_DISMISSING;
import static com.mivorio.dev628627.app653478.InterstitialState.AFTER_SHOW;
import static com.mivorio.dev628627.app653478.InterstitialState.AFTER_SHOWING;
import static com.mivorio.dev628627.app653478.InterstitialState.BEFORE_SHOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * The library parts that no screen of the app uses, each through its own public surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetInterstitialStatics() {
        // Static across tests: the awaiting flag, the stored item and the registered receiver are
        // all put back to empty.
        InterstitialHelperBase.awaitingItem = false;
        InterstitialHelperBase.currentItem = null;
        ReflectionHelpers.setStaticField(InterstitialHelperBase.class, "audioReceiver", null);
    }

    /**
     * EXACTLY specs force the given size whatever the content.
     */
    private static Bitmap render(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // A new ARGB_8888 bitmap is all transparent, so any non-zero pixel after draw was painted.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsPaintTheirScrimOverTheInsetsTheyAreGiven() throws Exception {
        // Opaque red as the scrim colour, which the strip pixels are compared with.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // left 5, top 10, right 7, bottom 20: a point in each strip, then the middle
        int[][] points = {{50, 5}, {50, 90}, {2, 50}, {96, 50}, {50, 50}};
        for (Class<?> type : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            ViewGroup scrim = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            FrameLayout window = new FrameLayout(context);
            window.addView(scrim);
            // Before any insets nothing is painted, so all five points are transparent.
            Bitmap before = render(window, 100, 100);
            window.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 7, 20)).build());
            // scrolled content leaves the scrim on the visible edges
            scrim.scrollTo(0, 30);
            Bitmap after = render(window, 100, 100);
            for (int i = 0; i < points.length; i++) {
                int x = points[i][0], y = points[i][1];
                assertEquals(type + " before insets", 0, before.getPixel(x, y));
                // The four strip points are red and the middle stays transparent.
                assertEquals(type + " at " + x + "," + y, i < 4 ? 0xffff0000 : 0, after.getPixel(x, y));
            }
        }
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndFollowsTheDrawableState() {
        // white when enabled, half-transparent white when disabled
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.imageTint, "@color/abc_primary_text_disable_only_material_dark").build());
        // SRC_IN takes the tint colour and keeps the drawable's alpha. The first colour is for the
        // enabled state, the second for disabled.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A plain colour yields the same filter whatever the state.
        TintableImageView plain = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.imageTint, "#ff00ff00").build());
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), plain.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndLoadsTheFade() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "150").build());
        // duration holds the attribute's 150, while the fade is loaded as an AlphaAnimation of 300
        // ms.
        assertEquals(150, (int) ReflectionHelpers.getField(panel, "duration"));
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(300, fade.getDuration());
    }

    /**
     * A parent that logs what its nested-scrolling child offers and takes 5 px of each upward drag,
     * moving the child up by shift as it does.
     */
    static final class NestedParent extends FrameLayout implements NestedScrollingParent {
        /**
         * The calls received, in order, in the form that the nested-scroll test compares with.
         */
        final StringBuilder log = new StringBuilder();
        /**
         * Pixels to move the child up on each drag the parent takes part of; 0 leaves it in place.
         */
        int shift;

        NestedParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            log.append("start ").append(axes).append(';');
            // Accepts every nested scroll, so the pre-scroll and scroll calls follow.
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            log.append("pre ").append(dy).append(';');
            // Only positive dy, a finger moving up, is taken, and always 5 px of it, whatever the
            // size of the drag.
            if (dy > 0) {
                consumed[1] = 5;
                target.offsetTopAndBottom(-shift);
            }
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            log.append("scroll ").append(dyConsumed).append(' ').append(dyUnconsumed).append(';');
        }

        @Override
        public void onStopNestedScroll(View target) {
            log.append("stop;");
            // Lets FrameLayout end its own nested-scroll state as well.
            super.onStopNestedScroll(target);
        }
    }

    @Test
    public void nestedScrollWebViewOffersVerticalDragsToItsParent() {
        NestedParent parent = new NestedParent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        // The page starts scrolled 10 px down.
        web.scrollTo(0, 10);
        // up 20 (parent takes 5, the page 15), then down 30 (the page has 10 left above it)
        int[][] moves = {{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 480},
                {MotionEvent.ACTION_MOVE, 510}, {MotionEvent.ACTION_UP, 510}};
        for (int[] move : moves) {
            // Built at x 50 and at the y from the move table, with down and event times of 0.
            MotionEvent event = MotionEvent.obtain(0, 0, move[0], 50, move[1], 0);
            web.onTouchEvent(event);
            event.recycle();
        }
        // Axes 2 is the vertical axis. The 20 px drag up leaves 15 for the page, and the 30 px
        // drag down is split 10 scrolled and 20 left over.
        assertEquals("start 2;pre 20;scroll 15 0;pre -30;scroll -10 -20;stop;", parent.log.toString());

        // a parent that moves the page as it takes the drag leaves the caller's events as they came
        NestedParent moving = new NestedParent(context);
        moving.shift = 5;
        NestedScrollWebView shifted = new NestedScrollWebView(context, null);
        moving.addView(shifted);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(moving);
        for (int[] move : moves) {
            MotionEvent event = MotionEvent.obtain(0, 0, move[0], 50, move[1], 0);
            shifted.onTouchEvent(event);
            // The view moved while the parent took the drag, yet the caller's event still reports
            // the y it was built with.
            assertEquals(move[1], event.getY(), 0);
            event.recycle();
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    /**
     * A holder that answers the decoration's question. Holders of the plain type have no say.
     */
    static final class DividedHolder extends Holder implements SelectiveDividerItemDecoration.DividerControl {
        final boolean divide;

        DividedHolder(View view, boolean divide) {
            super(view);
            this.divide = divide;
        }

        @Override
        public boolean shouldDivide() {
            return divide;
        }
    }

    @Test
    public void dividersOnlyForHoldersThatAskForOne() {
        // a divider 14 wide and 1 high
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@android:drawable/divider_horizontal_textfield").build();
        // The divider drawable's size. The size along the list's axis is added to the offsets.
        int width = 14, height = 1;
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // position 0 a header, 1 divided, 2 declines, 3 has no say, 4 (the last) divided
        Boolean[] divides = {null, true, false, null, true};
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            int size = vertical ? height : width;
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
            list.setAdapter(new RecyclerView.Adapter<Holder>() {
                // The second parameter is the view type, which getItemViewType makes equal to the
                // position, so each position gets its own kind of holder.
                @Override
                public Holder onCreateViewHolder(ViewGroup parent, int position) {
                    View view = new View(context);
                    // Items are 20 px along the list and MATCH_PARENT across it.
                    view.setLayoutParams(vertical ? new RecyclerView.LayoutParams(-1, 20) : new RecyclerView.LayoutParams(20, -1));
                    return divides[position] == null ? new Holder(view) : new DividedHolder(view, divides[position]);
                }

                @Override
                public void onBindViewHolder(Holder holder, int position) {
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public int getItemCount() {
                    return divides.length;
                }
            });
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, attrs, orientation);
            list.addItemDecoration(decoration);
            // Rendering lays the list out so that all five children exist for the checks below.
            Bitmap bitmap = render(list, 300, 300);

            // leading and trailing space along the list for each position
            int[][] expected = {{0, 0}, {pad + pad + size, 0}, {0, 0}, {0, 0}, {pad + size, pad}};
            for (int i = 0; i < divides.length; i++) {
                View child = list.getChildAt(i);
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, child, list, new RecyclerView.State());
                int lead = expected[i][0], trail = expected[i][1];
                assertEquals("offsets of " + i, vertical ? new Rect(0, lead, 0, trail) : new Rect(lead, 0, trail, 0), offsets);
                // the far edge of the divider, just before the child
                int edge = Math.max(0, (vertical ? child.getTop() : child.getLeft()) - 1);
                int pixel = vertical ? bitmap.getPixel(150, edge) : bitmap.getPixel(edge, 150);
                assertEquals("divider at " + i, i == 1 || i == 4, pixel != 0);
            }
        }
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheLimitsOfAHardwareCanvas() {
        // Zeroed first, so the later asserts show that the draw wrote these values.
        TextureLimits.maxBitmapWidth = 0;
        TextureLimits.maxBitmapHeight = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // A bitmap canvas is not hardware accelerated, so nothing is recorded.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxBitmapWidth);

        // A canvas that claims hardware acceleration with limits of 4096 by 8192, which the layout
        // must copy.
        layout.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 8192;
            }
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(8192, TextureLimits.maxBitmapHeight);
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        assertTrue(new ScrollingTextView(context).isFocused());
    }

    @Test
    public void sparseItemArrayHoldsItemsWithinItsCapacity() {
        Item a = new Item();
        Item b = new Item();
        SparseItemArray array = new SparseItemArray();
        // Indexes 10 and -1 are outside what the array holds, so b is stored at neither. A null at
        // 5 adds no slot.
        array.put(2, a);
        array.put(10, b);
        array.put(-1, b);
        array.put(5, null);
        assertSame(a, array.get(2));
        assertNull(array.get(10));
        assertNull(array.get(5));
        // The string lists slots 0 through 2 only, the highest index stored.
        assertEquals(SparseItemArray.class.getName() + "{0:null, 1:null, 2:" + a + "}", array.toString());

        SparseItemArray same = new SparseItemArray();
        same.put(2, a);
        // Equality and hash go by content, and adding b at 9 makes the two unequal.
        assertEquals(array, same);
        assertEquals(array.hashCode(), same.hashCode());
        same.put(9, b);
        assertNotEquals(array, same);
    }

    static final class Note extends SlideMessage {
        /**
         * Fixed answer to canShow, to show both the shown and the refused path.
         */
        final boolean canShow;

        Note(boolean canShow) {
            this.canShow = canShow;
        }

        @Override
        protected boolean canShow() {
            return canShow;
        }

        @Override
        protected boolean bindView(Activity activity, View view) {
            return true;
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.playlist_item;
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void slideMessageSlidesOutAfterItsHoldTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int gravity : new int[]{MessageDisplay.Gravity.TOP, MessageDisplay.Gravity.BOTTOM}) {
            FrameLayout root = new FrameLayout(activity);
            activity.setContentView(root);
            // show returns true and adds the message as the root's first child.
            assertTrue(new Note(true).show(activity, root, gravity));
            View message = root.getChildAt(0);
            // Still visible at 19.9 s and gone by 20.9 s, so hiding ends within that second.
            idle(19_900);
            assertEquals(View.VISIBLE, message.getVisibility());
            idle(1_000);
            assertEquals(View.GONE, message.getVisibility());
        }
    }

    @Test
    public void slideMessageStaysWhenAutoHideIsOffAndIsNotShownWhenItCannot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes at once, so show already sees auto-hide turned off.
        activity.getSharedPreferences(MessageDisplay.Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(MessageDisplay.Preferences.AUTO_HIDE, false).commit();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        assertTrue(new Note(true).show(activity, root, MessageDisplay.Gravity.BOTTOM));
        // Longer than the hide time above, yet the message stays.
        idle(21_000);
        assertEquals(View.VISIBLE, root.getChildAt(0).getVisibility());

        assertFalse(new Note(false).show(activity, root, MessageDisplay.Gravity.BOTTOM));
        // A refused message adds no view: the root keeps only the first one.
        assertEquals(1, root.getChildCount());
    }

    /** Logs "show" when asked to show, "action" when the pending action runs, S and D for the finish calls. */
    static final class Interstitial extends InterstitialHelperBase {
        final int state;
        final boolean canShow;
        final StringBuilder log = new StringBuilder();

        Interstitial(int state, boolean canShow) {
            this.state = state;
            this.canShow = canShow;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isStateReady(Activity activity) {
            return true;
        }

        @Override
        protected boolean canShow(Activity activity) {
            log.append("show ");
            return canShow;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        String run(String finishes) {
            // Passes no activity. "=false " is logged when show returns false, and the action logs
            // itself whenever it runs.
            log.append(show(null, () -> log.append("action ")) ? "" : "=false ");
            // Each character is one finish call: S for finishShowing, any other for
            // finishDismissing.
            for (char finish : finishes.toCharArray()) {
                log.append(finish).append(' ');
                if (finish == 'S') {
                    finishShowing();
                } else {
                    finishDismissing();
                }
            }
            return log.toString();
        }
    }

    @Test
    public void interstitialRunsThePendingActionOnceWhenItsStateSays() {
        // BEFORE_SHOW runs the action before canShow is asked, and AFTER_SHOW right after it.
        assertEquals("action show S D ", new Interstitial(BEFORE_SHOW, true).run("SD"));
        assertEquals("show action S D ", new Interstitial(AFTER_SHOW, true).run("SD"));
        // With AFTER_SHOWING, a dismiss before showing does not run the action, the showing finish
        // does, and the second dismiss does not run it again.
        assertEquals("show D S action D ", new Interstitial(AFTER_SHOWING, true).run("DSD"));
        // AFTER_DISMISSING waits for the dismiss.
        assertEquals("show S D action ", new Interstitial(AFTER_DISMISSING, true).run("SD"));
        // cannot show: at once, and only once
        assertEquals("show action =false D ", new Interstitial(AFTER_DISMISSING, false).run("D"));
        assertEquals("action show =false ", new Interstitial(BEFORE_SHOW, false).run(""));
    }

    private void broadcastState(String state, AudioItem item) {
        // in the form AudioService.setPlaybackState sends it
        Intent intent = new Intent("com.mivorio.dev628627.app653478.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app653478.extra.STATE", state);
        intent.putExtra("com.mivorio.dev628627.app653478.extra.CURRENT_ITEM", item);
        context.sendBroadcast(intent);
        // Delivers the broadcast to the registered receiver before returning.
        idle(0);
    }

    private static AudioItem item(String title) {
        return new AudioItem("http://localhost/" + title, title, "", AudioItem.TrackType.LIVE_STREAM);
    }

    @Test
    public void audioReceiverStoresTheItemOfTheFirstPauseAfterItIsAwaited() {
        InterstitialHelperBase.registerAudioReceiver(context);
        // Sent before awaitingItem is set, so it is not stored.
        broadcastState("Paused", item("early"));
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelperBase.awaitingItem = true;
        broadcastState("Playing", item("playing"));
        broadcastState("Paused", item("first"));
        broadcastState("Paused", item("later"));
        // Only the first pause after the wait began is stored. The later one does not replace it,
        // and the Playing one was skipped.
        assertEquals(item("first"), InterstitialHelperBase.currentItem);
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndPrefersArgb8888() {
        // Glide.get builds Glide with the module declared in the manifest, whose setting shows in
        // the decode format.
        Glide glide = Glide.get(context);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
