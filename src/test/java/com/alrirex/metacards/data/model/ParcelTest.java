/*
 * Round-trips Deck and Card through an Android Parcel to check that writeToParcel and each CREATOR
 * agree field by field. The checks include null versus empty front-image lists and a card carrying
 * a stacked child.
 */
package com.alrirex.metacards.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be rewound to 0 before the creator
        // reads the fields back.
        parcel.setDataPosition(0);
        T copy = (T) creator.createFromParcel(parcel);
        // Recycled only after the copy is built, because the creator reads from this same parcel.
        parcel.recycle();
        return copy;
    }

    @Test
    public void deckKeepsEveryFieldAndNullImagesStayNull() {
        Deck deck = new Deck();
        deck.setName("sea");
        deck.setId(2);
        deck.setBackImage("gs://b/decks/sea/back.jpg");
        deck.setSubstrate(true);
        deck.setAvailable(true);
        deck.setCount(3);
        deck.setFrontImages(Arrays.asList("a", "b"));
        Deck copy = roundTrip(deck, Deck.CREATOR);
        assertEquals("sea", copy.getName());
        assertEquals(2, copy.getId());
        assertEquals("gs://b/decks/sea/back.jpg", copy.getBackImage());
        assertTrue(copy.isSubstrate() && copy.isAvailable());
        assertEquals(3, copy.getCount());
        assertEquals(Arrays.asList("a", "b"), copy.getFrontImages());

        // A null list and an empty list must each survive the trip unchanged, so the parcel has to
        // tell them apart.
        deck.setFrontImages(null);
        assertNull(((Deck) roundTrip(deck, Deck.CREATOR)).getFrontImages());
        deck.setFrontImages(Collections.<String>emptyList());
        assertEquals(Collections.emptyList(), ((Deck) roundTrip(deck, Deck.CREATOR)).getFrontImages());
    }

    @Test
    public void cardKeepsItsStackedChild() {
        Card child = new Card();
        child.frontImageLink = "child";
        Card card = new Card();
        card.frontImageLink = "front";
        card.backImageLink = "back";
        card.deckId = 4;
        card.isSubstrate = true;
        card.absoluteX = 12.5f;
        card.state = 1;
        card.isHorizontal = true;
        card.rotationDegrees = 90;
        card.hasChild = true;
        // A one-level stack: the child has no child of its own, which must come back as null.
        card.childCard = child;
        Card copy = roundTrip(card, Card.CREATOR);
        assertEquals("front", copy.frontImageLink);
        assertEquals("back", copy.backImageLink);
        assertEquals(4, copy.deckId);
        assertEquals(12.5f, copy.absoluteX, 0);
        assertTrue(copy.isSubstrate && copy.isHorizontal && copy.hasChild);
        assertEquals(90, copy.rotationDegrees);
        assertEquals("child", copy.childCard.frontImageLink);
        assertNull(copy.childCard.childCard);
    }
}
