/*
 * Tests the main screen's table. Cards go from the strip to the work area by drag and drop; a
 * double tap turns a card and flings flip or rotate it. The tests also cover zoom limits,
 * one-finger panning, stacking on a substrate, the fullscreen drop target, sending a card back to
 * its deck, and state kept across a restore. Drag events are built with Robolectric's
 * DragEventBuilder and handed straight to the views, in the order the system would deliver them.
 * The static helpers are also used by SessionTest, so changing them affects both classes.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.model.Card;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.ui.ImageViewTwoState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class TableTest {
    /**
     * The controller is kept so that a test can recreate the same activity and run it through a
     * save and restore.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        startHost();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Gives the deck list time to load before any test opens a deck.
        settle(300);
    }

    /** The main screen started afresh, with its deck list loaded. */
    static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(300);
        return main;
    }

    static void openDeck(MainActivity main, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled to the row before looking it up.
        main.deckRecycler.scrollToPosition(position);
        settle(100);
        // The click goes to the deck view inside the row, not to the row itself. The 500 ms settle
        // lets the deck's cards fill the strip.
        main.deckRecycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deck).performClick();
        settle(500);
    }

    static DragEvent drag(int action, View card, float x, float y) {
        // Every drag carries the same clip data, two plain-text items of "0", with the dragged
        // card as its local state. setResult(true) only means something on ACTION_DRAG_ENDED,
        // where it reports a successful drop.
        ClipData data = new ClipData("point", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item("0"));
        data.addItem(new ClipData.Item("0"));
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(card)
                .setClipData(data).setResult(true).build();
    }

    static ImageViewTwoState firstStripCard(MainActivity main) {
        // This is the first card the strip shows. It is adapter position 0 only while the strip is
        // scrolled to its start, as it is right after a deck opens.
        return (ImageViewTwoState) main.cardRecycler.getChildAt(0);
    }

    /** Drops the strip's first card at x, y of the work area, as the system delivers a drag to it. */
    static ImageViewTwoState dropOnTable(MainActivity main, float x, float y) throws Exception {
        ImageViewTwoState stripCard = firstStripCard(main);
        // The events are started, drop, then ended, the order the system uses. Only the drop
        // event's coordinates decide where the card lands.
        main.workContainer.onDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, stripCard, 0, 0));
        main.workContainer.onDragEvent(drag(DragEvent.ACTION_DROP, stripCard, x, y));
        main.workContainer.onDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, stripCard, 0, 0));
        settle(100);
        // A dropped card is appended to the work area, so its last child is the new card.
        return (ImageViewTwoState) main.workContainer.getChildAt(main.workContainer.getChildCount() - 1);
    }

    /** Drags the card over a table card and drops it there. */
    static void dropOnCard(ImageViewTwoState target, ImageViewTwoState card) {
        // ACTION_DRAG_ENTERED comes first so that the target card knows a card is over it before
        // the drop.
        target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, card, 10, 10));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DROP, card, 10, 10));
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is only needed for this one dispatch, so it goes back to MotionEvent's pool.
        event.recycle();
    }

    static void doubleTap(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Two 30 ms taps whose downs are 80 ms apart fall well inside the platform's double-tap
        // timeout, which is 300 ms by default.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10, t, t);
        touch(view, MotionEvent.ACTION_UP, 10, 10, t, t + 30);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10, t + 80, t + 80);
        touch(view, MotionEvent.ACTION_UP, 10, 10, t + 80, t + 110);
        settle(400);
    }

    private static void fling(View view, float dx, float dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, t, t);
        // The finger covers the whole distance in 20 ms. For dx = 200 that is 10 px per ms, or
        // 10,000 px/s, well above any fling threshold. The sign and axis of the larger component
        // choose the gesture.
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, t, t + 10);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, t, t + 20);
        settle(400);
    }

    @Test
    public void stripCardDroppedOnTableLandsUnderFingerAndTurns() throws Exception {
        openDeck(main, 0);
        // Keeps the value under index 1 so the test can check that the card that lands is the same
        // card.
        String front = firstStripCard(main).getImageLink(1);
        ImageViewTwoState card = dropOnTable(main, 300, 200);

        assertEquals(front, card.getImageLink(1));
        // Deck 0 holds four cards; one moved to the table leaves three in the strip.
        assertEquals(3, main.cardAdapter.getItemCount());
        // The cards left in the strip moved up without animating, and their holders can be reused.
        for (int i = 0; i < main.cardRecycler.getChildCount(); i++) {
            assertTrue(main.cardRecycler.getChildViewHolder(main.cardRecycler.getChildAt(i)).isRecyclable());
        }
        // The card's top-left corner is placed exactly at the drop point, give or take half a
        // pixel.
        assertEquals(300, card.getX(), 0.5);
        assertEquals(200, card.getY(), 0.5);
        // A card lands in state 0, and a double tap moves it to state 1.
        assertEquals(0, card.getState());

        doubleTap(card);
        assertEquals(1, card.getState());
        // A mostly horizontal fling sets isFlipped. A mostly vertical upward fling turns the card
        // to horizontal, at 90 degrees.
        fling(card, 200, 10);
        assertTrue(card.getParcelable().isFlipped);
        fling(card, 10, -200);
        Card saved = card.getParcelable();
        assertTrue(saved.isHorizontal);
        assertEquals(90, saved.rotationDegrees);
    }

    @Test
    public void slideOnTheStripIsTakenFromItsCards() throws Exception {
        openDeck(main, 0);
        long t = SystemClock.uptimeMillis();
        // The down event comes first so that the panel has a start point. A 200 px move downward
        // at the same x is then claimed by the panel, not left to the cards.
        main.bottomSlidingPanel.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        assertTrue(main.bottomSlidingPanel.onInterceptTouchEvent(
                MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 220, 0)));
    }

    @Test
    public void pinchZoomIsClampedAndOneFingerPans() throws Exception {
        // setScale clamps the factor to the range 1 to 5: 10 gives 5, and 0.01 gives 1.
        main.workContainer.setScale(10f);
        assertEquals(5f, main.workContainer.getScaleFactor(), 0.001);
        main.workContainer.setScale(0.01f);
        assertEquals(1f, main.workContainer.getScaleFactor(), 0.001);

        long t = SystemClock.uptimeMillis();
        // The finger moves from (400, 400) to (300, 350). The scroll views move by the distance
        // travelled, in the opposite direction: 100 on x and 50 on y.
        touch(main.workContainer, MotionEvent.ACTION_DOWN, 400, 400, t, t);
        touch(main.workContainer, MotionEvent.ACTION_MOVE, 300, 350, t, t + 10);
        assertEquals(100, main.horizontalScroll.getScrollX());
        assertEquals(50, main.verticalScroll.getScrollY());
    }

    @Test
    public void cardDroppedOnFaceUpSubstrateIsStackedAndFlipBackRestoresIt() throws Exception {
        // The deck at position 3 gives a card that is a substrate and can be dragged.
        openDeck(main, 3);
        ImageViewTwoState substrate = dropOnTable(main, 100, 100);
        assertTrue(substrate.isSubstrate() && substrate.isDragEnabled());

        openDeck(main, 0);
        ImageViewTwoState child = firstStripCard(main);
        // This mimics how the strip hides a card while it is dragged, so the test can check that a
        // refused drop shows the card again.
        child.setVisibility(View.INVISIBLE);
        dropOnCard(substrate, child);
        // A face-down substrate takes no card: the dropped card shows again in the strip.
        assertFalse(substrate.hasChild());
        assertEquals(1, main.workContainer.getChildCount());
        // The refused card stays in deck 0, so the strip is back to four cards and the table holds
        // only the substrate.
        assertEquals(4, main.cardAdapter.getItemCount());
        assertEquals(View.VISIBLE, child.getVisibility());

        // The double tap turns the substrate face up, and only then does it accept a card.
        doubleTap(substrate);
        dropOnCard(substrate, child);
        assertTrue(substrate.hasChild());
        // A stacked card is held by the substrate and is not a separate child of the work area.
        assertEquals(1, main.workContainer.getChildCount());

        // Turned while it holds the card, the substrate turns its own face too.
        fling(substrate, 10, -200);
        doubleTap(substrate);
        // After the rotation the substrate's front bitmap is wider than it is tall.
        assertTrue(substrate.getFrontImageBitmap().getWidth() > substrate.getFrontImageBitmap().getHeight());
        assertFalse(substrate.hasChild());
        // The card that was let go becomes the work area's second child and keeps its own link.
        assertEquals(2, main.workContainer.getChildCount());
        assertEquals(child.getImageLink(1), ((ImageViewTwoState) main.workContainer.getChildAt(1)).getImageLink(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardDroppedOnFullscreenTargetOpensItsImage() throws Exception {
        openDeck(main, 0);
        ImageViewTwoState card = dropOnTable(main, 300, 200);
        View target = main.findViewById(R.id.fullscreen_view);
        target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, card, 0, 0));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, card, 10, 10));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DROP, card, 10, 10));
        // The drop starts FullscreenActivity and passes the card's link in the "url" extra. The
        // test then builds that activity from the intent it captured.
        Intent fullscreen = shadowOf(main).getNextStartedActivity();
        assertEquals(card.getImageLink(1), fullscreen.getStringExtra("url"));

        FullscreenActivity screen = Robolectric.buildActivity(FullscreenActivity.class, fullscreen).setup().get();
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.fullscreen_image)).getDrawable());
    }

    @Test
    public void tableCardDroppedOnStripGoesBackToItsDeck() throws Exception {
        openDeck(main, 0);
        ImageViewTwoState card = dropOnTable(main, 300, 200);
        assertEquals(3, main.cardAdapter.getItemCount());
        main.cardRecycler.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, card, 0, 0));
        // Dropping on the strip at any x gives the card back to the open deck. The strip goes from
        // three cards to four and the table is left empty.
        main.cardRecycler.dispatchDragEvent(drag(DragEvent.ACTION_DROP, card, 1000, 10));
        assertEquals(4, main.cardAdapter.getItemCount());
        assertEquals(0, main.workContainer.getChildCount());
    }

    @Test
    public void recreateKeepsDecksOpenDeckAndTable() throws Exception {
        openDeck(main, 0);
        ImageViewTwoState card = dropOnTable(main, 300, 200);
        doubleTap(card);
        fling(card, 10, -200);
        Card before = card.getParcelable();

        // recreate passes the saved state to the new instance. main must be reassigned, because
        // the old instance is destroyed.
        main = controller.recreate().get();
        settle(300);
        assertEquals(4, main.deckAdapter.getItemCount());
        // The deck opened at list position 0 has id 1.
        assertEquals(1, main.cardAdapter.getDeckId());
        assertEquals(3, main.cardAdapter.getItemCount());
        assertEquals(View.VISIBLE, main.bottomSlidingPanel.getVisibility());
        ImageViewTwoState restored = (ImageViewTwoState) main.workContainer.getChildAt(0);
        Card saved = restored.getParcelable();
        assertEquals(before.frontImageLink, saved.frontImageLink);
        // The state set by the double tap and the rotation set by the fling both come back, along
        // with the card's position.
        assertEquals(1, saved.state);
        assertTrue(saved.isHorizontal);
        assertEquals(before.absoluteX, saved.absoluteX, 0.5);
        assertEquals(before.absoluteY, saved.absoluteY, 0.5);
    }

    @Test
    public void deckNeverOpenedLoadsItsCardsAfterARestoreThroughAParcel() throws Exception {
        // Writing the saved Bundle into a Parcel and reading it back forces every value through
        // real parceling, instead of keeping the same objects in memory. Deck's class loader lets
        // the Deck parcelables be read back.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(Deck.class.getClassLoader());
        parcel.recycle();
        main = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        settle(300);
        // Position 1 was never opened before the save, yet it still loads its three cards after
        // the restore.
        openDeck(main, 1);
        assertEquals(3, main.cardAdapter.getItemCount());
    }
}
