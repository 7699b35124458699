/*
 * Binds StatusDatabase to the outfit_favs.db file and the outfit_fav table keyed by outfit_id, and
 * exposes its put and read under fav names; setFavStatus stores any int given, without checking it
 * against the listed values.
 */
package net.draveza.databases;

import android.content.Context;

/**
 * Fav status per outfit id: 1 = fav, 2 = not fav (3 is also read as not fav). The sync writes every
 * fav of the user, so an outfit without a row reads as 2: the Gallery's one button must not keep the
 * state of the outfit shown before.
 */
public class OutfitFavDatabase extends StatusDatabase {

    public OutfitFavDatabase(Context context) {
        super(context, "outfit_favs.db", "outfit_fav", "outfit_id", 2);
    }

    public void setFavStatus(int outfitId, int status) {
        putStatus(outfitId, status);
    }

    public int getFavStatus(int outfitId) {
        return readStatus(outfitId);
    }
}
