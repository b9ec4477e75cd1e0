/*
 * Parcelable deck description with plain getters and setters: name, id, back image, two flags, a
 * count and a list of front image links. The parcel layout is name, id, backImage, substrate,
 * available, image count, count, then the image strings. The constructor reads it back in that
 * same order.
 */
package com.alrirex.metacards.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Deck implements Parcelable {

    /**
     * A raw Creator; createFromParcel simply delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public Deck createFromParcel(Parcel in) {
            return new Deck(in);
        }

        public Deck[] newArray(int size) {
            return new Deck[size];
        }
    };

    private String name;
    private int id;
    private String backImage;
    private boolean substrate;
    private boolean available;
    private int count;
    private List<String> frontImages;


    public Deck() {
    }

    public Deck(Parcel in) {
        name = in.readString();
        id = in.readInt();
        backImage = in.readString();
        substrate = in.readByte() != 0;
        available = in.readByte() != 0;
        // The image count precedes count in the parcel, matching writeToParcel.
        int imageCount = in.readInt();
        count = in.readInt();
        // A null frontImages is written as -1 entries and comes back as null, so it still loads.
        frontImages = imageCount < 0 ? null : new ArrayList<String>();
        // An empty list was written as 0 with no strings, so it returns as an empty list.
        for (int i = 0; i < imageCount; i++) {
            String image = in.readString();
            frontImages.add(image);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }

    public String getBackImage() {
        return backImage;
    }

    public List<String> getFrontImages() {
        return frontImages;
    }

    public void setFrontImages(List<String> frontImages) {
        this.frontImages = frontImages;
    }

    public boolean isSubstrate() {
        return substrate;
    }

    /**
     * Sets the same field as setSubstrate; either setter works.
     */
    public void setIsSubstrate(boolean isSubstrate) {
        this.substrate = isSubstrate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public int getCount() {
        return count;
    }

    public void setSubstrate(boolean substrate) {
        this.substrate = substrate;
    }

    public void setCount(int count) {
        this.count = count;
    }

    // user-created decks have ids above 1000
    public boolean isUserDeck(){
        return id  > 1000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeString(backImage);
        dest.writeByte((byte) (substrate ? 1 : 0));
        dest.writeByte((byte) (available ? 1 : 0));
        // -1 marks a null list and 0 an empty one; three links, for example, write 3 here and then
        // three strings after count.
        int imageCount = -1;
        if (frontImages != null) {
            imageCount = frontImages.size();
        }
        dest.writeInt(imageCount);
        dest.writeInt(count);
        if (imageCount > 0) {
            for (String value : frontImages) {
                dest.writeString(value);
            }
        }
    }
}
