/*
 * A serializable holder for one comment: its author, its text and an owner flag. All three are set
 * once in the constructor and read through getters.
 */
package com.symetix.neoapplib.barcode;

import java.io.Serializable;

public class Comment implements Serializable {
    String mCommentator;
    String mComment;
    boolean mIsOwner;

    public Comment(String commentator, String comment, boolean isOwner) {
        mCommentator = commentator;
        mComment = comment;
        mIsOwner = isOwner;
    }

    public String getCommentator() {
        return mCommentator;
    }

    public String getComment() {
        return mComment;
    }

    public boolean getIsOwner() {
        return mIsOwner;
    }
}
