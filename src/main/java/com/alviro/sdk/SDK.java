/*
 * Keeps two keyed stores in one lazily created singleton. One screen pushes a view or a WebView
 * message under an int id, and another screen pops it once.
 */
package com.alviro.sdk;

import android.os.Message;
import android.util.SparseArray;

/**
 * Process-wide depot that hands views and messages to an AdActivity by int key.
 */
class SDK {

    private static SDK instance;

    private final SparseArray<AdCreativeView> adCreativeViewDepot = new SparseArray<AdCreativeView>();
    private final SparseArray<Message> messageDepot = new SparseArray<Message>();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    static synchronized SDK getInstance() {
        if (instance == null) {
            instance = new SDK();
        }
        return instance;
    }

    void pushAdCreativeViewToDepot(int id, AdCreativeView adCreativeView) {
        // put replaces any entry already stored under the same id.
        adCreativeViewDepot.put(id, adCreativeView);
    }

    AdCreativeView popAdCreativeViewFromDepot(int id) {
        // Pop returns null for an unknown id and removes the entry, so a second pop also yields
        // null.
        final AdCreativeView adCreativeView = adCreativeViewDepot.get(id);
        adCreativeViewDepot.remove(id);
        return adCreativeView;
    }

    void pushMessageToDepot(int id, Message message) {
        messageDepot.put(id, message);
    }

    Message popMessageFromDepot(int id) {
        final Message message = messageDepot.get(id);
        messageDepot.remove(id);
        return message;
    }
}
