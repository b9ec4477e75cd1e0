/*
 * Parcelable state of one card on the table: its two image links, deck id, position, state,
 * orientation flags and an optional nested child card. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them, with backImageLink before frontImageLink; changing
 * one side without the other misreads every later field.
 */
package com.alrirex.metacards.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable {
    public String frontImageLink;
    public String backImageLink;

    public int deckId;
    public boolean isSubstrate;

    public float absoluteX;
    public float absoluteY;
    public int state;

    public boolean isFlipped;
    public boolean isHorizontal;
    public int rotationDegrees;
    public boolean hasChild;
    public Card childCard;


    public Card() {

    }

    public Card(Parcel in) {
        backImageLink = in.readString();
        frontImageLink = in.readString();
        deckId = in.readInt();
        // Booleans travel as single bytes, 1 for true and 0 for false.
        isSubstrate = in.readByte() != 0;
        absoluteX = in.readFloat();
        absoluteY = in.readFloat();
        state = in.readInt();
        isFlipped = in.readByte() != 0;
        isHorizontal = in.readByte() != 0;
        rotationDegrees = in.readInt();
        hasChild = in.readByte() != 0;
        // The child is rebuilt through CREATOR recursively, so a chain of children is restored
        // whole; a null child comes back as null.
        childCard = in.readParcelable(Card.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(backImageLink);
        dest.writeString(frontImageLink);
        dest.writeInt(deckId);
        dest.writeByte((byte) (isSubstrate ? 1 : 0));
        dest.writeFloat(absoluteX);
        dest.writeFloat(absoluteY);
        dest.writeInt(state);
        dest.writeByte((byte) (isFlipped ? 1 : 0));
        dest.writeByte((byte) (isHorizontal ? 1 : 0));
        dest.writeInt(rotationDegrees);
        dest.writeByte((byte) (hasChild ? 1 : 0));
        // writeParcelable records the class name or a null marker, so a missing child needs no
        // hasChild check.
        dest.writeParcelable(childCard, PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {

        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

}
