package com.studio.foliashop.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A shop: its id as written, its screen title, an optional permission and its items in order. */
public record Shop(String id, String title, String permission, List<ShopItem> items) {

    public Shop {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("shop id is blank");
        }
        Set<Integer> slots = new HashSet<>();
        for (ShopItem item : items) {
            if (!slots.add(item.slot())) {
                throw new IllegalArgumentException("two items on slot " + item.slot());
            }
        }
        items = List.copyOf(items);
    }
}
