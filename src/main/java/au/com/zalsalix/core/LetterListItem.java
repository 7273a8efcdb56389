/*
 * Wraps one string, empty unless one is given, and shows it as its text through toString.
 */
package au.com.zalsalix.core;

public class LetterListItem {

    public String mLetter = "";

    public LetterListItem() {

    }

    public LetterListItem(String val) {
        mLetter = val;
    }

    @Override
    public String toString() {
        return mLetter;
    }

}
