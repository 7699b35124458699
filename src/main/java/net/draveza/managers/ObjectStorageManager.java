/*
 * Keeps copies of lists and hash maps in static storage under random six-digit string keys, so
 * collections can be handed between components by key. Storing clones the input and returns a new
 * key, or null for null input. Lookups return null for unknown keys. Removal checks list storage
 * before map storage. sObjectKeys tracks issued keys so generateObjectKey never repeats one while
 * it is held.
 */
package net.draveza.managers;

import java.util.ArrayList;
import java.util.HashMap;

import net.draveza.helper.MathHelper;

public class ObjectStorageManager {

    private static final HashMap<String, ArrayList<?>> sObjectStorage = new HashMap<>();
    private static final HashMap<String, HashMap<?,?>> sObjectHashMapStorage = new HashMap<>();
    private static final ArrayList<String> sObjectKeys = new ArrayList<>();

    public static String storeObjects(HashMap<?, ?> hashmap) {
        String objectKey = null;

        if (hashmap != null) {
            // HashMap.clone is shallow: the stored map is new but holds the same key and value
            // objects.
            HashMap<?,?> newObjects = (HashMap<?, ?>) hashmap.clone();
            objectKey = generateObjectKey();
            sObjectHashMapStorage.put(objectKey, newObjects);
        }

        return objectKey;
    }

    public static String storeObjects(ArrayList<?> objects) {
        String objectKey = null;

        if (objects != null) {
            // ArrayList.clone is shallow, so later changes to the caller's list do not reach the
            // stored copy, but changes to its elements do.
            ArrayList<?> newObjects = (ArrayList<?>) objects.clone();
            objectKey = generateObjectKey();
            sObjectStorage.put(objectKey, newObjects);
        }

        return objectKey;
    }

    public static ArrayList<?> getObjects(String objectKey) {
        if (sObjectStorage.containsKey(objectKey)) {
            return sObjectStorage.get(objectKey);
        }

        return null;
    }

    public static HashMap<?, ?> getHashmap(String objectKey) {
        if (sObjectHashMapStorage.containsKey(objectKey)) {
            return sObjectHashMapStorage.get(objectKey);
        }

        return null;
    }

    /**
     * Returns true only when one entry was removed, checking list storage first.
     */
    public static boolean removeStoredObjects(String objectKey) {
        boolean removed = true;

        if (objectKey != null && sObjectStorage.containsKey(objectKey)) {
            sObjectStorage.remove(objectKey);
        }
        else if (objectKey != null && sObjectHashMapStorage.containsKey(objectKey)) {
            sObjectHashMapStorage.remove(objectKey);
        }
        else {
            removed = false;
        }

        return removed;
    }

    /**
     * Empties list storage and the key registry.
     */
    public static void clear() {
        sObjectStorage.clear();
        sObjectKeys.clear();
    }

    private static String generateObjectKey() {
        int newObjectKey;

        // Draws from MathHelper.getRandomNumber(100000, 999999) until the number is not among the
        // issued keys, then records it as text.
        do {
            newObjectKey = MathHelper.getRandomNumber(100000, 999999);
        } while (sObjectKeys.contains(newObjectKey+""));

        sObjectKeys.add(newObjectKey+"");

        return newObjectKey + "";
    }
}
