/*
 * Binds StatusDatabase to user_relations.db and the user_relation table keyed by user_id; the
 * Integer ids are unboxed on the way in, so passing null throws NullPointerException.
 */
package net.draveza.databases;

import android.content.Context;

/**
 * Relation status per user id: 3 = friend, 1 = invited (followed), 4 = no relation. A user without
 * a row reads as 4.
 */
public class UserRelationDatabase extends StatusDatabase {

    public UserRelationDatabase(Context context) {
        super(context, "user_relations.db", "user_relation", "user_id", 4);
    }

    public void setUserStatus(Integer userId, int status) {
        putStatus(userId, status);
    }

    public int getUserStatus(Integer userId) {
        return readStatus(userId);
    }
}
